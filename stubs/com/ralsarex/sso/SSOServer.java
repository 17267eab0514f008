/*
 * Stand-in for the SSO / 4A identity provider that SSOTokenAuthUtil asks to check a token (setting
 * sso/validaddr): no such server can be had here, so this is a tiny HTTP server on 127.0.0.1 that
 * answers the token check from its input, in the SAML/SOAP reply SSOTokenAuthUtil parses.
 */
package com.ralsarex.sso;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.ralsarex.appframework.common.Common;

/**
 * 单点登录令牌校验服务的替身, 路径 /sso/valid, 只答 GET。
 * <p>
 * 规则: 令牌有效当且仅当它是本服务 issue 发出的; 有效时状态为 Success, samlp:NameID 中为该员工,
 * 否则状态为 RequestDenied、无 NameID。两种请求形式:
 * <ul>
 * <li>authDomainType 1: ?token=&lt;令牌&gt;&amp;appId=&lt;应用&gt;&amp;action=check_authentication,
 * NameID 的文本为 "员工编码,员工姓名"; 缺 action 时状态为 RequestUnsupported;</li>
 * <li>其他: ?Token=&lt;令牌&gt;&amp;AppID=&lt;应用&gt;, NameID 下为 &lt;cumail&gt;员工编码@127.0.0.1&lt;/cumail&gt;
 * 与 &lt;displayname&gt;员工姓名&lt;/displayname&gt;。</li>
 * </ul>
 * 两种都要求应用编码非空, 否则 RequestDenied。
 * <p>
 * 单独运行: java com.ralsarex.sso.SSOServer [端口 [员工编码 员工姓名]], 端口缺省取 common.xml 的 sso/validaddr,
 * 员工缺省为 ADMIN01 系统管理员; 启动后为该员工发一个令牌并打印。
 */
public class SSOServer implements HttpHandler
{
	public static final String ENV_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	public static final String SAML_URI = "urn:oasis:names:tc:SAML:2.0:assertion";

	public static final String SAML_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";

	private static final String STATUS = "urn:oasis:names:tc:SAML:2.0:status:";

	private final HttpServer server;

	/** 令牌 -> {员工编码, 员工姓名} */
	private final Map tokens = new HashMap();

	private final SecureRandom random = new SecureRandom();

	private SSOServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sso/valid", this);
	}

	/** 在 127.0.0.1:port 上启动; port 为 0 时取空闲端口 */
	public static SSOServer start(int port) throws IOException
	{
		SSOServer sso = new SSOServer(port);
		sso.server.start();
		return sso;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** 校验地址, 即设置 sso/validaddr 的取值 */
	public String getValidAddr()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sso/valid";
	}

	/** 为员工发一个令牌 */
	public synchronized String issue(String staffId, String staffName)
	{
		String token = "ST-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		tokens.put(token, new String[] { staffId, staffName });
		return token;
	}

	/** 身份提供方交给浏览器的 SOAP 报文(请求参数 token / soap), 其中 SAML:AssertionIDRef 为令牌 */
	public static String envelope(String token)
	{
		return "<ENV:Envelope xmlns:ENV=\"" + ENV_URI + "\"><ENV:Body>"
				+ "<SAML:AssertionIDRef xmlns:SAML=\"" + SAML_URI + "\">" + escape(token) + "</SAML:AssertionIDRef>"
				+ "</ENV:Body></ENV:Envelope>";
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map query = query(exchange.getRequestURI().getRawQuery());
		String reply;
		if (!"GET".equals(exchange.getRequestMethod()))
			reply = response("RequestUnsupported", null);
		else if (query.containsKey("token"))
		{
			if (!"check_authentication".equals(query.get("action")))
				reply = response("RequestUnsupported", null);
			else
			{
				String[] staff = staff((String) query.get("token"), (String) query.get("appId"));
				reply = staff == null ? response("RequestDenied", null)
						: response("Success", escape(staff[0]) + "," + escape(staff[1]));
			}
		}
		else if (query.containsKey("Token"))
		{
			String[] staff = staff((String) query.get("Token"), (String) query.get("AppID"));
			reply = staff == null ? response("RequestDenied", null)
					: response("Success", "<cumail>" + escape(staff[0]) + "@127.0.0.1</cumail><displayname>"
							+ escape(staff[1]) + "</displayname>");
		}
		else
			reply = response("RequestUnsupported", null);

		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** 本服务发出的令牌所属员工; 令牌未知或应用编码为空时为 null */
	private synchronized String[] staff(String token, String appId)
	{
		if (appId == null || "".equals(appId.trim()))
			return null;
		return (String[]) tokens.get(token);
	}

	/** SOAP 包着的 samlp:Response; nameId 为 NameID 的内容, null 时不带 NameID */
	private static String response(String status, String nameId)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<ENV:Envelope xmlns:ENV=\"" + ENV_URI + "\"><ENV:Body>"
				+ "<samlp:Response xmlns:samlp=\"" + SAML_PROTOCOL + "\">"
				+ "<samlp:Status><samlp:StatusCode Value=\"" + STATUS + status + "\"/></samlp:Status>"
				+ (nameId == null ? "" : "<samlp:NameID>" + nameId + "</samlp:NameID>")
				+ "</samlp:Response></ENV:Body></ENV:Envelope>";
	}

	private static Map query(String raw) throws IOException
	{
		Map query = new HashMap();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				query.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: new URL(Common.getInstance().getProperty("sso/validaddr")).getPort();
		SSOServer sso = start(port);
		System.out.println("SSO server stand-in listening on " + sso.getValidAddr());
		System.out.println("token: " + sso.issue(args.length > 2 ? args[1] : "ADMIN01", args.length > 2 ? args[2] : "系统管理员"));
		Thread.currentThread().join();
	}
}
