/*
 * Backs paged staff and manager lookups. Both query methods read the same flags and default the
 * area and department conditions to the login city and department. They optionally add staff-tag
 * filters, then publish results through setInfos and the condition through setCondition. With an
 * action other than query no search runs, but the flags and condition are still passed back to the
 * page.
 */
package com.ralsarex.component.view.org;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.IRequestCycle;

public abstract class StaffPage extends AppPage {
	public abstract void setCondition(IData condition);

	public abstract void setInfos(IDataset infos);

	/**
	 * 查询员工信息(分页)
	 * 
	 * @param cycle
	 * @throws Exception
	 */
	public void queryStaffs(IRequestCycle cycle) throws Exception 
	{
		PageData pd = this.getPageData();
		
		String relaflag = pd.getParameter("relaflag", "false");
		String action = pd.getParameter("action", "query");
		String need_stafftag = pd.getParameter("need_stafftag", "false");
		String staff_tags = pd.getParameter("staff_tags", "1");

		// relaflag is passed on whatever the action, defaulting to "false".
		pd.setTransfer("relaflag", relaflag);
		
		if ("query".equals(action))
		{
			// Defaults are written into the request parameters before cond is read, so the
			// condition includes them.
			if (pd.getParameter("cond_AREA_CODE") == null) 
				pd.setParameter("cond_AREA_CODE", pd.getContext().getCityId());

			if (pd.getParameter("cond_DEPART_ID") == null) 
				pd.setParameter("cond_DEPART_ID", pd.getContext().getDeptId());
			
			OrgBean bean = new OrgBean();		
	        IData cond = pd.getData("cond", true);
	        
	        // The tag filter is added only when need_stafftag is exactly "true"; STAFF_TAGS
	        // defaults to "1".
	        if("true".equals(need_stafftag))
	        {
	        	cond.put("NEED_STAFFTAG", need_stafftag);
	        	cond.put("STAFF_TAGS", staff_tags);
	        }
	        
			this.setInfos(bean.queryStaffs(pd, cond, pd.getPagination()));
		}
		
		// multi and isopen are passed on as transfer values after the query, whether or not one
		// ran.
		pd.setTransfer("multi");
		pd.setTransfer("isopen");
		this.setCondition(pd.getData("cond"));
	}
	
	//查询经理信息(分页)
	public void queryManagers(IRequestCycle cycle) throws Exception 
	{
		PageData pd = this.getPageData();
		
		String relaflag = pd.getParameter("relaflag", "false");
		String action = pd.getParameter("action", "query");
		String isblank = pd.getParameter("isblank", "false");		
		String need_stafftag = pd.getParameter("need_stafftag", "false");
		String staff_tags = pd.getParameter("staff_tags", "1");
		 
		pd.setTransfer("relaflag", relaflag);
		// Besides the queryStaffs steps, the manager lookup also passes isblank on, defaulting to
		// "false".
		pd.setTransfer("isblank", isblank);
		
		if ("query".equals(action))
		{
			if (pd.getParameter("cond_AREA_CODE") == null) 
				pd.setParameter("cond_AREA_CODE", pd.getContext().getCityId());

			if (pd.getParameter("cond_DEPART_ID") == null) 
				pd.setParameter("cond_DEPART_ID", pd.getContext().getDeptId());
			
			OrgBean bean = new OrgBean();		
	        IData cond = pd.getData("cond", true);
	        
	        if("true".equals(need_stafftag))
	        {
	        	cond.put("NEED_STAFFTAG", need_stafftag);
	        	cond.put("STAFF_TAGS", staff_tags);
	        }
			// The managers are queried with the same condition and pagination handling as
			// queryStaffs.
			this.setInfos(bean.queryManagers(pd, cond, pd.getPagination()));
		}
		
		pd.setTransfer("multi");
		pd.setTransfer("isopen");
		this.setCondition(pd.getData("cond"));
	}
	
}
