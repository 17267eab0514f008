/*
 * Exercises WorkInfoBean as the to-do interface other systems call, with a logged-in PageData
 * closed in finally. updateWorkInfo reads the info from INFO_DATA and its receivers from
 * INFO_INST_DATASET. It raises one open item (status 1) per INFO_SIGN, and moves it to status 9
 * when sent again with the done status. addWorkInfo raises an item without a sign, and
 * completeWorkInfo closes it by INFO_ID.
 */
package com.ralsarex.component.bean.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

/** 其他系统调用的待办接口: 按业务标识 INFO_SIGN 提出(状态 1)、查询、关闭(状态 9); 按 INFO_ID 完成 */
public class WorkInfoBeanTest {

	@Test
	public void raiseQueryCloseBySign() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			WorkInfoBean bean = new WorkInfoBean();
			IData info = new DataMap();
			info.put("INFO_SIGN", "CRM#9001");
			info.put("INFO_STATUS", WorkInfoFactory.WORKINFO_STATUS_UNDO);
			info.put("INFO_TITLE", "开户审核");
			info.put("INFO_AUTH", "ADMIN01");
			info.put("INFO_URL", "http://crm/audit?x=1");
			IDataset reces = new DatasetList();
			IData rece = new DataMap();
			rece.put("RECE_OBJ", "STAFF01");
			reces.add(rece);
			info.put("INFO_INST_DATASET", reces);
			IData data = new DataMap();
			data.put("INFO_DATA", info);
			bean.updateWorkInfo(pd, data);
			bean.updateWorkInfo(pd, data); // 同一标识已有待办时不再新增
			assertEquals(1, bean.getWorkInfoCount(pd, "CRM#9001", "1"));

			IData query = new DataMap();
			query.put("STAFF_ID", "STAFF01");
			IDataset todo = bean.queryWorkInfo(pd, query);
			assertEquals(1, todo.size());
			assertEquals("开户审核", todo.getData(0).getString("INFO_TOPIC"));
			// The link is INFO_URL with BUSI_SYS_ID added after &, where # in the sign is changed
			// to @. The author and receiver names are looked up from their staff ids.
			assertEquals("http://crm/audit?x=1&BUSI_SYS_ID=CRM@9001", todo.getData(0).getString("LINK_URL"));
			assertEquals("系统管理员", todo.getData(0).getString("INFO_AUTH_NAME"));
			assertEquals("客服代表", todo.getData(0).getString("RECE_OBJ_NAME"));

			info.put("INFO_STATUS", WorkInfoFactory.WORKINFO_STATUS_DONE);
			bean.updateWorkInfo(pd, data);
			// After done, the sign counts 0 under status 1 and 1 under status 9, and STAFF01's
			// list is empty.
			assertEquals(0, bean.getWorkInfoCount(pd, "CRM#9001", "1"));
			assertEquals(1, bean.getWorkInfoCount(pd, "CRM#9001", "9"));
			assertTrue(bean.queryWorkInfo(pd, query).isEmpty());
		} finally {
			BeanTestSupport.close(pd);
		}
	}

	@Test
	public void completeById() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			WorkInfoBean bean = new WorkInfoBean();
			IData info = new DataMap();
			info.put("INFO_TITLE", "盘点");
			info.put("INFO_STATUS", "1");
			IDataset reces = new DatasetList();
			reces.add(new DataMap());
			reces.getData(0).put("RECE_OBJ", "STAFF01");
			// addWorkInfo writes the new INFO_ID into the receiver row, which is where the test
			// reads it.
			bean.addWorkInfo(pd, info, reces);
			String infoId = reces.getData(0).getString("INFO_ID");
			// checkWorkInfoStatus is expected true while the item is open and false after
			// completeWorkInfo.
			assertTrue(bean.checkWorkInfoStatus(pd, infoId));
			bean.completeWorkInfo(pd, infoId);
			assertFalse(bean.checkWorkInfoStatus(pd, infoId));
		} finally {
			BeanTestSupport.close(pd);
		}
	}
}
