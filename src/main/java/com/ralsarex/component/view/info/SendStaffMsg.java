/*
 * Page for sending an SMS to staff chosen by filter conditions. init fills two fixed option lists,
 * customer-manager flags and receive types. sendSms passes the submitted "cond" group to
 * InfoBean.sendSmsToStaff, then shows a success message that leads back to init.
 */
package com.ralsarex.component.view.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

public abstract class SendStaffMsg extends AppPage
{
    public abstract void setCustManagers(IDataset custManagers);

   	public abstract void setReceiveTypes(IDataset receiveTypes);
       
   	public void init(IRequestCycle cycle) throws Exception
    {
   		setCustManagers(makeCustManagerFlags());
   		setReceiveTypes(makeReceiveTypes());
    }
   	
    /**
   	 * 发送工号匹配短信
   	 */
   	public void sendSms(IRequestCycle cycle) throws Exception
   	{
   		PageData pd = getPageData();
   		IData param = pd.getData("cond", true);
   		InfoBean bean = new InfoBean();
   		bean.sendSmsToStaff(pd, param);
   		// Returning through init rather than rendering directly means both option lists are
   		// rebuilt and present on the page after a send.
   		redirectToMsg("短信发送成功!", getPageName(), "init");
   	}
   	
   	/**
   	 * Builds the four customer-manager options in display order. Each is a map holding a
   	 * CUST_MANAGER_FLAG code ("0", "1", "2" or "M") and its CUST_MANAGER_DESC label.
   	 */
   	private IDataset makeCustManagerFlags() throws Exception
    {
    	IDataset custManagers = new DatasetList();
    	IData custManager1 = new DataMap();
    	custManager1.put("CUST_MANAGER_FLAG", "0");
    	custManager1.put("CUST_MANAGER_DESC", "普通");
    	custManagers.add(custManager1);
    	IData custManager2 = new DataMap();
    	custManager2.put("CUST_MANAGER_FLAG", "1");
    	custManager2.put("CUST_MANAGER_DESC", "专职客户经理");
    	custManagers.add(custManager2);
    	IData custManager3 = new DataMap();
    	custManager3.put("CUST_MANAGER_FLAG", "2");
    	custManager3.put("CUST_MANAGER_DESC", "兼职客户经理");
    	custManagers.add(custManager3);
    	IData custManager4 = new DataMap();
    	custManager4.put("CUST_MANAGER_FLAG", "M");
    	custManager4.put("CUST_MANAGER_DESC", "部门管理者");
    	custManagers.add(custManager4);
    	return custManagers;
    }
    
   	/**
   	 * Builds the two receive-type options, with RECEIVE_TYPE_CODE "0" and "1" and their
   	 * RECEIVE_TYPE labels. Another type is added by appending one more map in the same shape.
   	 */
   	private IDataset makeReceiveTypes() throws Exception
    {
    	IDataset receiveTypes = new DatasetList();
    	IData receiveType1 = new DataMap();
    	receiveType1.put("RECEIVE_TYPE_CODE", "0");
    	receiveType1.put("RECEIVE_TYPE", "台清");
    	receiveTypes.add(receiveType1);
    	IData receiveType2 = new DataMap();
    	receiveType2.put("RECEIVE_TYPE_CODE", "1");
    	receiveType2.put("RECEIVE_TYPE", "集中收银");
    	receiveTypes.add(receiveType2);
    	return receiveTypes;
    }
}
