/*
 * Lists page items for administration: queryItems reads the cond sub-record of the request and
 * passes its title and role code as conditions with the default pagination. It then stores both
 * the results and the original conditions, so the search form can show them again.
 */
package com.ralsarex.component.view.draglayout.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;

import org.apache.tapestry.IRequestCycle;

public abstract class PageLayoutItemList extends AppPage {
    public abstract void setInfos(IDataset infos);
    
    public abstract void setParam(IData param);
    
    public abstract void setCondition(IData condition);
    
    /**
     * 查询组件
     * @param cycle
     * @throws Exception
     */
    public void queryItems(IRequestCycle cycle) throws Exception{
      PageData pd = this.getPageData();
      DragLayoutBean bean = new DragLayoutBean();
      // Conditions come from the cond sub-record, whose fields carry a cond_ prefix that the bean
      // keys drop.
      IData cond = pd.getData("cond");
      IData param = new DataMap();
      param.put("ITEM_TITLE", cond.getString("cond_ITEM_TITLE"));
      param.put("ROLE_CODE", cond.getString("cond_ROLE_CODE"));
      
      IDataset ds = bean.queryPageItems(pd, param,pd.getPagination());
      this.setInfos(ds);
      this.setCondition(cond);
    }
    
    public void deleteItems(IRequestCycle cycle) throws Exception {
      
    }
    
    
}
