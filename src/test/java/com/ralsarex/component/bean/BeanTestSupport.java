/*
 * Builds PageData objects for bean tests without a servlet container, with the request and session
 * as dynamic proxies. The database directory is created once per JVM and removed by a shutdown
 * hook; each call to pageData reuses it but makes a fresh session. login signs ADMIN01 in through
 * SecurityBean, and close rolls back, closes and forgets each connection, so a test leaves no
 * changes behind.
 */
package com.ralsarex.component.bean;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.SecurityBean;

/**
 * Bean 测试的页面数据: 数据库为 Oracle 替身在临时目录中新建的库(schema.sql + seed.sql),
 * 请求为来自 127.0.0.1 的无参数 GET(会话只存取属性)。
 */
public class BeanTestSupport {

	private static File dir;

	/**
	 * Synchronized so that concurrent first calls create only one directory and one shutdown hook.
	 */
	public static synchronized PageData pageData() throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("component-db").toFile();
			final File created = dir;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					// The hook deletes each file directly inside the directory, then the directory
					// itself.
					File[] files = created.listFiles();
					for (int i = 0; files != null && i < files.length; i++) {
						files[i].delete();
					}
					created.delete();
				}
			});
		}
		// Set on every call, not only the first, so the property points at this directory again
		// even if a test changed it in between.
		System.setProperty("oracle.stub.dir", dir.getPath());
		final HttpSession session = session();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				BeanTestSupport.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getRemoteAddr".equals(method.getName())) {
							return "127.0.0.1";
						}
						if ("getSession".equals(method.getName())) {
							return session;
						}
						if ("getParameterNames".equals(method.getName())) {
							return Collections.emptyEnumeration();
						}
						// Any other request method returns null, for example getParameter.
						return "getMethod".equals(method.getName()) ? "GET" : null;
					}
				});
		PageData pd = new PageData(request);
		pd.setContext(new AppContext());
		return pd;
	}

	/** 会话: 只有属性的读、写、删 */
	private static HttpSession session() {
		// The attributes belong to this one session object, so each pageData call starts with an
		// empty session.
		final Map attributes = new HashMap();
		return (HttpSession) Proxy.newProxyInstance(BeanTestSupport.class.getClassLoader(),
				new Class[] { HttpSession.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getAttribute".equals(method.getName())) {
							return attributes.get(args[0]);
						}
						if ("setAttribute".equals(method.getName())) {
							attributes.put(args[0], args[1]);
						} else if ("removeAttribute".equals(method.getName())) {
							attributes.remove(args[0]);
						}
						return null;
					}
				});
	}

	/** 种子数据中的员工 ADMIN01 / 123456 登录后的页面数据 */
	public static PageData login() throws Exception {
		PageData pd = pageData();
		IData data = new DataMap();
		data.put("STAFF_ID", "ADMIN01");
		data.put("PASSWORD", "123456");
		new SecurityBean().login(pd, data);
		return pd;
	}

	/** 回滚并关闭连接 */
	public static void close(PageData pd) throws Exception {
		// Rolling back before closing discards whatever the test wrote, and clearing the map stops
		// PageData from handing out the closed connections.
		pd.rollbackConnections();
		for (Iterator it = pd.getDBConns().values().iterator(); it.hasNext();) {
			((Connection) it.next()).close();
		}
		pd.getDBConns().clear();
	}
}
