/*
 * Lists and bulk-deletes the current staff member's messages. The list query takes the submitted
 * "cond" fields and fixes INFO_TYPE "1", receiver type "2" and the staff id as receiver before
 * calling InfoBean.queryInfos with pagination. Bulk delete sends the checked "infos" ids to
 * InfoBean and then redirects to queryInfos to reload the list.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class MessageList extends AppPage
{
	public abstract void setCondition(IData cond);

	public abstract void setInfos(IDataset infos);
	
	/**
	 * 根据选择的消息实例信息删除消息
	 */
	public void deleteInfos(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		String[] infos = pd.getParameters("infos");
		// When nothing is checked the bean is skipped, but the redirect below still reloads the
		// list.
		if(infos != null && infos.length > 0)
		{
			bean.deleteInfos(pd, infos);
		}
		redirectTo(getPageName(), "queryInfos");
	}

	/**
	 * 查询消息列表
	 */
	public void queryInfos(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData param = pd.getData("cond", true);
		param.put("INFO_TYPE", "1");
		param.put("RECE_OBJ_TYPE", "2");
		param.put("RECE_OBJ", pd.getContext().getStaffId());
		InfoBean bean = new InfoBean();
		IDataset dataset = bean.queryInfos(pd, param, pd.getPagination());
		setInfos(dataset);
		setCondition(pd.getData("cond"));
	}
}
