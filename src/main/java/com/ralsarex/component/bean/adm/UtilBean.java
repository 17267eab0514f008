/*
 * Business bean for stored files, their download counts, operation logs and static parameter
 * tables; each method opens a fresh UtilDAO or OPLogMgrDAO on the caller's PageData. File methods
 * pair a disk file with a TD_M_FILE row, and the row keeps the directory and FILE_ID from which
 * the stored name is rebuilt on delete. submitParams checks every clash before writing anything.
 */
package com.ralsarex.component.bean.adm;

import java.io.File;

import org.apache.commons.fileupload.FileItem;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.webframework.util.file.FileMan;
import com.ralsarex.webframework.util.file.FileUtil;

/**
 * 公共服务: 文件记录(TD_M_FILE)及其下载统计(TD_M_FILE_LOG)、操作日志(TF_PLY_LOG)、
 * 静态参数(TD_S_STATIC_TYPE, TD_S_STATIC)。
 * <p>文件存于 project/uploadpath/&lt;类型目录&gt;[/上传子目录]/&lt;FILE_ID&gt;[.后缀]。
 */
public class UtilBean extends AppBean {

	/** 文件下载统计表 */
	public static final String FILE_LOG_TABLE = "TD_M_FILE_LOG";

	/**
	 * Null when the page data has no context; that null then goes into the staff columns.
	 */
	private static String staffId(PageData pd) {
		return pd.getContext() == null ? null : pd.getContext().getStaffId();
	}

	// ------------------------------------------------------------- 文件

	/** 上传文件并记录(本机存储, 不保留后缀) */
	public IData createFile(PageData pd, FileItem item, String file_type, String file_kind) throws Exception {
		return createFile(pd, item, file_type, file_kind, null, "false", "");
	}

	/**
	 * 上传文件并记录。
	 * @param upload_path 类型目录下的子目录, 可为空
	 * @param extension "true" 时存储的文件名带原文件的后缀
	 * @param ftp FTP 主机, 空为本机
	 * @return 文件记录(FILE_ID, FILE_NAME, FILE_PATH ...)
	 */
	public IData createFile(PageData pd, FileItem item, String file_type, String file_kind, String upload_path,
			String extension, String ftp) throws Exception {
		// Rejects a missing item, or one whose client file name is empty, before any sequence
		// value is spent.
		if (item == null || item.getName() == null || "".equals(item.getName())) {
			common.error("没有上传的文件");
		}
		UtilDAO dao = new UtilDAO(pd);
		// The sequence value is taken first because it names the stored file as well as keying the
		// row.
		String file_id = dao.getSequence("SEQ_FILE_ID");
		String file_path = common.getProperty("project/uploadpath") + "/" + FileMan.getUploadPath(file_type);
		if (upload_path != null && !"".equals(upload_path)) {
			// Rejects a subdirectory containing "..", which would otherwise point above the type
			// directory.
			if (upload_path.indexOf("..") != -1) {
				common.error("上传路径不合法: " + upload_path);
			}
			file_path += "/" + upload_path;
		}
		String file_name = FileMan.getFileName(item.getName());
		// The stored name is the id, not the client name: with extension "true", an upload
		// "report.v2.pdf" given id 1234 becomes .../1234.pdf, taking only the part after the last
		// dot; a name without a dot gets no suffix.
		String full_name = file_path + "/" + file_id;
		if ("true".equals(extension) && file_name.lastIndexOf(".") != -1) {
			full_name += file_name.substring(file_name.lastIndexOf("."));
		}
		if (ftp == null || "".equals(ftp)) {
			new FileUtil().uploadFile(item, full_name);
		} else {
			new FileUtil(ftp).uploadFile(item, full_name);
		}

		IData data = new DataMap();
		data.put("FILE_ID", file_id);
		data.put("FILE_TYPE", file_type);
		// FILE_KIND falls back to "1" when empty; FILE_PATH holds only the directory, and
		// FILE_SIZE is the upload's byte count as text.
		data.put("FILE_KIND", file_kind == null || "".equals(file_kind) ? "1" : file_kind);
		data.put("FILE_NAME", file_name);
		data.put("FILE_PATH", file_path);
		data.put("FILE_SIZE", String.valueOf(item.getSize()));
		data.put("FILE_DESC", pd.getParameter("FILE_DESC"));
		data.put("CREA_STAFF", staffId(pd));
		data.put("CREA_TIME", common.getSysTime());
		dao.insert("TD_M_FILE", data);
		return data;
	}

	/** 文件记录, 没有时为 null */
	public IData queryFile(PageData pd, String file_id) throws Exception {
		IData param = new DataMap();
		param.put("FILE_ID", file_id);
		return new UtilDAO(pd).queryByPK("TD_M_FILE", param);
	}

	/** 本人上传的某类文件 */
	public IDataset queryFiles(PageData pd, String file_type, Pagination pagination) throws Exception {
		return new UtilDAO(pd).queryFiles(file_type, pagination);
	}

	public void deleteFile(PageData pd, String file_id) throws Exception {
		// Matches files stored without a suffix; pass the same extension flag used at creation so
		// the stored name can be rebuilt.
		deleteFile(pd, file_id, "false", "");
	}

	/** 删除文件记录与存储的文件; extension 为 "true" 时存储的文件名带后缀 */
	public void deleteFile(PageData pd, String file_id, String extension, String ftp) throws Exception {
		IData file = queryFile(pd, file_id);
		if (file == null) {
			return;
		}
		String file_name = (String) file.get("FILE_NAME");
		String full_name = file.get("FILE_PATH") + "/" + file.get("FILE_ID");
		if ("true".equals(extension) && file_name != null && file_name.lastIndexOf(".") != -1) {
			full_name += file_name.substring(file_name.lastIndexOf("."));
		}
		new File(full_name).delete();
		new UtilDAO(pd).delete("TD_M_FILE", file);
	}

	public void deleteFiles(PageData pd, String[] file_ids) throws Exception {
		// A null array deletes nothing; each id uses the no-suffix, local-path form.
		for (int i = 0; file_ids != null && i < file_ids.length; i++) {
			deleteFile(pd, file_ids[i]);
		}
	}

	/** 文件的下载统计(FILE_ID, COUNT 下载次数, DAY 最近下载日 yyyyMMdd), 没有时为 null */
	public IData queryFileLog(PageData pd, String file_id) throws Exception {
		IData param = new DataMap();
		param.put("FILE_ID", file_id);
		return new UtilDAO(pd).queryByPK(FILE_LOG_TABLE, param);
	}

	/** 第一次下载: 次数 1 */
	public void createFileLog(PageData pd, String file_id) throws Exception {
		IData data = new DataMap();
		data.put("FILE_ID", file_id);
		data.put("COUNT", "1");
		data.put("DAY", common.decodeTimestamp("yyyyMMdd", common.getSysDate()));
		new UtilDAO(pd).insert(FILE_LOG_TABLE, data);
	}

	public void updateFileLog(PageData pd, IData data) throws Exception {
		new UtilDAO(pd).update(FILE_LOG_TABLE, data);
	}

	// ------------------------------------------------------------- 操作日志

	/** 记一条操作日志: 日志编码取 data 的 LOG_CODE, 操作员取 data 的 STAFF_ID, 缺省为当前工号, 结果取 OP_RESULTCODE (0 成功, 1 失败) */
	public void createOperLog(PageData pd, IData data) throws Exception {
		String staff_id = data.getString("STAFF_ID", staffId(pd));
		OPLogMgrDAO dao = new OPLogMgrDAO(pd);
		IData result = new DataMap();
		// Two steps: createOpLog makes the log row and returns its LOG_ID, and that id then keys
		// an update that adds the result code.
		result.put("LOG_ID", dao.createOpLog(pd, staff_id, data.getString("LOG_CODE"), null));
		result.put("OP_RESULTCODE", data.getString("OP_RESULTCODE"));
		dao.update("TF_PLY_LOG", result);
	}

	/** 导出编码配置为需记录(TD_M_EXPORT_PARAM.RSRV_TAG1 = '1')时, 以导出编码为日志编码记一条操作日志 */
	public void exportRcdlog(PageData pd, String exportCode, String exportInfo) throws Exception {
		IDataset exports = new UtilDAO(pd).queryExportInfo(exportCode);
		if (exports.isEmpty()) {
			return;
		}
		// exportInfo only goes to the debug log; the stored entry carries just the export code as
		// its log code.
		log.debug("export " + exportCode + ": " + exportInfo);
		new OPLogMgrDAO(pd).createOpLog(pd, staffId(pd), exportCode, null);
	}

	// ------------------------------------------------------------- 静态参数

	/** 参数类型(type_id 为 null 时为全部类型)及其顶层参数个数 */
	public IDataset queryStaticTypes(PageData pd, String type_id) throws Exception {
		return new UtilDAO(pd).queryStaticTypes(type_id);
	}

	/** 类型下 pdata_id 的子参数(pdata_id 为 null 时为顶层)及其子参数个数 */
	public IDataset queryStaticParamsTreeByParent(PageData pd, String type_id, String pdata_id) throws Exception {
		return new UtilDAO(pd).queryStaticParamsTreeByParent(type_id, pdata_id);
	}

	/** 参数类型, 没有时为 null */
	public IData queryParamTypeById(PageData pd, String type_id) throws Exception {
		return new UtilDAO(pd).queryStaticParam(type_id);
	}

	public IDataset queryStaticParams(PageData pd, IData param, boolean pdata_nullable) throws Exception {
		return new UtilDAO(pd).queryStaticParams(param, pdata_nullable);
	}

	/**
	 * 保存参数类型(TYPE_ID, TYPE_DESC, SUBSYS_CODE)及其参数。dataset 每行 X_TAG, DATA_ID, DATA_NAME:
	 * X_TAG 0 新增, 1 删除, 2 修改。
	 * @return 0 成功; 1 参数名称已被同类型的其他参数使用; 2 类型描述已被其他类型使用(均未作修改)
	 */
	public int submitParams(PageData pd, IData param, IDataset dataset) throws Exception {
		UtilDAO dao = new UtilDAO(pd);
		String type_id = param.getString("TYPE_ID");
		if (type_id == null || "".equals(type_id)) {
			common.error("参数类型不能为空");
		}

		// All checks run before any write, so a return of 1 or 2 leaves both tables untouched; a
		// description clash is reported before any name clash.
		String type_desc = param.getString("TYPE_DESC");
		if (type_desc != null && !"".equals(type_desc)) {
			IData cond = new DataMap();
			cond.put("TYPE_DESC", type_desc);
			IData other = dao.queryStaticTypeByDesc(cond);
			// The same description on the same type is allowed; it counts as a clash only when
			// another TYPE_ID holds it.
			if (other != null && !type_id.equals(other.get("TYPE_ID"))) {
				return 2;
			}
		}
		for (int i = 0; i < dataset.size(); i++) {
			IData row = dataset.getData(i);
			if ("1".equals(row.get("X_TAG"))) {
				continue;
			}
			IData cond = new DataMap();
			cond.put("TYPE_ID", type_id);
			cond.put("DATA_NAME", row.get("DATA_NAME"));
			IData other = dao.queryStaticByName(cond);
			// Rows being deleted are skipped above; a kept row clashes only when its name already
			// belongs to a different DATA_ID, so a row kept under its own name passes.
			if (other != null && !Common.equalsNVL(other.get("DATA_ID"), row.get("DATA_ID"))) {
				return 1;
			}
		}

		// The type row is saved (update, else insert) only when a description is given; without
		// one, only the parameters change.
		if (type_desc != null && !"".equals(type_desc)) {
			IData type = new DataMap();
			type.put("TYPE_ID", type_id);
			type.put("TYPE_DESC", type_desc);
			type.put("SUBSYS_CODE", param.get("SUBSYS_CODE"));
			dao.save("TD_S_STATIC_TYPE", type);
		}
		for (int i = 0; i < dataset.size(); i++) {
			IData row = dataset.getData(i);
			IData data = new DataMap();
			data.put("TYPE_ID", type_id);
			data.put("DATA_ID", row.get("DATA_ID"));
			String tag = row.getString("X_TAG");
			// Delete needs only TYPE_ID and DATA_ID; the name, staff and time are set only for
			// insert and update.
			if ("1".equals(tag)) {
				dao.delete("TD_S_STATIC", data);
				continue;
			}
			data.put("DATA_NAME", row.get("DATA_NAME"));
			data.put("UPDATE_STAFF_ID", staffId(pd));
			data.put("UPDATE_TIME", common.getSysTime());
			// SUBSYS_CODE is written for new rows only; an X_TAG other than 0, 1 or 2 writes
			// nothing.
			if ("0".equals(tag)) {
				data.put("SUBSYS_CODE", param.get("SUBSYS_CODE"));
				dao.insert("TD_S_STATIC", data);
			} else if ("2".equals(tag)) {
				dao.update("TD_S_STATIC", data);
			}
		}
		return 0;
	}
}
