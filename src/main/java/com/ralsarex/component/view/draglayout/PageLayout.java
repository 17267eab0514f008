/*
 * Answers layout requests for the drag-and-drop page. getDragLayoutData works out which page to
 * load from request parameters and the session, fetches its XML through DragLayoutBean, optionally
 * through an EHCache region, and publishes it as the XMLDATA cycle attribute. getCustItems returns
 * selected items for an Ajax call, and loadPage echoes the request data back as transfer data.
 */
package com.ralsarex.component.view.draglayout;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;

import org.apache.tapestry.IRequestCycle;

public abstract class PageLayout extends AppPage {
  public void getDragLayoutData(IRequestCycle cycle) throws Exception {
    PageData pd = this.getPageData();
    String s = "";
    String pageID = "";
    String relationType = "";
    String typeID = "";
    String typeCode = "";
    String cacheData = "";
    String bindGlobalRelationType = "";
    
    typeID = pd.getParameter("Type_ID");
    typeCode = pd.getParameter("Type_Code");
    relationType = pd.getParameter("RelationType");
    pageID = pd.getParameter("Page_ID");
    cacheData = pd.getParameter("Cache_Data");
    bindGlobalRelationType = pd.getParameter("BindGlobalRelation");
    boolean hasPageParam = false;
    // A page ID takes priority: when it is present, only PAGE_ID is sent to the bean and the type
    // fields are ignored.
    if( pageID != null && !"".equals(pageID))
    {
        //如果页面ID号不为空，不读取TYPE的数据
        hasPageParam = true;
    }
    
    // The relation type falls back first to the session staff type. It becomes GLOBAL only when
    // BindGlobalRelation is "1"; otherwise it may stay empty.
    if(relationType == null || relationType == ""){
        relationType = pd.getContext().getStaffType();
        if( (relationType == null || relationType == "") 
                && bindGlobalRelationType != null && "1".equals(bindGlobalRelationType)){
            //当参数值为1，且无法从当前session判断出relationType时，使用GLOBAL替代
             relationType = "GLOBAL";
        }
    }
    
    // When none of the four identifiers is set, no lookup happens and XMLDATA is set to the empty
    // string.
    if((pageID != null && pageID != "") || (typeID != null && typeID != "") || (typeCode != null && typeCode != "" ) || (relationType != null && relationType != "" ))
    {
        DragLayoutBean bean = new DragLayoutBean();
        IData param = new DataMap();
        if(hasPageParam){
            param.put("PAGE_ID", pageID);
        }else{
            if(typeID != null && typeID != "")
            {
                param.put("TYPE_ID", typeID); 
            }
            if(typeCode != null && typeCode != "")
            {
                param.put("TYPE_CODE", typeCode); 
            }
            //relationType不可为空
            param.put("RELATIONTYPE", relationType);
        }
        
        // A Cache_Data value of "0" reads straight from the bean and neither reads nor fills the
        // cache. Any other value, including an absent parameter, goes through the cache.
        if(cacheData != null && "0".equals(cacheData)){
            //参数为0，则实时读取
            s = bean.getPageXmlData(pd, param);
        }else{ 
            // The key joins all four inputs, and null ones appear as "null". For example, Type_ID
            // 3 and RelationType GLOBAL with nothing else gives
            // DRAGLAYOUT_PAGEDATA:3|null|GLOBAL|null.
            String cache_key = "DRAGLAYOUT_PAGEDATA:" + typeID + "|" + typeCode + "|" + relationType + "|" + pageID;
            ICache cache = EHCacheManager.getInstance().getCache("COM_PLY_COLLECT");
            if(cache != null){
                ICacheElement element = cache.get(cache_key);
                if (element != null) {
                  s = element.getValue().toString();
                }
            }
            
            // On a miss the XML is loaded and stored only if the cache region exists. Without the
            // region, every call reads from the bean.
            if (s == null || s == "") {
                s = bean.getPageXmlData(pd, param);
                if (cache != null) {
                    cache.put(cache_key, s);
                }
            }
        }
    }
    cycle.setAttribute("XMLDATA", s);
  }
  
  public void getCustItems(IRequestCycle cycle) throws Exception {
      PageData pd = this.getPageData();
      IDataset ds = null;
      String ids = pd.getParameter("CUST_ITEMS");
      // CUST_ITEMS is a comma-separated ID list; without it the Ajax dataset is set to null.
      if(ids != null && !"".equals(ids))
      {
          DragLayoutBean bean = new DragLayoutBean();
          ds = bean.queryPageItems(pd, ids.split(","));
      }
      pd.setAjaxDataset(ds);
  }
  
  public void loadPage(IRequestCycle cycle) throws Exception{
      PageData pd = this.getPageData();
      pd.setTransferData(pd.getData());
  }
}
