/*
 * Page listeners for bulletins. Publishing and deleting both check the BULLETIN_EDIT privilege
 * from the page context before calling InfoBean. On success they show a success message; otherwise
 * they redirect with message code 3 and a denial text. Viewing loads one instance by INST_ID, sets
 * its status to "1", sets the page hint from the query mode and loads bulletin types from
 * wadeconfig.xml. Each handler passes the "cond" group on through setTransferData, so the search
 * conditions are carried forward.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.config.XMLConfig;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;
import com.ralsarex.component.bean.info.InfoFactory;

import org.apache.tapestry.IRequestCycle;
import org.jdom.Element;

public abstract class BulletinEdit extends AppPage
{
	public abstract void setInfo(IData info);
	
	public abstract void setBulletin_types(IDataset bulletin_types);
	
	/**
	 * 公告发布，需要 BULLETIN_EDIT 权限
	 */
	public void createInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		if(pd.getContext().hasPriv(InfoFactory.PRIV_BULLETIN_EDIT))
		{
			String topic = pd.getParameter("INFO_TOPIC");
			String content = pd.getParameter("INFO_CONTENT");
			// RECE_OBJS is a comma-separated receiver list, so "a,b" gives two receivers.
			String[] reces = pd.getParameter("RECE_OBJS").split(",");
			InfoBean bean = new InfoBean();
			bean.releaseInfo(pd, reces, topic, content);
			pd.setTransferData("cond");
			redirectToMsg("公告发布成功");
		}
		else
		{
			redirectToMsg(3, "对不起，你没有权限进行该操作!");
		}
	}
	
	/**
	 * 公告删除，需要 BULLETIN_EDIT 权限
	 */
	public void deleteInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		if(pd.getContext().hasPriv(InfoFactory.PRIV_BULLETIN_EDIT))
		{
			InfoBean bean = new InfoBean();
			bean.deleteBulletinInfo(pd, pd.getParameter("INFO_ID"));
			pd.setTransferData("cond");
			redirectToMsg("公告删除成功");
		}
		else
		{
			redirectToMsg(3, "对不起，你没有权限进行该操作!");
		}
	}

	/**
	 * 查看公告内容
	 */
    public void queryInfo(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		String inst_id = pd.getParameter("INST_ID");
		String query_mode = pd.getParameter("cond_QUERY_MODE");
		if(inst_id != null)
		{
			InfoBean bean = new InfoBean();
			setInfo(bean.queryInfo(pd,inst_id));
			// The status is set to "1" on every view, whatever its prior value, unlike
			// MessageEdit, which first checks for "0".
			bean.modifyInststanceStatus(pd, inst_id, "1");
		}
		setHintInfo(InfoFactory.getAlertInfoByBullEdit(query_mode));
		XMLConfig config = new XMLConfig("wadeconfig.xml");
		Element bt = config.getChild("bulletin_types");
		// The bulletin_types child is optional; when it is absent or yields no rows,
		// setBulletin_types is not called and the property keeps whatever it held.
		if(bt != null)
		{
			IDataset dataset = config.getDataset("bulletin_types", "ATTRIBUTE");
			if(dataset != null && dataset.size() > 0)
			{
				setBulletin_types(dataset);				
			}
		}

		pd.setTransferData("cond");
	}
}
