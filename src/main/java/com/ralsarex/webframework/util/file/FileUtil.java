/*
 * Instance wrapper over local disk storage. Uploads are written to a path after missing parent
 * directories are created. Downloads, inline display and images are handed to FileMan and
 * ImageMan.
 */
package com.ralsarex.webframework.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * 文件存取。文件存于本机磁盘; 给了 FTP 主机时同样存于本机的同一路径(本环境没有 FTP 服务)。
 */
public class FileUtil {

	private String ftp;

	public FileUtil() {
	}

	public FileUtil(String ftp) {
		this.ftp = ftp;
	}

	/** 把上传的文件存为 path, 目录不存在时建立 */
	public void uploadFile(FileItem item, String path) throws Exception {
		File file = new File(path);
		// A bare file name has no parent, so no directory is created.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		item.write(file);
	}

	/** 把输入流存为 path */
	public void uploadFile(InputStream in, String path) throws Exception {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (Exception e) {
			// The finally block below is not reached yet, so the input stream is closed here
			// before rethrowing.
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed, so the caller's input stream is consumed and closed by this
			// method.
			out.close();
			in.close();
		}
	}

	public void downloadFile(HttpServletResponse response, String path, String fileName) throws Exception {
		FileMan.downFile(response, path, fileName);
	}

	public void showFile(HttpServletResponse response, String path, String fileName) throws Exception {
		FileMan.showFile(response, path, fileName);
	}

	/** 显示存储的图片文件 path (fileName 定类型; 为空时按 path 定); 给出 width/height 时如 ImageMan 缩放后输出 */
	public void showImage(HttpServletResponse response, String path, String fileName, String width, String height)
			throws Exception {
		// showScaled returns true only when a width or height was given and the scaled PNG has
		// been written.
		if (ImageMan.showScaled(response, new File(path), path, width, height)) {
			return;
		}
		// Without a fileName the type is guessed from path.
		String type = java.net.URLConnection.guessContentTypeFromName(fileName == null ? path : fileName);
		response.setContentType(type == null ? "application/octet-stream" : type);
		FileMan.copy(path, response.getOutputStream());
	}
}
