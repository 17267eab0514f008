/*
 * Builds the bulletin list for the logged-in staff member. It starts from the submitted "cond"
 * fields, forces the bulletin info type and the staff receiver, and passes the map with pagination
 * to InfoBean.queryInfos. Holders of BULLETIN_EDIT get the send query mode written back into the
 * conditions shown on the page.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;
import com.ralsarex.component.bean.info.InfoFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class BulletinList extends AppPage
{
	public abstract void setCondition(IData cond);
	
    public abstract void setInfos(IDataset infos);

	/**
	 * 查询公告列表
	 */
	public void queryInfos(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String query_mode = pd.getParameter("cond_QUERY_MODE");	
		String info_status = pd.getParameter("cond_INFO_STATUS", "0");
		// The status falls back to "0" both when the parameter is absent and when it is submitted
		// empty; a value of "1" also adds the staff id as INFO_AUTH below.
		if(info_status == null || "".equals(info_status))
		{
			info_status = "0";
		}
		IData param = pd.getData("cond", true);			
		param.put("INFO_TYPE", InfoFactory.INFO_TYPE_BULLETIN);
		param.put("INFO_STATUS", info_status);
		param.put("RECE_OBJ_TYPE", InfoFactory.RECE_OBJ_TYPE_STAFF);
		param.put("RECE_OBJ", pd.getContext().getStaffId());
		//公告已办信息
		if("1".equals(info_status))
		{
			param.put("INFO_AUTH", pd.getContext().getStaffId());
		}

		InfoBean bean = new InfoBean();
		IDataset dataset = bean.queryInfos(pd, param, pd.getPagination());
		setInfos(dataset);
		setHintInfo(InfoFactory.getAlertInfoByBullList(query_mode));
		IData condData = pd.getData("cond");
		if(pd.getContext().hasPriv(InfoFactory.PRIV_BULLETIN_EDIT))
		{
			condData.put("cond_QUERY_MODE", InfoFactory.BULLETIN_QUERYMODE_SEND);
		}
		setCondition(condData);
	}
}
