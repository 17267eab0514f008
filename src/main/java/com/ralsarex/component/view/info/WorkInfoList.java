/*
 * Lists the current staff member's to-do work items and prepares each row for display. The query
 * fixes INFO_TYPE "3", receiver type "2" and the staff id as receiver, and defaults INFO_STATUS to
 * "1" when the form leaves it blank. Each returned row then gets a default level, the author's
 * staff name in place of the id, and a LINK_URL built from INFO_URL and INFO_SIGN as in
 * WorkInfoEdit. checkWorkInfoStatus sets the CHECK Ajax value and then reruns the list query.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.WorkInfoBean;
import com.ralsarex.component.util.Utility;

import org.apache.tapestry.IRequestCycle;

public abstract class WorkInfoList extends AppPage
{
	public abstract void setCondition(IData cond);

	public abstract void setInfos(IDataset infos);

	/**
	 * 查询待办工作列表
	 */
	public void queryInfos(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData param = pd.getData("cond", true);

		String staff_id = pd.getContext().getStaffId();

		WorkInfoBean bean = new WorkInfoBean();
		param.put("INFO_TYPE", "3");
		String infoStatus = param.getString("INFO_STATUS");
		if(infoStatus == null || "".equals(infoStatus))
		{
			param.put("INFO_STATUS","1");
		}
		param.put("RECE_OBJ_TYPE", "2");
		param.put("RECE_OBJ", staff_id);
		IDataset ds = bean.queryWorkInfos(pd, param, pd.getPagination());

		if (ds != null)
		{
			for (int i = 0; i < ds.size(); i++)
			{
				IData info = ds.getData(i);
				String info_url = info.getString("INFO_URL", "");
				String info_sign = info.getString("INFO_SIGN", "");
				String info_level = info.getString("INFO_LEVEL");
				if(info_level == null || "".equals(info_level))
				{
					info.put("INFO_LEVEL", "1");
				}
				
				String info_auth = info.getString("INFO_AUTH");

				// Looks up STAFF_NAME in TD_M_STAFF by the STAFF_ID held in INFO_AUTH. When the
				// lookup gives null or empty, the row keeps the original id.
				info_auth = Utility.getStaticValue(this, "TD_M_STAFF", "STAFF_ID", "STAFF_NAME", info_auth);

				if(info_auth != null && !"".equals(info_auth))
				{					
					info.put("INFO_AUTH", info_auth);
				}
				
				if(info_url != null && !"".equals(info_url) && info_sign != null && !"".equals(info_sign))
				{
					info.put("LINK_URL", info_url+"&"+"BUSI_SYS_ID="+info_sign.replaceAll("#", "@"));
				}
			}
		}

		setInfos(ds);
		setCondition(pd.getData("cond"));
	}
	
	public void checkWorkInfoStatus(IRequestCycle cycle) throws Exception 
    {
    	PageData pd = getPageData();
		String info_id = pd.getParameter("INFO_ID");
		WorkInfoBean bean = new WorkInfoBean();
		boolean check = bean.checkWorkInfoStatus(pd, info_id);
		pd.setAjaxString("CHECK", check ? "1":"0");
		// Rerunning queryInfos sets the infos and condition properties again within the same
		// request, after the check result is stored.
		this.queryInfos(cycle);
    }
}
