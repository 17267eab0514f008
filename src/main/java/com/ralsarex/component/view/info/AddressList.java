/*
 * Tapestry page that manages one staff member's address groups and the addresses in them through
 * InfoBean. Each create, update, delete or move listener makes one bean call and then re-runs the
 * matching query, so the page properties always show the stored state. Both queries filter by
 * CREATE_STAFF_ID taken from the current context. init loads both lists.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 通讯簿管理页面 AddressList.java
 * 
 */
public abstract class AddressList extends AppPage
{
	public abstract void setCondition(IData condition);
	public abstract void setAddressGroups(IDataset addressGroups);
	public abstract void setAddresss(IDataset addresss);
	/**
	 * 初始化数据
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void init(IRequestCycle cycle) throws Exception 
	{
		// Groups are loaded before addresses, but the two queries do not depend on each other.
		queryAddressGroups(cycle);
		queryAddresss(cycle);
	}
	
	/**
	 * 保存通讯簿组
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void createAddressGroup(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		// The whole submitted form data is passed to the bean, so field names must match what
		// InfoBean expects.
		bean.createAddressGroup(pd, pd.getData());
		queryAddressGroups(cycle);
	}
	
	/**
	 * 修改通讯簿组
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void updateAddressGroup(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		bean.updateAddressGroup(pd, pd.getData());
		queryAddressGroups(cycle);
	}
	
	/**
	 * 删除通讯簿组
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void deleteAddressGroup(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		// Only GROUP_ID is sent, and only the group list is refreshed afterwards.
		bean.deleteAddressGroup(pd, pd.getParameter("GROUP_ID"));
		queryAddressGroups(cycle);
	}
	
	/**
	 * 通讯簿组查询
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void queryAddressGroups(IRequestCycle cycle) throws Exception 
	{
		PageData pd = getPageData();
		IData param = new DataMap();
		param.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		InfoBean bean = new InfoBean();
		IDataset dataset = bean.queryAddressGroups(pd, param, null);
		setAddressGroups(dataset);
	}
	
	/**
	 * 保存通讯簿信息
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void createAddresss(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		// STAFF_ID is a comma-separated list, so "7,9" adds two entries to the group in
		// cond_GROUP_ID. A missing STAFF_ID would fail at split.
		bean.createAddresss(pd, pd.getParameter("cond_GROUP_ID"), pd.getParameter("STAFF_ID").split(","));
		queryAddresss(cycle);
	}
	
	/**
	 * 删除通讯簿信息
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void deleteAddresss(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		// ADDRS holds comma-separated address keys, so one request can delete several entries.
		bean.deleteAddresss(pd, pd.getParameter("ADDRS").split(","));
		queryAddresss(cycle);
	}
	
	/**
	 * 移动通讯簿信息
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void moveAddresss(IRequestCycle cycle) throws Exception
	{
		PageData pd = getPageData();
		InfoBean bean = new InfoBean();
		// The selected ADDRS entries are moved into TARGET_GROUP_ID, and the address list is
		// refreshed under the current cond filter.
		bean.moveAddresss(pd, pd.getParameter("TARGET_GROUP_ID"), pd.getParameter("ADDRS").split(","));
		queryAddresss(cycle);
	}
	
	/**
	 * 通讯簿信息查询
	 * @param cycle IRequestCycle 页面请求的Cycle
	 */
	public void queryAddresss(IRequestCycle cycle) throws Exception 
	{
		PageData pd = getPageData();
		IData param = pd.getData("cond", true);
		// Added after the cond fields are read, so this key takes the context staff id instead of
		// a value from the request.
		param.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		InfoBean bean = new InfoBean();
		// Unlike the group query, this one is paginated, with 100 passed as the page size.
		IDataset dataset = bean.queryAddresss(pd, param, pd.getPagination(100));
		setAddresss(dataset);
		// The cond fields are stored back on the page so the filter form keeps what was entered.
		setCondition(pd.getData("cond"));
	}
}
