/*
 * Checks SSOTokenAuthUtil.getSSOValidResult against an SSOServer started on a free port for the
 * whole class. Before the tests, the sso/validaddr element in Common's loaded settings is pointed
 * at that server, and afterwards its old text is restored. Requests are proxies that answer only
 * getParameter. Each carries authDomainType and a token envelope under the parameter name for that
 * domain type.
 */
package com.ralsarex.component.util.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.config.XMLConfig;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.PageData;
import com.ralsarex.sso.SSOServer;

/**
 * Against the SSO stand-in on a free port: sso/validaddr (read at call time) is pointed at it for
 * these tests by changing Common's loaded copy of common.xml.
 */
public class SSOTokenAuthUtilTest
{
	private static SSOServer sso;

	private static String oldAddr;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the server pick a free port, and getValidAddr reports the address it listens
		// on.
		sso = SSOServer.start(0);
		// The old text is kept so stop can put it back.
		oldAddr = setting("sso/validaddr").getText();
		setting("sso/validaddr").setText(sso.getValidAddr());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// The address is restored before the server stops, so later users of the settings do not
		// point at a stopped server.
		setting("sso/validaddr").setText(oldAddr);
		sso.stop();
	}

	@Test
	public void validTokenGivesTheStaff() throws Exception
	{
		String token = sso.issue("ADMIN01", "管理员");
		// Domain type 1 takes the envelope from parameter token and type 2 from soap, and both
		// give the same staff id and name.
		IData hp = SSOTokenAuthUtil.getSSOValidResult(request("1", "token", SSOServer.envelope(token)));
		assertEquals("ADMIN01", hp.getString("LOGIN_STAFF_ID"));
		assertEquals("管理员", hp.getString("LOGIN_STAFF_NAME"));
		IData talkWeb = SSOTokenAuthUtil.getSSOValidResult(request("2", "soap", SSOServer.envelope(token)));
		assertEquals("ADMIN01", talkWeb.getString("LOGIN_STAFF_ID"));
		assertEquals("管理员", talkWeb.getString("LOGIN_STAFF_NAME"));
	}

	@Test
	public void unknownTokenIsDenied() throws Exception
	{
		// A token the server never issued is refused with the same message for both domain types.
		assertEquals("拒绝该SP的请求", denial(request("1", "token", SSOServer.envelope("ST-forged"))));
		assertEquals("拒绝该SP的请求", denial(request("2", "soap", SSOServer.envelope("ST-forged"))));
	}

	private static String denial(PageData pd) throws Exception
	{
		try
		{
			SSOTokenAuthUtil.getSSOValidResult(pd);
		}
		catch (RuntimeException e)
		{
			return e.getMessage();
		}
		// Reached only when no exception was thrown.
		fail();
		return null;
	}

	/** a request with parameters authDomainType and name=xml */
	private static PageData request(String authDomainType, String name, String xml) throws Exception
	{
		final Map params = new HashMap();
		params.put("authDomainType", authDomainType);
		params.put(name, xml);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				SSOTokenAuthUtilTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						// Every other request method returns null.
						return "getParameter".equals(method.getName()) ? params.get(args[0]) : null;
					}
				});
		return new PageData(request);
	}

	/** the element of Common's loaded common.xml at path a/b */
	private static Element setting(String path) throws Exception
	{
		// Calling getProperty first makes Common load its settings, so the configs map holds the
		// settings file before it is read.
		Common.getInstance().getProperty(path);
		Field configs = Common.class.getDeclaredField("configs");
		configs.setAccessible(true);
		// configs maps file names to loaded XMLConfig objects, and the settings file's entry is
		// the one changed.
		XMLConfig config = (XMLConfig) ((Map) configs.get(Common.getInstance())).get(Common.SETTINGS_FILE);
		String[] names = path.split("/");
		// The first path part is a child of the config root and each later part is a child of the
		// one before; a missing middle name gives null and then a NullPointerException.
		Element element = config.getChild(names[0]);
		for (int i = 1; i < names.length; i++)
			element = element.getChild(names[i]);
		return element;
	}
}
