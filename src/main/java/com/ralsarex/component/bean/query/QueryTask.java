/*
 * Runs one queued custom export job, identified by CRIT_ID. It loads the job's row from
 * TF_F_QRY_CRITERIA_EXEC and rebuilds the requesting staff's context from the stored parameter
 * string. It then calls the configured bean method for the rows, writes them as an Excel or text
 * file, uploads that file and records it in TD_M_FILE. It can also notify the staff member.
 * Whatever happens, the job row is then marked executed with a success or failure result, using
 * its own PageData and entity.
 */
package com.ralsarex.component.bean.query;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.AppTask;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;
import com.ralsarex.webframework.util.file.FileMan;
import com.ralsarex.webframework.util.file.FileUtil;
import com.ralsarex.webframework.util.parser.ExcelParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class QueryTask   extends AppTask {

	protected Common common = Common.getInstance();
	protected Logger log=Logger.getLogger( QueryTask.class );
	public QueryTask() {
		super();
	}
	public IData execute(IData params) throws Exception {
		PageData pd=this.getPageData();
		String crit_id = (String) params.get("CRIT_ID");
		// EXPORT_TYPE defaults to "1" (Excel), while "2" and "3" produce text. Any other value
		// writes no file, but a TD_M_FILE row is still inserted with size "0".
		String export_type = (String) params.get("EXPORT_TYPE", "1");
		AppEntity entity=new AppEntity(pd,"sdcen1");
		try {
		    IData critparams=new DataMap();
		    critparams.put("CRIT_ID",crit_id);
            IData critexec = entity.queryByPK("TF_F_QRY_CRITERIA_EXEC", critparams);
            // This return is inside the outer try, so the outer finally still cleans up pd's
            // connections.
            if (critexec == null) return makeResult(crit_id, "定制导出执行失败，导出配置已被删除");
            
            String file_name = (String) critexec.get("FILE_NAME"); //文件名称
            String exec_path = (String) critexec.get("EXEC_PATH");//执行方法 如：XXBean@execute
            String exec_group = (String) critexec.get("EXEC_GROUP");//执行查询条件
            String exec_condition = (String) critexec.get("EXEC_CONDITION");//执行查询条件
            String exec_param = (String) critexec.get("EXEC_PARAM");//执行方法参数
            String config_file = (String) critexec.get("CONFIG_FILE", "");//excel模板配置文件
            String need_notify = (String) critexec.get("NEED_NOTIFY");//是否需要回执
            String notify_mode = (String) critexec.get("NOTIFY_MODE");//回执方式 1=快速通知；2=短信
            String in_staff_id = (String) critexec.get("IN_STAFF_ID");//查询员工编码
            //设置查询工上下文执行参数
            IData execparams = QueryFactory.getDataByParamStr(exec_param);
            String depart_id = (String) execparams.get("DEPART_ID");//部门编码
            String city_code = (String) execparams.get("CITY_CODE");//地市编码
            String eparchy_code = (String) execparams.get("EPARCHY_CODE");//业务区编码
            String login_eparchy_code = (String) execparams.get("LOGIN_EPARCHY_CODE");//登录业务区编码
            String sheets_cells = (String) execparams.get("SHEETS_CELLS");//页签-合并单元格参数拼成的串,各页签用'/'分割，各页签中参数用','分割
            List[] sheets = null;
            // Sheets are split on '/' and parameters on ','. For example, "A,B/C" gives
            // sheets[0]=[A,B] and sheets[1]=[C]. A null or empty string leaves sheets null.
            if(sheets_cells != null && !sheets_cells.equals("")){
            	String[] sheet_array = sheets_cells.split("/");
            	sheets = new List[sheet_array.length];
            	for(int i = 0; i < sheets.length; i++){
            		sheets[i] = Arrays.asList(sheet_array[i].split(","));
            	}
            }
            // The context is set on pd, which is passed to the query bean. The bean therefore sees
            // the staff, department and region stored with the job.
            AppContext ctx=new AppContext();
			ctx.setStaffId(in_staff_id);
			ctx.setDeptId(depart_id);
			ctx.setCityId(city_code);
			ctx.setEpachyId(eparchy_code);
			ctx.setLoginEpachyId(login_eparchy_code);
			pd.setContext(ctx);
            try {
                IData param = QueryFactory.getDataByEncodeStr(exec_condition, exec_group); 
                // EXEC_PATH has the form Bean@method, with the bean name before '@' and the method
                // after it, called with (pd, param). A path without '@' throws here, and the catch
                // below records that as a failed execution.
                IDataset datasets = (IDataset) common.callBean(exec_path.split("@")[0], exec_path.split("@")[1], new Object[] { pd, param }, new Class[] {null, IData.class});
				//生成excel(导出结果如果没有行数据，也生成文件)
				String file_id = entity.getSequence("SEQ_FILE_ID");
				String full_name = file_name;
				//全名
				full_name += ".zip";
				String file_type = "3";
				String file_kind = "1";//默认值
				String file_path = common.getProperty("project/uploadpath") + "/" + FileMan.getUploadPath(file_type);
				String file_size = "0";
				File file = null;
				if("1".equals(export_type)) {//生成excel
					//config_file含'@'时，调用其指定的Bean方法取得页签配置；否则按config_file对应的xml配置文件生成。
					if(config_file.indexOf("@") != -1){
						IDataset isheets = (IDataset) common.callBean(config_file.split("@")[0], config_file.split("@")[1], new Object[] { pd, param }, new Class[] {null, IData.class});
						file = ExcelParser.writeExcel(pd, new IDataset[] { isheets }, file_path + "/" + file_id + "_temp", full_name, new IDataset[] { datasets }, sheets);
					}
					else
					{
						// A dotted config name becomes a resource path, so "a.b.c" turns into
						// "a/b/c.xml". The file is written first under file_path/<file_id>_temp.
						file = ExcelParser.writeExcel(pd, config_file.replaceAll("\\.", "/") + ".xml", file_path + "/" + file_id + "_temp", full_name, new IDataset[] { datasets }, sheets);
					}
				}else if("2".equals(export_type) || "3".equals(export_type)) {//生成txt
					file = ExcelParser.writeTxt(pd, config_file.replaceAll("\\.", "/") + ".xml", file_path + "/" + file_id + "_temp", full_name, new IDataset[] { datasets }, sheets, export_type);
				}	
				if(file != null) {
					//上传文件
					FileUtil fileutil = new FileUtil();
					// The file is uploaded to file_path/<file_id>. Its size is read before
					// delete() because the length of a deleted file would no longer be available.
					fileutil.uploadFile(new FileInputStream(file),file_path + "/" + file_id);
					file_size = String.valueOf(file.length());
					file.delete();
				}
				
				//保存文件信息
				IData filedata = new DataMap();
				filedata.put("FILE_ID", file_id);
				filedata.put("FILE_TYPE", file_type);
				filedata.put("FILE_KIND", file_kind);
				filedata.put("FILE_NAME", full_name);
				filedata.put("FILE_PATH", file_path);
				filedata.put("FILE_SIZE", file_size);
				filedata.put("CREA_STAFF", in_staff_id);//员工编码
				filedata.put("CREA_TIME", common.getSysTime());//时间
				// The file row is inserted even when no file was produced.
				entity.insert("TD_M_FILE", filedata);
				
				//是否回执通知
				if (need_notify.equals("1")) {
					InfoBean infobean = new InfoBean();
					String info_content = "定制导出文件["+ file_name +"]于"+ common.getSysTime()+  "已执行完成";//info_content 信息内容 
					if (notify_mode.equals("1")) {
						if("1".equals(export_type)){
							info_content +="，点击链接：<a href=\"attach?file_id="+file_id+"\" style='background-image:url(component/images/file/xls.gif);' class='e_bLinkDownloadNB'><span>"+file_name+".xls"+"</span></a>，可直接下载文件";
	 					}
						if("2".equals(export_type)){
							info_content +="，点击链接：<a href=\"attach?file_id="+file_id+"\" style='background-image:url(component/images/file/txt.gif);' class='e_bLinkDownloadNB'><span>"+file_name+".txt"+"</span></a>，可直接下载文件";
	 					}
						if("3".equals(export_type)){
							info_content +="，点击链接：<a href=\"attach?file_id="+file_id+"\" style='background-image:url(component/images/file/txt.gif);' class='e_bLinkDownloadNB'><span>"+file_name+".txt"+"</span></a>，可直接下载文件";
	 					}
					}
					info_content += "，如要查看导出文件详细信息，请到【我的工作台/我的定制导出】菜单中查看、下载文件！";
					if (notify_mode.equals("1")) {
						infobean.sendInfo(pd, new String[] { in_staff_id }, "定制导出文件["+ file_name +"]已完成", info_content);//快速通知
					} else if (notify_mode.equals("2")) {
						// The SMS call is given the eparchy code from the job's parameters, along
						// with the staff id.
						infobean.sendSmsByStaff(pd, new String[] { eparchy_code }, new String[] { in_staff_id }, new String[] { info_content }); //短信通知
					}
				}
				// FILE_ID and the success result are set only when every step above completed
				// without throwing.
				critexec.put("FILE_ID", file_id);
				critexec.put("EXEC_RESULT", QueryFactory.CRITEXEC_RESULT_SUCC);//执行成功
            } catch (Exception e) {
            	// Any exception in the export marks the job failed. The description holds the
            	// stack trace from Common.getStackTrace with 2000 passed as the limit.
            	critexec.put("EXEC_RESULT", QueryFactory.CRITEXEC_RESULT_FAIL);//执行失败
            	critexec.put("EXEC_DESC", Common.getStackTrace(e, 2000));//失败描述
    			common.error("定制导出执行失败", e);
            } finally {
                // This finally runs on both success and failure. A fresh PageData keeps the status
                // update off pd's connections, which the outer catch may roll back.
                PageData newpd=new PageData();
                AppEntity newentity=new AppEntity(newpd,"sdcen1");
                try {
                 critexec.put("EXEC_STATUS", QueryFactory.CRITEXEC_STATUS_EXECUTED);//完成状态
                 critexec.put("COMP_TIME", common.getSysTime());//完成时间
                 newentity.update("TF_F_QRY_CRITERIA_EXEC", critexec);//本事物有效，out外事物失效
                } catch (Exception ee) {
                    newpd.rollbackConnections();
                    common.error(ee);
                } finally {
                    newpd.cleanupConnections();
                }
            }
            
		} catch (Exception e) {
			// This outer catch handles failures outside the inner try, such as the criteria lookup
			// or parameter parsing. They are only logged.
			pd.rollbackConnections();
			common.error(e);
		} finally {
			pd.cleanupConnections();
		}
		// The success message is returned whenever the job row existed, even if the export itself
		// failed. Only the missing-row case returns a different message.
		return makeResult(crit_id, "定制导出执行成功");
	}	
	
	

}
