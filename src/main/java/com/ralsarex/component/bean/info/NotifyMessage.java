/*
 * Fetches the current staff member's unread messages for the notice box by filling a query map and
 * passing it with the page's pagination to InfoBean.queryInfos.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;

/**
 * 系统消息提示框
 *
 */
public class NotifyMessage implements INotify
{

	/**
	 * 构造函数
	 *
	 */
	public NotifyMessage()
	{
	}

	public IDataset getNotifys(PageData pd) throws Exception
	{
		IData param = new DataMap();
		param.put("INFO_TYPE", InfoFactory.INFO_TYPE_MESSAGE);
		param.put("RECE_OBJ_TYPE", InfoFactory.RECE_OBJ_TYPE_STAFF);
		param.put("RECE_OBJ", pd.getContext().getStaffId());
		// The unread status filters on the instance, not the info record.
		param.put("INST_STATUS", InfoFactory.INFO_STATUS_NOREAD);
		
		InfoBean bean = new InfoBean();
		
		return bean.queryInfos(pd,param, pd.getPagination(5));
	}

}
