/*
 * Serves component file requests chosen by the action parameter: upload, delete, or download,
 * which is the default. Each request runs servletInit and getPageData first and servletDetached
 * last, and any exception resets the servlet and goes to setErrorInfo instead of propagating. An
 * upload is stored either through UtilBean.createFile, which supplies FILE_ID and FILE_NAME, or
 * directly under the configured upload path with a generated name. In both cases print then writes
 * a script page that hands the result to the parent window. A download resolves a full path from a
 * stored record or from a checked caller path, streams it, and may count it.
 */
package com.ralsarex.component.util.file;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppServlet;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.UtilBean;
import com.ralsarex.dbframework.BaseFactory;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;
import com.ralsarex.webframework.util.file.FileMan;
import com.ralsarex.webframework.util.file.FileUtil;
import com.ralsarex.webframework.util.parser.ExcelParser;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

/**
 * 组件公共文件信息存取服务
 * 			1)创建上传文件信息
 * 			2)下载文件
 * 			3)打开实时文件
 * 			4)删除文件
 */
public class FileServlet extends AppServlet
{	
	//文件验证
	public static final String FILE_VALIDATE_NO       = "false";
	/**
	 * The value "true" is also the literal that the extension, RECORD and stat parameters are
	 * compared against.
	 */
	public static final String FILE_VALIDATE_YES      = "true";
	
	//文件操作方式
	public static final String FILE_ACTION_UPLOAD     = "upload";
	public static final String FILE_ACTION_DOWNLOAD   = "download";
	public static final String FILE_ACTION_DELETE     = "delete";
	
	//文件打开模式
	public static final String FILE_MODE_DOWN         = "down";
	public static final String FILE_MODE_OPEN         = "open";
	
	//文件源
	public static final String FILE_SOURCE_WEB        = "web";
	public static final String FILE_SOURCE_DOMAIN     = "domain";
	public static final String FILE_SOURCE_TEMP       = "temp";
	
	//文件上传保存数据库标志
	public static final String FILE_RECORD_FLAG_NO    = "false";
	public static final String FILE_RECORD_FLAG_YES   = "true";
	
	//上传标志
	public static final String FILE_UPLOAD_FLAG_EDITOR = "editor";
	/**
	 * These are the values of the uploadtype parameter read in print: editor gives an
	 * image-plus-link fragment, and any other value gives the attachment style.
	 */
	public static final String FILE_UPLOAD_FLAG_COMPONENT = "component";
	
	/**
     * 根据action参数分发文件上传、下载、删除请求
     *	@param request
     *			HttpServletRequest 请求
     *  @param response
     *          HttpServletResponse 请求响应，输出远程调用的返回结果 
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try
		{
			// Must run before getPageData, so that the page data is bound to this request;
			// servletDetached in finally undoes it on every path.
			servletInit(request,response);
			PageData pd = getPageData();
			
			/* 获取页面内容  */
			String action = pd.getParameter("action", FILE_ACTION_DOWNLOAD);
			
			/* 判断用户是否已经登陆 */
			if(!isValidate(pd))
			{
				// The validation runs before the action dispatch, so it applies to uploads and
				// deletes as well as downloads.
				this.common.error("请登录后再进行下载.");
			}
			
			if(FILE_ACTION_UPLOAD.equals(action))	
				upload(pd,response);					//文件上传，存化数据库文件信息及文件
			else if(FILE_ACTION_DOWNLOAD.equals(action))
			{
				download(pd,response);				    //文件下载 
				// The count is taken after download returns normally; a failing download raises an
				// exception that skips it.
				statDownload(pd);						//记录文件下载数量
			}
			else if(FILE_ACTION_DELETE.equals(action))	
				delete(pd);								//文件删除
		}
		catch (Exception e) 
		{  
			// Any failure, including ones raised through common.error, ends here, and the client
			// gets the error info rather than a servlet exception.
			servletReseted();
			setErrorInfo(e);
		} 
		finally 
		{
        	servletDetached();
		}
	}
	
	
    /**
     * 验证用户是否已经登陆
     * @param 
     *  PageData 渲染标签存取数据 
     * @return
     *   boolean 表明用户是否已经登陆
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	private boolean isValidate(PageData pd)throws Exception
	{
		//验证用户信息
		if(!pd.getContext().isValidate())
			return false;
		// The context's isValidate result is the only criterion.
		return true;
	}
	
	
	
	/**
     * 文件上传，存化数据库文件信息及文件
     * 控制流程
     * 		1)判断是否创建文件，否直接上传文件;是保存文件信息至数据库表并上传
     * 		2)接收文件流
     * 		3)保存到指定路径
     *		4)按照文件上传后保存文件信息封装远程调用输出内容
     *	@param 
     *		PageData - 页面信息
     *  @param response
     *          HttpServletResponse 请求响应，输出远程调用的返回结果 
     *  @return
     *          FILE ID 文件记录标识 
	 */
    private String upload(PageData pd,HttpServletResponse response)throws Exception
    {
    	
		// When "true", the stored file name keeps the original suffix; for example report.pdf is
		// saved as the generated name plus .pdf.
		String extension = pd.getParameter("extension", FILE_RECORD_FLAG_NO);	
		//如果FTP服务器为""，采用本地存储					
		String ftp=pd.getParameter("ftp", "");		
		
		UtilBean bean = new UtilBean();
		String file_kind = pd.getParameter("FILE_KIND");
		String upload_path = pd.getParameter("UPLOAD_PATH");	//上传至服务器绝对路径
		// Any upload path containing "..", such as "a/../b", is rejected before anything is
		// written.
		if(upload_path != null && upload_path.indexOf("..") != -1)
			common.error("上传路径非法!");
		String record = pd.getParameter("RECORD");				//保存文件数据库表记录
		// A missing or empty RECORD means the file is recorded in the database.
		if(record == null || "".equals(record))
			record = FILE_RECORD_FLAG_YES;			
		FileItem item = pd.getFileItem("FILE_PATH");
		String file_id = null;
		String file_name = null;
		
		if(FILE_RECORD_FLAG_YES.equals(record))
		{
			// The recorded path delegates storage and the database row to UtilBean.createFile, and
			// the id and name come from the returned data.
			IData data = bean.createFile(pd,item,"1",file_kind,upload_path,extension,ftp);	//创建真实文件			
			file_id = (String) data.get("FILE_ID");
			file_name = common.encodeCharset((String) data.get("FILE_NAME"));
		}
		else
		{
			//文件路径
			String file_path =  common.getProperty("project/uploadpath")+ "/" +
								FileMan.getUploadPath("5");
			//如果上传至服务器绝对路径
			if(upload_path != null && !"".equals(upload_path))
				file_path += "/" + upload_path;
			
			//文件名称
			file_name = common.encodeCharset(FileMan.getFileName(item.getName()));
			// The stored name is this generated value, not the uploaded name, so two uploads with
			// the same name do not collide; the display name is kept only for output.
			String uniqeName=BaseFactory.getUniqeName();
			// The suffix is taken from the last dot, so archive.tar.gz keeps only .gz; a name
			// without a dot gets no suffix even when extension is "true".
			if(FILE_RECORD_FLAG_YES.equals(extension) && file_name.lastIndexOf(".") !=-1)
				if("".equals(ftp))				
					new FileUtil().uploadFile(item,file_path + "/" + uniqeName + file_name.substring(file_name.lastIndexOf(".")));		//上传文件
				else
					new FileUtil(ftp).uploadFile(item,file_path + "/" + uniqeName + file_name.substring(file_name.lastIndexOf(".")));		//上传文件		
			else				
				if("".equals(ftp))
					new FileUtil().uploadFile(item,file_path + "/" + uniqeName);		//上传文件
				else
					new FileUtil(ftp).uploadFile(item,file_path + "/" + uniqeName);		//上传文件					
			//文件信息
			
			file_id = (file_path + "/" + uniqeName).replaceAll("/", "|");					
		}			    		
		// The response body is the script page from print, not the id; the id is also returned to
		// the caller.
		print(pd,response,file_name,file_id);			//页面输出
		return file_id;
    }
    
    
    /**
     * 页面输出
     * @param pd
     *			页面信息
     * @param response
     * 			HttpServletResponse 请求响应，输出远程调用的返回结果 
     * @param file_name
     * 			文件显示名称
     * @param file_id
     * 			文件信息标识
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	private void print(PageData pd,HttpServletResponse response,String file_name,String file_id)throws Exception
    {
		// These parameters are read again here rather than passed in, so print sees the same
		// defaults as upload: extension "false" and record "true".
		String extension = pd.getParameter("extension", FILE_RECORD_FLAG_NO);	//文件打开后缀
    	String uploadtype = pd.getParameter("uploadtype", FILE_UPLOAD_FLAG_EDITOR);//用于控制文件上传页面信息显示,default为编辑器样式
    	String record = pd.getParameter("RECORD");
		if(record == null || "".equals(record))
			record = FILE_RECORD_FLAG_YES;	
		
		// The description is HTML-escaped because it lands inside a single-quoted title attribute
		// of the generated markup.
		String file_desc = escapeHtml(pd.getParameter("FILE_DESC",""));
    	PrintWriter out = response.getWriter();
		// The page context and the support scripts are written first, because the onReady callback
		// below relies on System and Wade.upload.
		out.println("<meta id=\"pagecontext\" " + UtilFactory.getVisitStr(pd.getContext().toString()) + "/>\n");
		out.println("<script language=\"JavaScript\" src=\"" + UtilFactory.getScriptFile("component/scripts/support/system.js",pd.getContext().getReleaseNo()) + "\"></script>");
		out.println("<script language=\"JavaScript\" src=\"" + UtilFactory.getScriptFile("component/scripts/support/common.js",pd.getContext().getReleaseNo()) + "\"></script>");
		out.println("<script language=\"JavaScript\" src=\"" + UtilFactory.getScriptFile("component/scripts/support/domhelper.js",pd.getContext().getReleaseNo()) + "\"></script>");
		out.println("<script language=\"JavaScript\" src=\"" + UtilFactory.getScriptFile("component/scripts/support/event.js",pd.getContext().getReleaseNo()) + "\"></script>");
		out.println("<script language=\"JavaScript\" src=\"" + UtilFactory.getScriptFile("component/scripts/support/effect.js",pd.getContext().getReleaseNo()) + "\"></script>");
		out.println("<script language=\"JavaScript\" src=\"" + UtilFactory.getScriptFile("component/scripts/public.js",pd.getContext().getReleaseNo()) + "\"></script>");
		out.println("<script language=\"javascript\"><!--");
		out.println("System.onReady(function(){");
		
		out.println("var fileStr=\"\";");
		if(FILE_UPLOAD_FLAG_EDITOR.equals(uploadtype))
		{
			//将文件记录固定成upload/domain
			out.println("fileStr=\"<img src='\" + Wade.upload.getFileImage('"+file_name + "') + \"'  border='0'/><a href='" +
						(FILE_RECORD_FLAG_YES.equals(record)?("attach?file_source=domain&file_id=" + file_id + "&extension=" + extension):"javascript:void(0)") + "' title='" + file_desc + 
						"'><span>" + file_name + "</span></a>\";");
			
			// The parent is only called when it exposes Wade.uploadfile, so the page does nothing
			// when opened outside the upload dialog.
			out.println("var pWin=parent.window;if(pWin && typeof(pWin.Wade)!='undefined' && typeof(pWin.Wade.uploadfile)!='undefined'){");
			out.println("pWin.Wade.uploadfile.setFileInfo(fileStr);pWin.Wade.uploadfile.closeWindow();}");
		}
		else
		{
			//方式二：附件样式
			out.println("fileStr=\"<a href='" +
					(FILE_RECORD_FLAG_YES.equals(record)?("attach?file_source=domain&file_id=" + file_id + "&extension=" + extension):"javascript:void(0)") + "' title='" + file_desc + 						
					"' style='background-image:url(\" + Wade.upload.getFileImage('"+file_name + "') + \");' class='e_bLinkDownloadNB'>" +
					"<span>" + file_name + "</span></a>\";");
									
			//把选中记录输出到页面  
			out.println("var retobj = new Object();");
			// The attachment dialog receives an object holding the id, the name and the rendered
			// link, unlike the editor, which receives only the markup.
			out.println("retobj.fileId = \"" + file_id + "\";");	//文件ID
			out.println("retobj.fileName = \"" + file_name + "\";"); //文件名称
			out.println("retobj.fileUrl = fileStr;"); //文件Url
			//调用附件父窗口  
			out.println("var pWin=parent.window;if(pWin && typeof(pWin.Wade)!='undefined' && typeof(pWin.Wade.uploadattach)!='undefined'){");
			out.println("pWin.Wade.uploadattach.setFileInfo(retobj);pWin.Wade.uploadattach.closeWindow();}");
		}
		out.println("});");
		out.println("// --></script>");	
    }
    
	
    /**
     * 文件下载
     * 		1)下载文件；打开模式
     * 		2)打开文件页面；即时文件，流形式
     * 	@param pd
     * 			PageData 页面信息
     * 	@param response
     * 			HttpServletResponse 请求响应，输出指定文件
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
	private void download(PageData pd,HttpServletResponse response) throws Exception
    {
		String extension = pd.getParameter("extension", FILE_RECORD_FLAG_NO);
		//如果FTP服务器为""，采用本地存储
		String ftp=pd.getParameter("ftp", "");				
    	UtilBean bean = new UtilBean();
    	String mode = pd.getParameter("mode", FILE_MODE_DOWN);		//下载模式
     	String file_id = pd.getParameter("file_id");
    	String file_name = pd.getParameter("file_name");
    	String file_path = pd.getParameter("file_path");//绝对路径
    	//文件源，如果为web，文件物理地址采用相对Web应用程序路径
    	String file_source = pd.getParameter("file_source", FILE_SOURCE_WEB);
    	String full_name = null;
    	// Without file_path, file_id is treated as a record key and the physical path is rebuilt
    	// from the stored row.
    	if(file_path == null)
    	{
	    	IData data = bean.queryFile(pd,file_id);
	    	if(data == null)
	    		common.error("文件记录 " + file_id + " 不存在!");	    		
	    	file_name = (String) data.get("FILE_NAME");
	    	// Example: FILE_PATH "/data/up", FILE_ID "123" and FILE_NAME "a.doc" give
	    	// "/data/up/123.doc" when extension is "true", otherwise "/data/up/123".
	    	if(FILE_RECORD_FLAG_YES.equals(extension) && file_name.lastIndexOf(".")!=-1)
	    		full_name = (String) data.get("FILE_PATH") + "/" + data.get("FILE_ID")+file_name.substring(file_name.lastIndexOf("."));
	    	else
	    		full_name = (String) data.get("FILE_PATH") + "/" + data.get("FILE_ID");
    	}
    	else
    	{
    		// For the web source, the application's real path has its backslashes turned into
    		// slashes and is prefixed to file_path; other sources use file_path as given.
    		full_name = ((FILE_SOURCE_WEB.equals(file_source))?pd.getRequest().getRealPath("/").replaceAll("\\\\", "/"):"")
    						   + file_path;
    		if(file_name == null)
    			file_name =  FileMan.getFileName(full_name);
    		//文件须在其来源的目录内: web 为应用目录, temp 为导出临时目录, 其他为上传目录
    		String folder = FILE_SOURCE_WEB.equals(file_source) ? pd.getRequest().getRealPath("/")
    				: FILE_SOURCE_TEMP.equals(file_source) ? ExcelParser.getTempDir().getPath()
    				: common.getProperty("project/uploadpath");
    		// A resolved path outside that root is rejected through common.error before any bytes
    		// are sent.
    		if(!FileMan.isInFolder(folder, full_name))
    			common.error("文件路径非法!");
    	}

    	if(FILE_MODE_DOWN.equals(mode))
    	{
    		// Only caller-supplied paths from the web or temp source are read through FileMan;
    		// record-based files and other sources go through FileUtil, which is local when ftp is
    		// empty and otherwise uses the named FTP server.
    		if(file_path != null && (FILE_SOURCE_WEB.equals(file_source) || FILE_SOURCE_TEMP.equals(file_source)) )
    		{
    			FileMan.downFile(response,full_name,file_name);
    		}
    		else
    		{
    			if("".equals(ftp))
    				new FileUtil().downloadFile(response,full_name,file_name);
    			else
    				new FileUtil(ftp).downloadFile(response,full_name,file_name);    			
    		}
    	}
    	else if(FILE_MODE_OPEN.equals(mode))
    	{
    		// The open mode mirrors the down branching but uses showFile; a mode other than down
    		// or open writes nothing.
    		if(file_path != null && (FILE_SOURCE_WEB.equals(file_source) || FILE_SOURCE_TEMP.equals(file_source)))
    			FileMan.showFile(response,full_name,file_name);
    		else
    			if("".equals(ftp))
        			new FileUtil().showFile(response,full_name,file_name);
    			else
    				new FileUtil(ftp).showFile(response,full_name,file_name);
    	}
    }
    
    
    /**
     * 文件删除
     * @param pd
     * 			PageData 页面信息
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	private void delete(PageData pd) throws Exception
    {
		String extension = pd.getParameter("extension", FILE_RECORD_FLAG_NO);
		//如果FTP服务器为""，采用本地存储
		String ftp=pd.getParameter("ftp", "");		
		UtilBean bean = new UtilBean();
     	String file_id = pd.getParameter("file_id");
     	// Removing the file and its record is left entirely to UtilBean.deleteFile; the extension
     	// and ftp values are passed along so it can rebuild the stored name.
     	bean.deleteFile(pd,file_id,extension,ftp);
    }
    
    
    /**
     * Null is returned as null; for example a<b"c becomes a&lt;b&quot;c, and line breaks become
     * numeric entities, so the result stays on one line inside a quoted JavaScript string.
     */
    private static String escapeHtml(String s)
    {
    	if(s == null)
    		return s;
    	StringBuilder sb = new StringBuilder(s.length());
    	for(int i = 0; i < s.length(); i++)
    	{
    		char c = s.charAt(i);
    		switch(c)
    		{
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			case '\\': sb.append("&#92;"); break;
    			case '\r': sb.append("&#13;"); break;
    			case '\n': sb.append("&#10;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    
    /**
     * 文件下载次数记录 
     * 		1）判断文件下载计数是否记录，参数为stat
     * 		2）统计文件下载情况
     * @param pd
     * 			PageData 页面信息
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	private void statDownload(PageData pd) throws Exception
    {
    	String file_id = pd.getParameter("file_id");
    	// Counting is switched on by the servlet's stat init parameter being "true", not by a
    	// request parameter.
    	String stat = getInitParameter("stat");
    	if(stat != null && file_id != null && FILE_RECORD_FLAG_YES.equals(stat) && !"".equals(file_id)  )
    	{
    		UtilBean bean = new UtilBean();
    		// When no log row exists yet, a new one is created; otherwise the existing row's count
    		// is incremented.
    		IData data = bean.queryFileLog(pd,file_id);
    		if(data == null || data.isEmpty())
    		{
    			//插入统计记录
    			bean.createFileLog(pd,file_id);
    		}
    		else
    		{
    			//更新统计记录
    			data.put("COUNT",String.valueOf(data.getInt("COUNT", 1)+1));
    			// DAY is set to today's date in yyyyMMdd form on every counted download.
    			data.put("DAY",common.decodeTimestamp("yyyyMMdd",common.getSysDate()));
    			bean.updateFileLog(pd,data);
    		}
    	}
    }
}
