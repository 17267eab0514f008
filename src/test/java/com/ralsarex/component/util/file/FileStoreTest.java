/*
 * Runs the web application through WebTestServer and talks to it with java.net.http, sending each
 * Browser's JSESSIONID cookie so requests share its session. The tests upload, list, download and
 * delete a file through attach and FileList. They check that path-based downloads serve files only
 * from their own folder, and they upload and view an image. The last test reads the verification
 * code ImageServlet keeps in the session, by reaching into the Jetty session handler, then signs
 * in with it. Each helper builds a new HttpClient, and request takes the base address from
 * WebTestServer.start.
 */
package com.ralsarex.component.util.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.WebTestServer;
import com.ralsarex.webframework.tapestry.WebTestServer.Browser;

/**
 * 文件服务 attach(上传、下载、删除)与文件管理页 component.adm.FileList; 图像服务 image(编辑器上传图片、查看,
 * 登录页的附加码图片: 图片中的码存入会话, 登录时核对)
 */
public class FileStoreTest {

	@Test
	public void uploadListDownloadAndDeleteAFile() throws Exception {
		Browser browser = new Browser();
		// An upload without a signed-in session is refused with the sign-in message.
		assertTrue(send(browser, "/attach?action=upload&uploadtype=component", "FILE_PATH", "notes.txt", "hello".getBytes())
				.contains("请登录后再进行下载"));
		browser.login("ADMIN01", "123456");
		String reply = send(browser, "/attach?action=upload&uploadtype=component", "FILE_PATH", "notes.txt", "hello".getBytes());
		// The upload reply is a script, and the new file id is read from its retobj.fileId
		// assignment.
		Matcher id = Pattern.compile("retobj.fileId = \"(\\d+)\";").matcher(reply);
		assertTrue(reply, id.find() && reply.contains("pWin.Wade.uploadattach.setFileInfo(retobj)"));

		String list = browser.get("/app?service=page/component.adm.FileList&listener=queryFiles");
		// The list shows each file as a download link with its id and original name.
		assertTrue(list, list.contains("<a href=\"attach?file_id=" + id.group(1) + "\">notes.txt</a>"));
		assertEquals("hello", new String(download(browser, "/attach?file_id=" + id.group(1))));
		// The stored copy sits in folder 1 under the configured upload path, named by its id.
		File stored = new File(Common.getInstance().getProperty("project/uploadpath") + "/1/" + id.group(1));
		assertTrue(stored.isFile());

		// Deleting through FileList removes both the list entry and the file on disk.
		list = browser.post("/app", "service", "page/component.adm.FileList", "listener", "deleteFiles", "QUERY_TYPE", "0",
				"files", id.group(1));
		assertFalse(list.contains("attach?file_id=" + id.group(1) + "\""));
		assertFalse(stored.exists());
	}

	@Test
	public void validateFalseStillNeedsSignIn() throws Exception {
		// validate=false does not lift the sign-in requirement.
		assertTrue(send(new Browser(), "/attach?action=upload&uploadtype=component&validate=false", "FILE_PATH", "notes.txt",
				"hello".getBytes()).contains("请登录后再进行下载"));
	}

	@Test
	public void filesByPathAreReadOnlyFromTheirFolder() throws Exception {
		File export = new File(Common.getInstance().getProperty("project/exporttempdir"), "path-test.txt");
		// The export folder may not exist yet, so it is created before writing.
		export.getParentFile().mkdirs();
		java.nio.file.Files.write(export.toPath(), "export".getBytes());
		// pom.xml lies outside both folders, and its text contains <project, so finding that text
		// would mean the file was served.
		String outside = new File("pom.xml").getAbsolutePath();
		Browser browser = new Browser();
		// Before sign-in, the image view does not serve a file by an outside path.
		assertFalse(new String(download(browser, "/image?action=view&file_source=domain&file_path=" + outside)).contains("<project"));
		browser.login("ADMIN01", "123456");
		assertEquals("export", new String(download(browser, "/attach?action=download&file_source=temp&file_path=" + export.getAbsolutePath())));
		// After sign-in, the temp download serves a file inside the export folder but not one
		// outside it.
		assertFalse(new String(download(browser, "/attach?action=download&file_source=temp&file_path=" + outside)).contains("<project"));
	}

	@Test
	public void uploadAndViewAnImageAndSignInWithTheCaptcha() throws Exception {
		Browser browser = new Browser();
		browser.login("ADMIN01", "123456");
		byte[] png = download(browser, "/image?action=view&mode=validate&width=60&height=20");
		// A PNG file begins with one byte followed by the letters PNG, so bytes 1 to 3 identify
		// the image.
		assertEquals("PNG", new String(png, 1, 3));
		String reply = send(browser, "/image?action=upload", "IMAGE_PATH", "code.png", png);
		// The reply passes an img tag whose src is the image service with the new file_id, and
		// downloading that src must return the same bytes.
		Matcher src = Pattern.compile("pWin.Wade.uploadimage.setImageInfo\\(\"<img src='(image\\?file_id=[^']+)'").matcher(reply);
		assertTrue(reply, src.find());
		assertArrayEquals(png, download(browser, "/" + src.group(1)));

		Browser guest = new Browser();
		// The guest first loads the root page to get a session, so the code image stores its code
		// in that session.
		guest.get("/");
		download(guest, "/image?action=view&mode=validate&width=60&height=20");
		// A wrong code and an empty code are both refused, while the stored code in lower case is
		// accepted.
		assertTrue(signIn(guest, "0000").contains("附加码不正确"));
		assertTrue(signIn(guest, "").contains("附加码不正确"));
		assertTrue(signIn(guest, verifyCode(guest).toLowerCase()).contains("员工 ADMIN01"));
	}

	private static String signIn(Browser browser, String code) throws Exception {
		return browser.post("/app", "service", "page/component.Login", "listener", "login", "STAFF_ID", "ADMIN01",
				"PASSWORD", "123456", "VERIFY_CODE", code);
	}

	/** 会话中 ImageServlet 存的附加码 */
	private static String verifyCode(Browser browser) throws Exception {
		// WebTestServer keeps its Jetty server in a private static field, so it is read by
		// reflection with a null target.
		Field server = WebTestServer.class.getDeclaredField("server");
		server.setAccessible(true);
		SessionHandler sessions = ((WebAppContext) ((Server) server.get(null)).getHandler()).getSessionHandler();
		// The cookie value can carry a node suffix, and getId reduces it to the plain session id
		// the handler looks up.
		String id = sessions.getSessionIdManager().getId(browser.cookie("JSESSIONID"));
		return (String) sessions.getSession(id).getAttribute("VERIFY_CODE");
	}

	private static byte[] download(Browser browser, String path) throws Exception {
		return client().send(request(browser, path).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/** 以浏览器的会话上传一个文件(multipart/form-data) */
	private static String send(Browser browser, String path, String field, String name, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body is one part with boundary b0, and the filename makes the server treat it as an
		// upload; multipart requires the CRLF line ends.
		body.write(("--b0\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write("\r\n--b0--\r\n".getBytes("UTF-8"));
		// The reply is decoded as UTF-8 because the checks look for Chinese text.
		return client().send(request(browser, path).header("Content-Type", "multipart/form-data; boundary=b0")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString(java.nio.charset.Charset.forName("UTF-8"))).body();
	}

	private static HttpRequest.Builder request(Browser browser, String path) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(WebTestServer.start() + path));
		String session = browser.cookie("JSESSIONID");
		// A browser that has no session yet sends no Cookie header.
		return session == null ? request : request.header("Cookie", "JSESSIONID=" + session);
	}

	private static HttpClient client() {
		return HttpClient.newHttpClient();
	}
}
