/*
 * Opens the Proxy deep link first with a wrong password and then with the right one. The right one
 * yields a page of hidden inputs naming FileList and queryFiles; their names and values are
 * collected in order and posted back to reach the file page.
 */
package com.ralsarex.component.view;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 呼叫中心深链接 component.Proxy 以工号口令自动登录, openServ 转到 custserv/&lt;SERV_TYPE&gt; 配置的页面
 * (common.xml: file → component.adm.FileList/queryFiles); 口令不对时转到超时页
 */
public class ProxyTest {

	private static final String LINK = "/app?service=page/component.Proxy&listener=openServ&staffId=ADMIN01"
			+ "&SERIAL_NUMBER=13800000000&SERV_TYPE=file&password=";

	@Test
	public void deepLinkSignsInAndOpensTheConfiguredPage() throws Exception {
		// A fresh browser with a wrong password gets only the timeout page.
		assertTrue(new Browser().get(LINK + "bad").contains("id=\"timeout\""));

		Browser browser = new Browser();
		String forward = browser.get(LINK + "123456");
		assertTrue(forward, forward.contains("value=\"page/component.adm.FileList\"") && forward.contains("value=\"queryFiles\""));
		// 页面脚本提交的表单: 转去的页面与监听方法, 以及带过去的请求数据
		List fields = new ArrayList();
		// The lazy parts allow other attributes between name and value; each match adds its name
		// and then its value, giving the alternating list that post expects.
		Matcher m = Pattern.compile("<input[^>]*? name=\"([^\"]*)\"[^>]*? value=\"([^\"]*)\"").matcher(forward);
		while (m.find()) {
			fields.add(m.group(1));
			fields.add(m.group(2));
		}
		assertTrue(fields.toString(), fields.contains("SERIAL_NUMBER") && fields.contains("13800000000"));
		String page = browser.post("/app", (String[]) fields.toArray(new String[0]));
		assertTrue(page, page.contains("<h1>文件管理</h1>"));
	}
}
