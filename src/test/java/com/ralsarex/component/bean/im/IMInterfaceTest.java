/*
 * Tests IMInterface, which serves bulletins and messages per staff and pushes messages to an IM
 * server, here an IMServer started on a free port. The test creates a bulletin for two areas
 * through IMInfoBean and starts the server. It points the loaded config's im/server/port at that
 * server with setConfig, pushes one message and waits for it. It then lists ADMIN01's infos and
 * marks the bulletin read. The @After hook stops the server and restores the old port, because
 * setConfig edits the config held by Common.getInstance().
 */
package com.ralsarex.component.bean.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.config.XMLConfig;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.BeanTestSupport;
import com.ralsarex.im.IMServer;

/** IM 服务器调用的接口(IMInterface): 按员工取公告与消息, 推送消息到 IM 服务器(替身) */
public class IMInterfaceTest {

	private PageData pd;

	private IMServer im;

	/**
	 * Port value found in the config before the test replaced it, written back in close.
	 */
	private String port;

	@After
	public void close() throws Exception {
		// Restores only when the server was started, since port is set right after the start.
		if (im != null) {
			im.stop();
			setConfig("im/server/port", port);
		}
		BeanTestSupport.close(pd);
	}

	@Test
	public void infosByStaffAndPush() throws Exception {
		pd = BeanTestSupport.login();
		IMInfoBean bean = new IMInfoBean();
		IData bulletin = new DataMap();
		bulletin.put("INFO_CLASS", "100");
		bulletin.put("INFO_TYPE", "101");
		bulletin.put("INFO_TOPIC", "bulletin");
		bulletin.put("START_TIME", Common.getInstance().getSysDate());
		bulletin.put("END_TIME", Common.getInstance().getSysDate());
		bulletin.put("EPARCHY_CODES", "0731,0732");
		String bulletinId = bean.createInfo(pd, bulletin).getString("ITEM_ID");

		IMInterface itf = new IMInterface();
		// Key B holds the bulletin's areas, expected as 0732,0731, the reverse of the order
		// EPARCHY_CODES gave.
		assertEquals("0732,0731", itf.queryAllInfos(pd, new DataMap()).getString("B"));

		// Port 0 lets the server pick one; the config is changed before pushNews so the push
		// reaches this server.
		im = IMServer.start(0);
		port = setConfig("im/server/port", String.valueOf(im.getPort()));
		IData news = new DataMap();
		news.put("INFO_TOPIC", "news");
		news.put("RECE_STAFF", "ADMIN01");
		itf.pushNews(pd, news);
		// Waits up to 5000 ms for one message, whose text is checked for the topic and a STAFFS
		// field naming the receiver.
		List received = im.waitFor(1, 5000);
		assertEquals(1, received.size());
		IMServer.Message message = (IMServer.Message) received.get(0);
		assertEquals(IMFactory.IMSERVER_PUSHCODE, message.code);
		assertTrue(message.text, message.text.contains("\"INFO_TOPIC\":\"news\"") && message.text.contains("\"STAFFS\":\"ADMIN01\""));

		IData staff = new DataMap();
		staff.put("STAFF_ID", "ADMIN01");
		IDataset infos = itf.queryAllInfoByStaff(pd, staff);
		// ADMIN01 now sees two infos, the bulletin first and the pushed news second.
		assertEquals(2, infos.size());
		assertEquals(bulletinId, infos.getData(0).getString("INFO_ID"));
		assertEquals("news", infos.getData(1).getString("INFO_TOPIC"));
		assertEquals("ADMIN01", itf.queryAllInfos(pd, new DataMap()).getString("N"));

		// 读过(接收记录)的公告不再列给该员工
		IData read = new DataMap();
		read.put("INFO_CLASS", "100");
		read.put("ITEM_ID", bulletinId);
		read.put("UPDATE_INSTANCE", "FALSE");
		bean.updateInfo(pd, read);
		staff = new DataMap();
		staff.put("STAFF_ID", "ADMIN01");
		assertEquals(0, itf.queryBulletinByStaff(pd, staff).size());

		// matchRule takes five fields with ** as a wildcard, a time and 1800. The all-wildcard
		// rule matches, while 13:30 is 48 minutes from 12:41:46 and is expected not to match.
		assertTrue(IMFactory.matchRule("** ** ** ** **", "2010-09-09 12:41:46", 1800));
		assertFalse(IMFactory.matchRule("30 13 ** ** **", "2010-09-09 12:41:46", 1800));
	}

	/** 改写已读入的 wadeconfig.xml 中的一项设置, 返回原值 */
	private static String setConfig(String path, String value) throws Exception {
		// Reads the path first so Common has loaded the config file before its private configs map
		// is taken by reflection.
		Common.getInstance().getConfig(path);
		Field configs = Common.class.getDeclaredField("configs");
		configs.setAccessible(true);
		XMLConfig config = (XMLConfig) ((Map) configs.get(Common.getInstance())).get(Common.CONFIG_FILE);
		String[] names = path.split("/");
		Element element = config.getChild(names[0]);
		// Descends one element per path segment; a segment that is not there gives null and fails
		// on the next step.
		for (int i = 1; i < names.length; i++) {
			element = element.getChild(names[i]);
		}
		String old = element.getText();
		element.setText(value);
		return old;
	}
}
