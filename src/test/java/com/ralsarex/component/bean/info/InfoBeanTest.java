/*
 * Checks InfoBean's release and send rules with a logged-in PageData closed in finally. Rows are
 * read back through InfoDAO on sdcen1 and through the notify message classes. A bulletin to an
 * area gets one unread instance per staff there plus the author, and only the author's instance
 * when the area has no staff. A message gets one instance per staff, and marking it read drops it
 * from the notify list. Deleting instances removes the info with the last one. Instances store the
 * send month, and MAX_NUM caps a query.
 */
package com.ralsarex.component.bean.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;

/** 信息的规则: 接收人由区域或员工展开为实例; 实例 0 未读 / 1 已读, 提醒只列未读消息; 删除最后一个实例时删除信息 */
public class InfoBeanTest {

	@Test
	public void bulletinReachesStaffOfTheAreaAndTheAuthorOnce() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			InfoBean bean = new InfoBean();
			bean.releaseInfo(pd, new String[] { "0731" }, "区域公告", "x");
			// Area 0731 reaches STAFF01, and ADMIN01 as author appears once, not twice.
			assertEquals("ADMIN01,STAFF01", receivers(pd, "区域公告"));
			bean.releaseInfo(pd, new String[] { "9999" }, "无人区域", "x");
			assertEquals("ADMIN01", receivers(pd, "无人区域"));
			IData first = (IData) new BulletinNotifyMessage().getNotifys(pd).get(0);
			assertEquals("send", first.getString("cond_QUERY_MODE"));
		} finally {
			BeanTestSupport.close(pd);
		}
	}

	@Test
	public void messagePerStaffReadAndDelete() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			InfoBean bean = new InfoBean();
			bean.sendInfo(pd, new String[] { "ADMIN01", "STAFF01" }, "员工消息", "x");
			IDataset mine = new NotifyMessage().getNotifys(pd);
			// Two staff were sent the message, but the logged-in staff sees only its own instance.
			assertEquals(1, mine.size());
			IData inst = mine.getData(0);
			assertEquals("0", inst.getString("INST_STATUS"));
			bean.modifyInststanceStatus(pd, inst.getString("INST_ID"), InfoFactory.INFO_STATUS_READED);
			assertTrue(new NotifyMessage().getNotifys(pd).isEmpty());

			InfoDAO dao = new InfoDAO(pd, "sdcen1");
			String infoId = inst.getString("INFO_ID");
			bean.deleteInfo(pd, inst.getString("INST_ID"));
			IData key = new DataMap();
			key.put("INFO_ID", infoId);
			// Deleting one instance leaves the other and the info row; deleting the last one
			// removes TF_F_INFO too.
			assertEquals(1, dao.queryInstsByInfo(infoId).size());
			assertEquals("员工消息", dao.queryByPK("TF_F_INFO", key).getString("INFO_TOPIC"));
			bean.deleteInfo(pd, dao.queryInstsByInfo(infoId).getData(0).getString("INST_ID"));
			assertNull(dao.queryByPK("TF_F_INFO", key));
		} finally {
			BeanTestSupport.close(pd);
		}
	}

	@Test
	public void messageInstancesCarryTheSendMonth() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			new InfoBean().sendInfo(pd, new String[] { "STAFF01" }, "月份消息", "x");
			IDataset rows = new InfoDAO(pd, "sdcen1").queryList("SELECT i.SEND_MONTH FROM TF_F_INFO f, TF_F_INFO_INSTANCE i"
					+ " WHERE f.INFO_ID = i.INFO_ID AND f.INFO_TOPIC = ?", new Object[] { "月份消息" });
			assertEquals(1, rows.size());
			// SEND_MONTH is compared with the two-digit month of now, formatted with MM.
			assertEquals(new java.text.SimpleDateFormat("MM").format(new java.util.Date()), rows.getData(0).getString("SEND_MONTH"));
		} finally {
			BeanTestSupport.close(pd);
		}
	}

	@Test
	public void maxNumLimitsTheListToThatMany() throws Exception {
		PageData pd = BeanTestSupport.login();
		try {
			InfoBean bean = new InfoBean();
			// Seven messages to ADMIN01 with MAX_NUM 6 must give six rows; RECE_OBJ_TYPE 2 selects
			// staff receivers, as in receivers below.
			for (int i = 0; i < 7; i++) {
				bean.sendInfo(pd, new String[] { "ADMIN01" }, "消息" + i, "x");
			}
			IData param = new DataMap();
			param.put("INFO_TYPE", "1");
			param.put("RECE_OBJ_TYPE", "2");
			param.put("RECE_OBJ", "ADMIN01");
			param.put("MAX_NUM", "6");
			assertEquals(6, bean.queryInfos(pd, param, null).size());
		} finally {
			BeanTestSupport.close(pd);
		}
	}

	/** 主题为 topic 的公告的接收员工中的 ADMIN01 与 STAFF01, 按工号排序, 逗号分隔 */
	private static String receivers(PageData pd, String topic) throws Exception {
		// Only unread staff instances (type 2, status 0) of the topic count. They are filtered to
		// the two known staff so other staff of the area do not change the result.
		IDataset rows = new InfoDAO(pd, "sdcen1").queryList("SELECT i.RECE_OBJ FROM TF_F_INFO f, TF_F_INFO_INSTANCE i"
				+ " WHERE f.INFO_ID = i.INFO_ID AND f.INFO_TOPIC = ? AND i.RECE_OBJ_TYPE = '2' AND i.INST_STATUS = '0'"
				+ " AND i.RECE_OBJ IN ('ADMIN01', 'STAFF01')"
				+ " ORDER BY i.RECE_OBJ", new Object[] { topic });
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			// Puts a comma before every id except the first; no rows give an empty string.
			out.append(i == 0 ? "" : ",").append(rows.getData(i).getString("RECE_OBJ"));
		}
		return out.toString();
	}
}
