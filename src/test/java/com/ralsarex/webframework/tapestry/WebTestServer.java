/*
 * Starts one Jetty web app per JVM on demand: every Browser request calls start, which is
 * synchronized and does the setup only on its first run. That run creates a temporary database
 * directory that a shutdown hook removes, and seeds the database. It also clears AppPage.authpage,
 * starts the server on a free local port and remembers the base URL that later calls return.
 * Browser sends requests with its own cookie jar and passes each body through text. setProperty
 * edits the settings Common has already loaded.
 */
package com.ralsarex.webframework.tapestry;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.config.XMLConfig;
import com.ralsarex.component.AppPage;

/**
 * 测试用的 Web 应用: Jetty 在 127.0.0.1 的空闲端口上运行 src/main/webapp(叠加测试页 src/test/webapp),
 * 数据库为 Oracle 替身在临时目录中新建的库, 另加员工 GUEST01 / 123456(无任何权限)和只授予 ADMIN01 的
 * 页面权限 TEST_MENU(component.menu.LoadMenu)。
 */
public class WebTestServer {

	/**
	 * Shared by all tests; server stays null until the first start.
	 */
	private static File dir;
	private static Server server;
	private static String base;

	public static synchronized String start() throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("component-web").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					// Only entries directly in the directory are deleted before the directory
					// itself; listFiles can return null, which the loop guards against.
					File[] files = dir.listFiles();
					for (int i = 0; files != null && i < files.length; i++) {
						files[i].delete();
					}
					dir.delete();
				}
			});
		}
		// Set on every call, and before seed, so the driver opens its database in this directory.
		System.setProperty("oracle.stub.dir", dir.getPath());
		if (server == null) {
			// Seeding runs only once, because server is non-null after the first start.
			seed();
			Field authpage = AppPage.class.getDeclaredField("authpage");
			authpage.setAccessible(true);
			authpage.set(null, null);
			// Port 0 lets the OS choose a free port, which is read back from the connector below.
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext webapp = new WebAppContext();
			webapp.setContextPath("/");
			// The relative paths resolve against the working directory, so tests must run from the
			// project root; a path present in both folders is served from src/main/webapp.
			webapp.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
			// With parent-first loading the web app shares the test's classes, so the reflective
			// change to AppPage and setProperty reach the running pages.
			webapp.setParentLoaderPriority(true);
			server.setHandler(webapp);
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return base;
	}

	private static void seed() throws Exception {
		Class.forName("oracle.jdbc.OracleDriver");
		Connection conn = DriverManager.getConnection(Common.getInstance().getProperty("database/sdcen1/url"), "", "");
		try {
			Statement st = conn.createStatement();
			// INSERT ... SELECT copies ADMIN01's row, so GUEST01 exists only if ADMIN01 is already
			// in the database.
			st.executeUpdate("INSERT INTO TD_M_STAFF (STAFF_ID, STAFF_NAME, DEPART_ID, CITY_CODE, EPARCHY_CODE, SERIAL_NUMBER, SEX,"
					+ " DIMISSION_TAG, LOGIN_FLAG, OPERATOR_KIND_CODE, RSRV_TAG1, CUST_MANAGER_FLAG, START_DATE, END_DATE,"
					+ " UPDATE_STAFF_ID, UPDATE_DEPART_ID, UPDATE_TIME) SELECT 'GUEST01', 'GUEST', DEPART_ID, CITY_CODE,"
					+ " EPARCHY_CODE, SERIAL_NUMBER, SEX, DIMISSION_TAG, LOGIN_FLAG, OPERATOR_KIND_CODE, RSRV_TAG1,"
					+ " CUST_MANAGER_FLAG, START_DATE, END_DATE, UPDATE_STAFF_ID, UPDATE_DEPART_ID, UPDATE_TIME"
					+ " FROM TD_M_STAFF WHERE STAFF_ID = 'ADMIN01'");
			// GUEST01 gets ADMIN01's stored password, which is why the tests use 123456 for it.
			st.executeUpdate("INSERT INTO TF_M_STAFFPASSWD (STAFF_ID, STAFF_PASSWD, UPDATE_TIME)"
					+ " SELECT 'GUEST01', STAFF_PASSWD, UPDATE_TIME FROM TF_M_STAFFPASSWD WHERE STAFF_ID = 'ADMIN01'");
			st.executeUpdate("INSERT INTO TD_S_MODFILE (MOD_CODE, MOD_NAME, MOD_TYPE, REMARK, UPDATE_STAFF_ID, UPDATE_TIME)"
					+ " VALUES ('TEST_MENU', '?service=page/component.menu.LoadMenu', '2', 'test', 'ADMIN01', SYSDATE)");
			st.executeUpdate("INSERT INTO TD_M_FUNCRIGHT (RIGHT_CODE, RIGHT_NAME, RIGHT_ATTR, MOD_CODE, CLASS_CODE, UPDATE_STAFF_ID,"
					+ " UPDATE_TIME) VALUES ('TEST_MENU', 'test', '0', 'TEST_MENU', 'COMP', 'ADMIN01', SYSDATE)");
			// TEST_MENU is granted to ADMIN01 alone.
			st.executeUpdate("INSERT INTO TF_M_STAFFFUNCRIGHT (STAFF_ID, RIGHT_CODE, RIGHT_ATTR, RIGHT_TAG, ACCREDIT_TIME,"
					+ " ACCREDIT_STAFF_ID) VALUES ('ADMIN01', 'TEST_MENU', '0', '1', SYSDATE, 'ADMIN01')");
			conn.commit();
		} finally {
			conn.close();
		}
	}

	/** 改写已读入的 common.xml 中的一项设置, 返回原值 */
	public static String setProperty(String parent, String name, String value) throws Exception {
		Field configs = Common.class.getDeclaredField("configs");
		configs.setAccessible(true);
		Common.getInstance().getProperty(parent + "/" + name);
		XMLConfig config = (XMLConfig) ((Map) configs.get(Common.getInstance())).get(Common.SETTINGS_FILE);
		org.jdom.Element element = config.getChild(parent).getChild(name);
		String old = element.getText();
		element.setText(value);
		// The change lives in memory only; callers can restore the setting with the returned old
		// text.
		return old;
	}

	/** 带会话 cookie 的浏览器; 页面文本中的数字字符引用已还原 */
	public static class Browser {

		/**
		 * Each Browser has its own CookieManager, so sessions are never shared between Browser
		 * objects; redirects are followed except from https to http.
		 */
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager())
				.followRedirects(HttpClient.Redirect.NORMAL).build();

		public String get(String path, String... headers) throws Exception {
			// Because start is called here, the first request of any test launches the server.
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(start() + path));
			if (headers.length > 0) {
				// Headers are given as name, value pairs; an odd count makes HttpRequest.Builder
				// throw IllegalArgumentException.
				request.headers(headers);
			}
			return text(client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
		}

		/** fields: 名, 值, 名, 值 ... */
		public String post(String path, String... fields) throws Exception {
			StringBuilder form = new StringBuilder();
			// Stops at the last full pair, so a trailing name without a value is dropped:
			// ("a","1","b") gives a=1.
			for (int i = 0; i + 1 < fields.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			HttpRequest request = HttpRequest.newBuilder(URI.create(start() + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
			// The status code isn't checked, so error pages come back as text like any other page.
			return text(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
		}

		/** 以监听方法 component.Login/login 登录 */
		public String login(String staffId, String password) throws Exception {
			// Unlike SysAdminTest.signIn, this posts to component.Login with the field PASSWORD.
			return post("/app", "service", "page/component.Login", "listener", "login", "STAFF_ID", staffId,
					"PASSWORD", password);
		}

		/**
		 * Returns the first cookie with this name whatever its domain or path, or null when there
		 * is none.
		 */
		public String cookie(String name) {
			for (java.net.HttpCookie cookie : ((java.net.CookieManager) client.cookieHandler().get()).getCookieStore()
					.getCookies()) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
			return null;
		}
	}

	/**
	 * Only decimal references are turned back: &#65; becomes "A", while hex forms and named
	 * entities such as &amp; stay as they are. Each number is cast to a single char.
	 */
	private static String text(String html) {
		Matcher m = Pattern.compile("&#(\\d+);").matcher(html);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
			m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		}
		m.appendTail(out);
		return out.toString();
	}
}
