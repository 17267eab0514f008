/*
 * Handles single to-do work items. Every listener copies the Action parameter into the "cond"
 * group as cond_Action, then publishes cond to the page and passes it on through setTransferData,
 * so the view mode and filters travel with the request. Creating builds one WorkInfoBean record
 * plus one receiver row per staff id. Completing chooses between an INFO_SIGN-based update and an
 * INFO_ID-based completion. Viewing marks the instance read and builds a link. checkWorkInfoStatus
 * answers an Ajax request.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;
import com.ralsarex.component.bean.info.WorkInfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class WorkInfoEdit extends AppPage
{
	public abstract void setInfo(IData info);

	public abstract void setCondition(IData cond);

	/**
	 * 工作提醒添加，接收工号由页面上获取
	 */
	public void createInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData cond = pd.getData("cond");
		// Action defaults to "add" here and in delete and update, but to "view" in queryInfo.
		String action = pd.getParameter("Action","add");
		cond.put("cond_Action",action);
		String topic = pd.getParameter("INFO_TOPIC");
		String content = pd.getParameter("INFO_CONTENT");
		String[] reces = pd.getParameter("RECE_OBJS").split(",");

		// The level defaults to "1", and every new record is written with INFO_STATUS "1".
		String level = pd.getParameter("INFO_LEVEL","1");
		String endtime = pd.getParameter("END_TIME");

		WorkInfoBean bean = new WorkInfoBean();

		IData work_data = new DataMap();
		work_data.put("INFO_TITLE", topic);
		work_data.put("INFO_CONTENT", content);
		work_data.put("INFO_AUTH", pd.getContext().getStaffId());
		work_data.put("INFO_LEVEL", level);
		work_data.put("INFO_STATUS", "1");
		// END_TIME is left out of the record when the field is absent or empty.
		if(endtime != null && !"".equals(endtime))
		{
			work_data.put("END_TIME", endtime);
		}

		IDataset ds = new DatasetList();
		IData rece = null;
		// Builds one receiver row per comma-separated id, each stamped with the current system
		// time. For example, "1001,1002" yields two rows that are passed with the single work_data
		// map to addWorkInfo.
		for (int i = 0; i < reces.length; i++)
		{
			rece = new DataMap();
			rece.put("RECE_OBJ", reces[i]);
			rece.put("SEND_TIME", common.getSysTime());
			ds.add(rece);
		}
		bean.addWorkInfo(pd, work_data, ds);
		setCondition(cond);
		pd.setTransferData(cond);
		redirectToMsg("待办工作创建成功");
	}

	/**
	 * 工作提醒删除
	 */
	public void deleteInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData cond = pd.getData("cond");
		String action = pd.getParameter("Action","add");
		cond.put("cond_Action",action);
		InfoBean bean = new InfoBean();
		bean.deleteInfo(pd, pd.getParameter("INST_ID"));
		setCondition(cond);
		pd.setTransferData(cond);
		redirectToMsg("待办工作删除成功");
	}

	/**
	 * 工作提醒置为完成
	 */
	public void updateInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData cond = pd.getData("cond");
		String action = pd.getParameter("Action","add");
		cond.put("cond_Action",action);

		WorkInfoBean bean = new WorkInfoBean();
		String info_sign = pd.getParameter("INFO_SIGN");
		// An empty INFO_SIGN counts as absent, so it falls through to the INFO_ID branch.
		if(info_sign != null && !"".equals(info_sign))
		{
			bean.updateWorkInfo(pd, info_sign, "9");
		}
		else
		{
			// createInfo gives no INFO_SIGN: such a to-do is completed by its INFO_ID
			bean.completeWorkInfo(pd, pd.getParameter("INFO_ID"));
		}
		setCondition(cond);
		pd.setTransferData(cond);
		redirectToMsg("待办工作设置完成成功");
	}

	/**
	 * 查看工作详细内容
	 */
    public void queryInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		IData cond = pd.getData("cond");
		String action = pd.getParameter("Action","view");
		String inst_id = pd.getParameter("INST_ID");
		cond.put("cond_Action",action);
		if(inst_id != null)
		{
			InfoBean bean = new InfoBean();
			IData info = bean.queryInfo(pd,inst_id);

			if(info == null || info.isEmpty())
			{
				common.error("该待办任务已被删除，请重新查询!");
			}

			//标记为已阅状态
			if("0".equals(info.get("INST_STATUS")))
			{
				bean.modifyInststanceStatus(pd, inst_id, "1");
			}

			String info_url = info.getString("INFO_URL", "");
			String info_sign = info.getString("INFO_SIGN", "");
			if(info_url != null && !"".equals(info_url) && info_sign != null && !"".equals(info_sign))
			{
				// For example, INFO_URL "a.jsp?x=1" and INFO_SIGN "S#7" give LINK_URL
				// "a.jsp?x=1&BUSI_SYS_ID=S@7", since every # becomes @. The link is only built
				// when both fields are non-empty.
				info.put("LINK_URL", info_url+"&"+"BUSI_SYS_ID="+info_sign.replaceAll("#", "@"));
			}
			setInfo(info);
		}
		setCondition(cond);
		pd.setTransferData(cond);
	}
	
	public void checkWorkInfoStatus(IRequestCycle cycle) throws Exception 
    {
    	PageData pd = getPageData();
		String info_id = pd.getParameter("INFO_ID");
		WorkInfoBean bean = new WorkInfoBean();
		boolean check = bean.checkWorkInfoStatus(pd, info_id);
		// The boolean result goes back as the Ajax string CHECK, "1" for true and "0" for false;
		// no page properties are set here.
		pd.setAjaxString("CHECK", check ? "1":"0");		
    }
}
