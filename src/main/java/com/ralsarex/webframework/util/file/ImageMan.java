/*
 * Writes images straight to a servlet response: random four-character captcha PNGs, and image
 * files below the web application root, either as stored or rescaled to PNG. showImage resolves
 * and checks the file, then tries showScaled, and copies the raw bytes only when no size was
 * requested. FileUtil also calls showScaled for files it stores. The web root is found once from
 * the class's code location and kept in a static field.
 */
package com.ralsarex.webframework.util.file;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

/**
 * 图像输出: 验证码图片, Web 应用目录下的图片文件。
 */
public class ImageMan {

	/** 验证码字符(去掉易混的 0/O、1/I/L) */
	private static final String CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
	private static final int CODE_LENGTH = 4;

	/**
	 * Maps lower-case extensions to content types; any other extension is not treated as an image.
	 */
	private static final String[][] IMAGE_TYPES = { { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
			{ "png", "image/png" }, { "gif", "image/gif" }, { "bmp", "image/bmp" } };

	/**
	 * One shared generator for characters, positions and colours; java.util.Random is thread-safe.
	 */
	private static final Random random = new Random();

	/**
	 * Set lazily by getWebRoot and never reset, so it is worked out once per class loader.
	 */
	private static File webRoot;

	/**
	 * 向响应输出 width x height 的 PNG 验证码图片, 返回其中的验证码。
	 */
	public static String showValidateImage(HttpServletResponse response, int width, int height) throws Exception {
		StringBuffer code = new StringBuffer();
		// Each character is drawn independently from CODE_CHARS, so characters may repeat.
		for (int i = 0; i < CODE_LENGTH; i++) {
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		}

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(240, 240, 240));
		g.fillRect(0, 0, width, height);
		// 干扰线
		for (int i = 0; i < 8; i++) {
			g.setColor(randomColor(160, 220));
			g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
		}
		// The font size is three quarters of the height, and the same value serves as the text
		// baseline, so the glyphs fill most of the image.
		g.setFont(new Font("SansSerif", Font.BOLD, height * 3 / 4));
		// The width is split into CODE_LENGTH + 1 steps; e.g. width 100 gives step 20 and x
		// positions 10, 30, 50 and 70, plus up to 2 pixels of jitter.
		int step = width / (CODE_LENGTH + 1);
		for (int i = 0; i < CODE_LENGTH; i++) {
			g.setColor(randomColor(20, 120));
			g.drawString(String.valueOf(code.charAt(i)), step / 2 + i * step + random.nextInt(3),
					height * 3 / 4 + random.nextInt(3) - 1);
		}
		g.dispose();

		// No-cache headers make the browser fetch a new code on every request instead of reusing
		// an old image.
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setContentType("image/png");
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "png", out);
		out.flush();
		// The caller must keep the returned code to check the user's answer; it is not stored
		// here.
		return code.toString();
	}

	/**
	 * 向响应输出 Web 应用目录下的图片 path; name 为显示的文件名(null 时取 path 的文件名)。
	 * 给出 width/height 时缩放后以 PNG 输出(只给一个时按比例), 否则原样输出。
	 */
	public static void showImage(HttpServletResponse response, String path, String name, String width, String height)
			throws Exception {
		File root = getWebRoot().getCanonicalFile();
		// Canonical paths resolve .. segments, so a path that climbs out of the root fails the
		// isInFolder check below.
		File file = new File(root, path).getCanonicalFile();
		if (!FileMan.isInFolder(root.getPath(), file.getPath()) || !file.isFile()) {
			throw new RuntimeException("图像文件不存在: " + path);
		}
		// The type comes from the display name when one is given, so that name must also end in an
		// image extension.
		String contentType = getContentType(name == null ? file.getName() : name);
		if (contentType == null) {
			throw new RuntimeException("不是图像文件: " + path);
		}

		if (!showScaled(response, file, path, width, height)) {
			response.setContentType(contentType);
			// The length header matches the raw file, which is only right in this unscaled branch.
			response.setContentLength((int) file.length());
			OutputStream out = response.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			out.flush();
		}
	}

	/** 给出 width/height 时把图片文件 file 缩放后以 PNG 输出(只给一个时按比例)并返回 true, 否则返回 false */
	static boolean showScaled(HttpServletResponse response, File file, String path, String width, String height)
			throws Exception {
		// Blank strings count as absent, so blank values for both dimensions keep the original
		// bytes.
		if (isEmpty(width) && isEmpty(height)) {
			return false;
		}
		// ImageIO.read returns null for formats it has no reader for, and that is reported as
		// unreadable.
		BufferedImage source = ImageIO.read(file);
		if (source == null) {
			throw new RuntimeException("无法读取图像: " + path);
		}
		// Non-numeric sizes throw NumberFormatException; zero or negative sizes are treated as not
		// given.
		int w = isEmpty(width) ? 0 : Integer.parseInt(width.trim());
		int h = isEmpty(height) ? 0 : Integer.parseInt(height.trim());
		if (w <= 0) {
			// A missing width follows the aspect ratio: a 400 x 200 source with height 100 gives
			// 400 * 100 / 200 = 200, and never less than 1 pixel.
			w = Math.max(1, source.getWidth() * h / source.getHeight());
		}
		if (h <= 0) {
			h = Math.max(1, source.getHeight() * w / source.getWidth());
		}
		// ARGB keeps transparency from PNG or GIF sources; the output is PNG whatever the source
		// format.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		response.setContentType("image/png");
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "png", out);
		out.flush();
		return true;
	}

	private static Color randomColor(int from, int to) {
		// Each channel falls between from and to - 1, since nextInt(to - from) excludes its bound.
		return new Color(from + random.nextInt(to - from), from + random.nextInt(to - from), from + random.nextInt(to - from));
	}

	private static boolean isEmpty(String value) {
		return value == null || "".equals(value.trim());
	}

	private static String getContentType(String name) {
		// With no dot lastIndexOf gives -1, so the whole name is compared as the extension;
		// "Photo.JPG" gives "jpg".
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		for (int i = 0; i < IMAGE_TYPES.length; i++) {
			if (IMAGE_TYPES[i][0].equals(ext)) {
				return IMAGE_TYPES[i][1];
			}
		}
		return null;
	}

	/**
	 * Web 应用根目录: 本类所在 WEB-INF 的上级目录; 不在 WEB-INF 下(如 jetty:run 用 target/classes)时
	 * 为工作目录下的 src/main/webapp, 再无则为工作目录。
	 */
	private static synchronized File getWebRoot() throws Exception {
		// The method is synchronized, so concurrent first calls set webRoot only once.
		if (webRoot == null) {
			// The code source is the classes directory or a jar; walking up to the nearest WEB-INF
			// finds the unpacked web application.
			URL location = ImageMan.class.getProtectionDomain().getCodeSource().getLocation();
			// Locations that are not file URLs skip the walk and use the fallbacks below.
			File dir = "file".equals(location.getProtocol()) ? new File(location.toURI()) : null;
			while (dir != null && !"WEB-INF".equals(dir.getName())) {
				dir = dir.getParentFile();
			}
			if (dir != null) {
				webRoot = dir.getParentFile();
			} else if (new File("src/main/webapp").isDirectory()) {
				webRoot = new File("src/main/webapp");
			} else {
				webRoot = new File(".");
			}
		}
		return webRoot;
	}
}
