/*
 * Lists the operation roles for a picker: queryOPRoles asks DragLayoutBean with an empty condition
 * and no pagination object, then hands the dataset to the template through the abstract setInfos.
 */
package com.ralsarex.component.view.draglayout.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;

import org.apache.tapestry.IRequestCycle;

public abstract class OPRolePicker extends AppPage {
  public abstract void setInfos(IDataset infos);
  public abstract void setParam(IData param);
  
  /**
   * 操作权限枚举
   * @param cycle
   * @throws Exception
   */
  public void queryOPRoles(IRequestCycle cycle) throws Exception{
    PageData pd = this.getPageData();
    DragLayoutBean bean = new DragLayoutBean();
    IData param = new DataMap();
    this.setInfos(bean.queryOPRoles(pd, param, null));
  }
}
