/*
 * Static helpers that pick upload folders and stream local files to a servlet response, either as
 * a download attachment or inline. downFile and showFile set the headers first and then let copy
 * write the body, since headers cannot change once the body has started.
 */
package com.ralsarex.webframework.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

/**
 * 文件工具(静态)。
 */
public class FileMan {

	/** 文件类型在上传根目录(project/uploadpath)下的子目录, 如类型 "5" 为 "5" */
	public static String getUploadPath(String fileType) {
		// A null or empty type maps to folder "0".
		return fileType == null || "".equals(fileType) ? "0" : fileType;
	}

	/** 路径中的文件名(去掉 / 或 \ 之前的部分; 部分浏览器上传时带有客户端的完整路径) */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		// Taking the later of the two separators handles both Unix and Windows client paths, e.g.
		// "C:\docs\a.txt" gives "a.txt"; with no separator i is -1 and the whole path is returned.
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(i + 1);
	}

	/** 文件 path 是否在目录 folder 之内(按规范路径比较, 不含 folder 本身) */
	public static boolean isInFolder(String folder, String path) throws Exception {
		// The appended separator keeps a sibling such as /data/uploads2 from matching folder
		// /data/uploads; canonical paths resolve .. and links before the comparison.
		return new File(path).getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
	}

	/** 以附件方式下载时的输出流: 设好内容类型与文件名 */
	public static OutputStream getOutputStreamByDown(HttpServletResponse response, String fileName) throws Exception {
		response.setContentType("application/octet-stream");
		// The name is URL-encoded and + turned into %20, so spaces and non-ASCII characters
		// survive in the header.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20") + "\"");
		return response.getOutputStream();
	}

	/** 把本机文件 path 以附件 fileName 下载 */
	public static void downFile(HttpServletResponse response, String path, String fileName) throws Exception {
		copy(path, getOutputStreamByDown(response, fileName));
	}

	/** 把本机文件 path 在浏览器中打开 */
	public static void showFile(HttpServletResponse response, String path, String fileName) throws Exception {
		// The type is guessed from the file name's extension; unknown extensions fall back to a
		// generic binary type.
		String type = java.net.URLConnection.guessContentTypeFromName(fileName);
		response.setContentType(type == null ? "application/octet-stream" : type);
		response.setHeader("Content-Disposition", "inline; filename=\"" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20") + "\"");
		copy(path, response.getOutputStream());
	}

	static void copy(String path, OutputStream out) throws Exception {
		File file = new File(path);
		// Missing files and directories both fail before any byte is written.
		if (!file.isFile()) {
			throw new RuntimeException("文件 " + file.getName() + " 不存在!");
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB blocks until read reports end of file.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			// Only the input is closed; the response stream stays open for the servlet container.
			in.close();
		}
	}
}
