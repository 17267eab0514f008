/*
 * Drives the page layout editor. loadPage copies the identifying request parameters into the info
 * record. The other handlers read or save page XML and page-item XML through DragLayoutBean and
 * return the results as the XMLDATA cycle attribute, except updatePageItem, which saves without
 * returning anything.
 */
package com.ralsarex.component.view.draglayout.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;

import org.apache.tapestry.IRequestCycle;

public abstract class PageLayoutConfigPageAdd extends AppPage {
  public abstract void setInfo(IData info);

  public void loadPage(IRequestCycle cycle) throws Exception {
    PageData pd = this.getPageData();
    IData info = new DataMap();
    // Mixed-case request parameter names are copied under upper-case keys.
    info.put("PAGETYPE_ID", pd.getParameter("PageType_ID"));
    info.put("PAGE_ID", pd.getParameter("Page_ID"));
    info.put("RELATIONTYPE", pd.getParameter("RelationType"));
    info.put("UPDATEMODE", pd.getParameter("UpdateMode"));
    this.setInfo(info);
  }

  public void getPageXmlData(IRequestCycle cycle) throws Exception {
    PageData pd = this.getPageData();
    IData param = new DataMap();
    param.put("PAGE_ID", pd.getParameter("Page_ID"));
    DragLayoutBean bean = new DragLayoutBean();
    String s = bean.getPageXmlData(pd, param);
    cycle.setAttribute("XMLDATA", s);
  }

  /**
   * 保存页面布局信息
   * @param cycle
   * @throws Exception
   */
  public void updatePageData(IRequestCycle cycle) throws Exception {
    PageData pd = this.getPageData();
    DragLayoutBean bean = new DragLayoutBean();
    String s = bean.updatePageXmlData(pd, pd.getData());
    // The saved result is wrapped in a CDATA section so it can be embedded in an XML response
    // without its markup being parsed.
    cycle.setAttribute("XMLDATA", new StringBuffer().append("<![CDATA[").append(s).append("]]>").toString());
  }

  /**
   * 获取在模板内所选择的组件的XML结构
   * 传入RelationType时按其（逗号分隔）进行过滤
   * @param cycle
   * @throws Exception
   */
  public void getPageItemCollectionData(IRequestCycle cycle) throws Exception {
    PageData pd = this.getPageData();
    IData param = new DataMap();

    param.put("ITEM_ID", pd.getParameter("Item_ID"));
    param.put("ITEM_TITLE", pd.getParameter("Item_Title"));
    String rt = pd.getParameter("RelationType");

    // Each comma-separated relation type is wrapped in single quotes, with embedded quotes
    // doubled; for example, a,b'c becomes 'a','b''c'. Without RelationType no relation type
    // condition is added.
    if(rt != null && !rt.equals("")) {
        String[] rts = rt.split(",");
        rt = "";
        for(int i =0; i < rts.length; i++) {
            rt = rt + "'" + rts[i].replace("'", "''") +  "'";
            // Commas go between entries but not after the last one.
            if(i != rts.length - 1) {
                rt = rt + ",";
            }
        }
        param.put("RELATIONTYPE", rt);
    }

    DragLayoutBean bean = new DragLayoutBean();
    String s = bean.getPageItemCollectionXmlData(pd, param);
    cycle.setAttribute("XMLDATA", s);
  }

  public void getPageItemXmlData(IRequestCycle cycle) throws Exception {
    PageData pd = this.getPageData();
    IData param = new DataMap();

    param.put("ITEM_ID", pd.getParameter("Item_ID"));

    DragLayoutBean bean = new DragLayoutBean();
    String s = bean.getPageItemXmlData(pd, param);
    cycle.setAttribute("XMLDATA", s);
  }

  public void updatePageItem(IRequestCycle cycle) throws Exception {
    PageData pd = this.getPageData();
    IData param = new DataMap();

    param.put("ITEM_ID", pd.getParameter("Item_ID"));
    // The form field Item_Name is stored as ITEM_TITLE.
    param.put("ITEM_TITLE", pd.getParameter("Item_Name"));
    param.put("ITEM_ADDR", pd.getParameter("Item_Addr"));
    param.put("ITEM_DESC", pd.getParameter("Item_Desc"));
    param.put("RELATIONTYPE", pd.getParameter("RelationType"));

    DragLayoutBean bean = new DragLayoutBean();
    bean.updatePageItem(pd,  param);
  }
}
