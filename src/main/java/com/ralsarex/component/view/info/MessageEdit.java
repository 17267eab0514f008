/*
 * Page listeners for personal messages. Sending splits RECE_OBJS on commas and calls
 * InfoBean.sendInfo, deleting removes one instance by INST_ID, and viewing loads an instance,
 * marks it read and exposes it to the page. Unlike the bulletin page, none of these checks a
 * privilege. Each passes the "cond" group on through setTransferData.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class MessageEdit extends AppPage
{
    public abstract void setInfo(IData info);
	
	/**
	 * 消息发布
	 */
	public void createInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String topic = pd.getParameter("INFO_TOPIC");
		String content = pd.getParameter("INFO_CONTENT");
		String[] reces = pd.getParameter("RECE_OBJS").split(",");
		InfoBean bean = new InfoBean();
		bean.sendInfo(pd, reces, topic, content);
		pd.setTransferData("cond");
		redirectToMsg("消息发送成功");
	}
	
	/**
	 * 消息删除
	 */
	public void deleteInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		bean.deleteInfo(pd, pd.getParameter("INST_ID"));
		pd.setTransferData("cond");
		redirectToMsg("消息删除成功");
	}

	/**
	 * 查看消息内容
	 */
    public void queryInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String inst_id = pd.getParameter("INST_ID");
		if(inst_id != null)
		{
			InfoBean bean = new InfoBean();
			IData info = bean.queryInfo(pd,inst_id);
			if(info == null || info.isEmpty())
			{
				common.error("该消息已被删除，请重新查询!");
			}
			
			//标记为已阅状态
			if("0".equals(info.get("INST_STATUS")))
			{
				bean.modifyInststanceStatus(pd, inst_id, "1");
			}
			
			setInfo(info);
		}
		pd.setTransferData("cond");
	}
}
