/*
 * Page handlers for customer search: one opens the input form, and four run a customer query by
 * group, VIP, member or person. Each query handler reads the "cond" data and pagination from the
 * page data and passes them to a new CustBean. It stores the returned rows as the page's infos and
 * sets the same condition back on the page. Every handler, including the input one, sets the
 * transfer mode to "multi".
 */
package com.ralsarex.component.view.cust;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.cust.CustBean;

import org.apache.tapestry.IRequestCycle;

/**
 * Description
 *             客户统一界面
 */
public abstract class CustPage extends AppPage {
	public abstract void setCondition(IData condition);
    public abstract void setInfos(IDataset infos);
	
	/**
	 * 进入客户查询输入界面
	 * @param cycle
	 * @throws Exception
	 */	
	public void inputCusts(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		// Only sets the transfer mode; no query runs and infos are left as they are.
		pd.setTransfer("multi");
	}	
	
	/**
	 * 根据输入条件
	 * 	1） 按分组查询客户数据
	 *  返回结果为
	 * 	1） 客户查询结果
	 * @param cycle
	 * @throws Exception
	 */	
	public void queryCustsByGroup(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		CustBean bean = new CustBean();
		// The query runs before the transfer mode and condition are set, so an exception from the
		// bean leaves both unset for this request.
		setInfos(bean.queryCustsByGroup(pd, pd.getData("cond", true), pd.getPagination()));
		pd.setTransfer("multi");
		// Read here without the extra flag used for the query call; the returned data becomes the
		// page's condition.
		setCondition(pd.getData("cond"));
	}
	
	/**
	 * 根据输入条件
	 * 	1） 按VIP客户查询客户数据
	 *  返回结果为
	 * 	1） 客户查询结果
	 * @param cycle
	 * @throws Exception
	 */	
	public void queryCustsByVip(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		CustBean bean = new CustBean();
		setInfos(bean.queryCustsByVip(pd, pd.getData("cond", true), pd.getPagination()));
		pd.setTransfer("multi");
		setCondition(pd.getData("cond"));
	}
	
	/**
	 * 根据输入条件
	 * 	1） 按大客户查询客户数据
	 *  返回结果为
	 * 	1） 客户查询结果
	 * @param cycle
	 * @throws Exception
	 */	
	public void queryCustsByMember(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		CustBean bean = new CustBean();
		setInfos(bean.queryCustsByMember(pd, pd.getData("cond", true), pd.getPagination()));
		pd.setTransfer("multi");
		setCondition(pd.getData("cond"));
	}
	
	/**
	 * 根据输入条件
	 * 	1） 按个人客户查询客户数据
	 *  返回结果为
	 * 	1） 客户查询结果
	 * @param cycle
	 * @throws Exception
	 */	
	public void queryCustsByPerson(IRequestCycle cycle) throws Exception {
		PageData pd = getPageData();
		CustBean bean = new CustBean();
		setInfos(bean.queryCustsByPerson(pd, pd.getData("cond", true), pd.getPagination()));
		pd.setTransfer("multi");		
		setCondition(pd.getData("cond"));
	}	
}
