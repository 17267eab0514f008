/*
 * Admin back end for layout configuration. queryPages builds a page search from request data and
 * stores both the results and the search parameters for the template, and queryPageTypes reuses
 * it. The other handlers add, update or delete page types, change a page's relation type or delete
 * a page through DragLayoutBean. Each write handler calls the bean only when its required ID or
 * name is non-empty, except deletePage, which calls it in every case.
 */
package com.ralsarex.component.view.draglayout.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.draglayout.DragLayoutBean;

import org.apache.tapestry.IRequestCycle;

public abstract class PageLayoutConfigMain extends AppPage
{
    public abstract void setInfos(IDataset infos);
    public abstract void setParam(IData param);
    
    /**
     * 获取页面信息
     * @param cycle
     * @throws Exception
     */
    public void queryPages(IRequestCycle cycle) throws Exception
    {
        PageData pd = this.getPageData();
        IData data = pd.getData();
        IData param = new DataMap();
        String relationType = data.getString("RelationType");
        // A missing RelationType is normalized to empty, so the later param entries hold a string
        // rather than null.
        if(relationType == null)
        {
            relationType = "";
        }

        param.put("TYPE_ID", data.getString("TypeID"));
        param.put("TYPE_CODE", data.getString("TypeCode"));
        // The relation type condition is added only when BindRelationType is zero or more.
        if(data.getInt("BindRelationType") >= 0)
        {
        	param.put("RELATIONTYPE", relationType); 
        }
        param.put("UPDATEMODE", data.getString("UpdateMode"));
        
        // A positive BindStaff limits the search to the current session staff through IN_STAFF_ID.
        if(data.getInt("BindStaff") > 0)
        {
        	param.put("IN_STAFF_ID", pd.getContext().getStaffId());
        }
        
        DragLayoutBean bean = new DragLayoutBean();
        IDataset dataset = bean.queryPages(pd, param, pd.getPagination());
        
        this.setInfos(dataset);
        
        // RELATIONTYPE is put back after the query, so the template's param holds it even when it
        // was left out of the search.
        param.put("RELATIONTYPE", relationType);
        this.setParam(param);
    }
    
    /**
     * 分页查询页面类型中页面
     * @param cycle
     * @throws Exception
     */
    public void queryPageTypes(IRequestCycle cycle) throws Exception
    {
        // Delegates entirely, so page types are listed with the same search as pages.
        this.queryPages(cycle);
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
        String pName = pd.getParameter("PAGETYPE_NAME");
        String pCode = pd.getParameter("PAGETYPE_CODE");
        IData param = new DataMap();
        // A name is required; the code may be null.
        if(pName != null && !pName.equals(""))
        {
            param.put("TYPE_NAME", pName);
            param.put("TYPE_CODE", pCode);
            bean.addPageType(pd, param);
        }
    }
    
    /**
     * 更新页面类型
     * @param cycle
     * @throws Exception
     */
    public void updatePageType(IRequestCycle cycle) throws Exception
    {
        DragLayoutBean bean = new DragLayoutBean();
        PageData pd = this.getPageData();
        pd.getData();
        String pageTypeID = pd.getParameter("PageType_ID");
        String pName = pd.getParameter("PAGETYPE_NAME");
        String pCode = pd.getParameter("PAGETYPE_CODE");
        IData param = new DataMap();
        // Both the type ID and the name must be present; otherwise the request is ignored without
        // any message.
        if(pageTypeID != null && !pageTypeID.equals("") && pName != null && !pName.equals(""))
        {
            param.put("TYPE_ID", pageTypeID);
            param.put("TYPE_NAME", pName);
            param.put("TYPE_CODE", pCode);
            bean.updatePageType(pd, param);
        }
    }
    
    
    /**
     * 更新页面RELATIONTYPE
     * @param cycle
     * @throws Exception
     */
    public void updatePageRelationType(IRequestCycle cycle) throws Exception
    {
        DragLayoutBean bean = new DragLayoutBean();
        PageData pd = this.getPageData();
        pd.getData();
        String pageRelationType = pd.getParameter("PAGE_RELATIONTYPE");
        String pageID = pd.getParameter("PAGE_ID");
        IData param = new DataMap();
        if(pageID != null && !pageID.equals(""))
        {
            param.put("PAGE_ID", pageID);
            // The relation type is sent as given, so an absent PAGE_RELATIONTYPE passes null to
            // the bean.
            param.put("RELATIONTYPE", pageRelationType);
            bean.updatePageRelationType(pd, param);
        }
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
        String pageTypeID = pd.getParameter("PageType_ID");
        if(pageTypeID != null && !pageTypeID.equals(""))
        {
            IData param = new DataMap();
            param.put("TYPE_ID", pageTypeID);
            bean.deletePageType(pd, param);
        }
    }
    
    /**
     * 删除页面
     * @param cycle
     * @throws Exception
     */
    public void deletePage(IRequestCycle cycle) throws Exception
    {
        DragLayoutBean bean = new DragLayoutBean();
        PageData pd = this.getPageData();
        String pageID = pd.getParameter("Page_ID");
        IData param = new DataMap();
        // Page_ID is sent unchecked, even when it is null or empty.
        param.put("PAGE_ID", pageID);
        bean.deletePage(pd, param);
    }
}
