/*
 * Visits the login page so that the area list fills cache COM_AREA_TREE. It then checks that the
 * local pages list the cache and its HNAN key, and that the cache-server page shows two servers
 * and the cache with a nonzero count. Clearing the cache there, or through CacheList, removes HNAN
 * locally.
 */
package com.ralsarex.component.view.adm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 登录页的地市列表经 OrgBean 存入缓存 COM_AREA_TREE; 本地缓存页列出它与它的键, 缓存服务器页经 HTTP 通道
 * (替身交给本程序的 CacheBean.cacheManage)列出并清空 common.xml cacheadm/component 所列服务器上的缓存
 */
public class CacheAdmTest {

	private static final String REMOTE_ROW = "<td>COM_AREA_TREE</td>\n<td>已激活</td>\n<td>";

	@Test
	public void listsAndClearsCachesHereAndOnTheCacheServer() throws Exception {
		Browser browser = new Browser();
		// The login page fills COM_AREA_TREE before it is inspected.
		browser.get("/");
		browser.login("ADMIN01", "123456");
		assertTrue(browser.get("/app?service=page/component.adm.CacheMonitor&listener=queryCaches").contains(">COM_AREA_TREE</a>"));
		assertTrue(keys(browser).contains("<td>HNAN</td>"));

		assertTrue(browser.get("/app?service=page/component.adm.CacheManager&listener=queryServers&SUBSYSCODE=component")
				.contains("\"SERVER_COUNT\":\"2\""));
		String remote = browser.post("/app", "service", "page/component.adm.CacheManager", "listener", "queryCachesByServer",
				"SUBSYSCODE", "component", "SERVER_ADDR", "1");
		// [1-9] after the row prefix requires a nonzero element count.
		assertTrue(remote, Pattern.compile(Pattern.quote(REMOTE_ROW) + "[1-9]").matcher(remote).find());
		remote = browser.post("/app", "service", "page/component.adm.CacheManager", "listener", "cleanupCaches",
				"SUBSYSCODE", "component", "SERVER_ADDR", "1", "caches", "COM_AREA_TREE");
		assertTrue(remote, remote.contains(REMOTE_ROW + "0</td>"));
		// The remote clear is handled by this application's CacheBean, so the local key is gone
		// too.
		assertFalse(keys(browser).contains("<td>HNAN</td>"));

		// Reloading the login page refills the cache, so the CacheList clear below has a key to
		// remove.
		browser.get("/");
		assertTrue(browser.post("/app", "service", "page/component.adm.CacheList", "listener", "cleanupElements",
				"CACHE_NAME", "COM_AREA_TREE", "caches", "HNAN").contains("成功清空缓存数据"));
		assertFalse(keys(browser).contains("<td>HNAN</td>"));
	}

	private static String keys(Browser browser) throws Exception {
		return browser.get("/app?service=page/component.adm.CacheList&listener=queryElements&CACHE_NAME=COM_AREA_TREE");
	}
}
