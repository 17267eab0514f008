/*
 * Serves a paged search of page items, optionally filtered by title: queryPageItems reads
 * cond_ITEM_TITLE from the request, passes it to DragLayoutBean and hands the result to the
 * template through the abstract setInfos.
 */
package com.ralsarex.component.view.draglayout;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;

import org.apache.tapestry.IRequestCycle;

public abstract class PageItemAdd extends AppPage {
  public abstract void setInfos(IDataset infos);
  public abstract void setParam(IData param);
  
  /**
   * 查询组件
   * @param cycle
   * @throws Exception
   */
  public void queryPageItems(IRequestCycle cycle) throws Exception{
    PageData pd = this.getPageData();
    String itemTitle = pd.getParameter("cond_ITEM_TITLE");
    DragLayoutBean bean = new DragLayoutBean();
    IData param = new DataMap();
    // A null or empty title sends no ITEM_TITLE condition to the bean.
    if(itemTitle != null && !"".equals(itemTitle))
    { 
      param.put("ITEM_TITLE", itemTitle);
    }
    // Results are requested ten rows per page.
    this.setInfos(bean.queryPageItems(pd, param, pd.getPagination(10)));
  }
  
}
