/*
 * Picker for page types that can also add and delete them. Each write handler calls DragLayoutBean
 * when its input is present and then reruns queryInfos, so the template receives the reloaded full
 * list.
 */
package com.ralsarex.component.view.draglayout.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;

import org.apache.tapestry.IRequestCycle;

public abstract class PageTypePicker extends AppPage {
  public abstract void setInfos(IDataset infos);
  public abstract void setParam(IData param);
  
  /**
   * 查询页面类型
   * @param cycle
   * @throws Exception
   */
  public void queryInfos(IRequestCycle cycle) throws Exception{
    PageData pd = this.getPageData();
    DragLayoutBean bean = new DragLayoutBean();
    IData param = new DataMap();
    // Passes an empty condition and no pagination object, so the bean receives no filter.
    this.setInfos(bean.queryPageTypes(pd, param, null));
  }
  
  /**
   * 添加页面类型
   * @param cycle
   * @throws Exception
   */
  public void addPageType(IRequestCycle cycle) throws Exception
  {
    DragLayoutBean bean = new DragLayoutBean();
    PageData pd = this.getPageData();
    // The new type's name and code come from the cond sub-record, not from top-level parameters.
    IData d = pd.getData("cond");
    String pCode = d.getString("cond_TYPE_CODE");
    String pName = d.getString("cond_TYPE_NAME");
    IData param = new DataMap();
    if(pName != null && !"".equals(pName))
    {
        param.put("TYPE_NAME", pName);
        param.put("TYPE_CODE", pCode);
        bean.addPageType(pd, param);
    }
    // The list is reloaded even when nothing was added.
    queryInfos(cycle);
  }
  
  /**
   * 删除页面类型
   * @param cycle
   * @throws Exception
   */
  public void deletePageType(IRequestCycle cycle) throws Exception
  {
      DragLayoutBean bean = new DragLayoutBean();
      PageData pd = this.getPageData();
      pd.getData();
      // Unlike the add handler, this reads the ID as a top-level TYPE_ID parameter.
      String pageTypeID = pd.getParameter("TYPE_ID");
      if(pageTypeID != null && !"".equals(pageTypeID))
      {
          IData param = new DataMap();
          param.put("TYPE_ID", pageTypeID);
          bean.deletePageType(pd, param);
      }
      queryInfos(cycle);
  }
}
