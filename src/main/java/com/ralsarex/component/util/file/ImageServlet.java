/*
 * Serves image uploads and image views, chosen by the action parameter that defaults to view. An
 * upload stores the file through UtilBean.createFile and sends the parent window an img tag that
 * points back to this servlet by file_id. A view either draws a verification image and keeps its
 * code in the session, or streams an image found by record id or by path. As in FileServlet, work
 * sits between servletInit and servletDetached, and any exception is handed to setErrorInfo.
 */
package com.ralsarex.component.util.file;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppServlet;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.UtilBean;
import com.ralsarex.webframework.util.file.FileMan;
import com.ralsarex.webframework.util.file.FileUtil;
import com.ralsarex.webframework.util.file.ImageMan;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * 组件公共图像文件信息存取服务
 * 			1)上传图像
 * 			2)查看图像；动态验证码或图像文件
 */
public class ImageServlet extends AppServlet
{	
	//文件操作方式
	public static final String IMAGE_ACTION_UPLOAD     = "upload";
	public static final String IMAGE_ACTION_VIEW  = "view";
	
	//文件打开模式
	public static final String IMAGE_VIEW_VALIDATE       = "validate";
	public static final String IMAGE_VIEW_FILE         = "file";
	
	//文件源
	public static final String IMAGE_SOURCE_WEB        = "web";
	public static final String IMAGE_SOURCE_DOMAIN     = "domain";
	
	/**
	 * This servlet takes its Common instance from Common.getInstance() and uses it for the
	 * upload-path property and for common.error.
	 */
	protected Common common = Common.getInstance();
	
	
	/**
     * 控制流程
     * 		1)上传图像；保存文件信息并封装远程调用输出内容
     * 		2)查看图像；动态验证码；真实图片；(图像文件存于磁盘)
     *	@param request
     *			HttpServletRequest 请求
     *  @param response
     *          HttpServletResponse 请求响应，输出远程调用的返回结果 
	 */
	@SuppressWarnings("unchecked")
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try
		{
			servletInit(request,response);
			PageData pd = getPageData();
			UtilBean bean = new UtilBean();
			
			//获取页面内容
			String action = pd.getParameter("action", IMAGE_ACTION_VIEW); 

			if(IMAGE_ACTION_UPLOAD.equals(action))
			{
				// Empty width and height are left out of the image URL, so the view then receives
				// null for them.
				String image_width = pd.getParameter("IMAGE_WIDTH", "");	//视图中显示宽度
				String image_height = pd.getParameter("IMAGE_HEIGHT", "");	//视图中显示高度
				FileItem item = pd.getFileItem("IMAGE_PATH");			//接收FileItem对象
				IData data = bean.createFile(pd,item,"2","1");	//存储图像文件记录
				StringBuffer src = new StringBuffer();				
				// The generated src targets this servlet's default view/file mode with the new
				// FILE_ID, so the image is later served by the file_id branch below.
				src.append("image?file_id=" + data.get("FILE_ID"));
				if(!"".equals(image_width))
					src.append("&width=" + escape(image_width));				
				if(!"".equals(image_height))
					src.append("&height=" + escape(image_height));
				StringBuffer image = new StringBuffer();
				image.append("<img src='" + src + "'"); 
				// Each attribute value goes through escape, and an absent parameter becomes the
				// text "null" because escape uses String.valueOf.
				image.append("\t  border='" + escape(pd.getParameter("IMAGE_BORDER")) + "'");  
				image.append("\t  hspace='" + escape(pd.getParameter("IMAGE_HORI")) + "'");   
				image.append("\t  vspace='" + escape(pd.getParameter("IMAGE_VERT")) + "'");   
				image.append("\t  alt='" + escape(pd.getParameter("IMAGE_DESC")) + "'");
				image.append("\t  align='" + escape(pd.getParameter("IMAGE_ALIGN")) + "'");
				image.append("/>");
				PrintWriter out = response.getWriter();
				out.println("<script language=\"javascript\"><!--");
				out.print("var pWin=parent.window;if(pWin && typeof(pWin.Wade)!='undefined' && typeof(pWin.Wade.uploadimage)!='undefined'){");
				// The markup is placed inside a double-quoted script string; escape turns quotes
				// and line breaks into entities, so they cannot end that string.
				out.print("pWin.Wade.uploadimage.setImageInfo(\"" + image + "\");pWin.Wade.uploadimage.closeWindow();}");
				out.println("// --></script>");
			}
			else if(IMAGE_ACTION_VIEW.equals(action))
			{
				String mode = pd.getParameter("mode", IMAGE_VIEW_FILE);			//显示模式
				String width = pd.getParameter("width");						//显示宽度
				String height = pd.getParameter("height");						//显示高度
				if(IMAGE_VIEW_VALIDATE.equals(mode))
				{
					// Integer.parseInt throws on a missing or non-numeric width or height, which
					// lands in the catch block.
					String verify_code = ImageMan.showValidateImage(response,Integer.parseInt(width),Integer.parseInt(height));		//生成验证码
					//写入会话，用于验证码验证
					request.getSession().setAttribute("VERIFY_CODE",verify_code);
				}
				else if(IMAGE_VIEW_FILE.equals(mode))
				{
					String file_id = pd.getParameter("file_id");
					String file_path = pd.getParameter("file_path");
			    	String file_source = pd.getParameter("file_source",IMAGE_SOURCE_WEB);
					//未指定文件记录时按文件路径显示
					if(file_id == null)
					{
						// A web-source path is passed to ImageMan as given, without the folder
						// check applied to other sources.
						if(file_path != null && IMAGE_SOURCE_WEB.equals(file_source))		//文件源，如果为web，文件物理地址采用相对Web应用程序路径
							ImageMan.showImage(response,file_path,null,width,height);
						else
						{
							//其他文件源通过FileUtil读取, 文件须在上传目录内
							if(!FileMan.isInFolder(common.getProperty("project/uploadpath"), file_path))
								common.error("图像路径非法!");
							// Paths from any non-web source must lie inside the configured upload
							// path, or common.error is raised before reading.
							new FileUtil().showImage(response,file_path,null,width,height);		
						}
					}
					else
					{
						IData data = bean.queryFile(pd,file_id);
				    	if(data == null)
				    		common.error("文件记录 " + file_id + " 不存在!"); 
				    	// Unlike FileServlet.download, no suffix is ever appended here: the stored
				    	// image is read as FILE_PATH/FILE_ID.
				    	String full_name = (String) data.get("FILE_PATH") + "/" + data.get("FILE_ID");
				    	String file_name = (String) data.get("FILE_NAME");
						new FileUtil().showImage(response,full_name,file_name,width,height);						
					}
				}
			}
		}  
		catch (Exception e) 
		{  
			servletReseted();
			setErrorInfo(e);
		} 
		finally 
		{
        	servletDetached();
		}
	}

	/**
	 * Each listed character becomes a decimal numeric entity, for example '<' becomes "&#60;" and
	 * '\n' becomes "&#10;"; the line and paragraph separators are included because they also end
	 * JavaScript string literals.
	 */
	private static String escape(Object value)
	{
		String s = String.valueOf(value);
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '&' || c == '<' || c == '>' || c == '"' || c == '\'' || c == '\\'
					|| c == '\r' || c == '\n' || c == '\u2028' || c == '\u2029')
				buf.append("&#").append((int) c).append(';');
			else
				buf.append(c);
		}
		return buf.toString();
	}
}
