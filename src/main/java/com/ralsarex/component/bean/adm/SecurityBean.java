/*
 * Authenticates staff logins and fills the shared AppContext taken from PageData with the staff's
 * identity, department, area and eparchy, then loads their rights into the context's privilege
 * map. login reads the request fields, setStaffInfo looks the staff up through queryStaff and
 * applies department and eparchy checks, and setStaffPrivs loads rights by calling getPrivs once
 * per retrieval mode. Other methods write and update rows in the staff log tables at login and
 * logout, resolve a staff or area from a serial number, and map menu page names to right codes.
 * Every database call goes through a new SecurityDAO, on either the default connection or the
 * "sdcen1" one.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;

public class SecurityBean extends AppBean {

	/** 员工离职标识 : 0 : 在职 */
	public static final String STAFF_DIMISSION_TAG_NO = "0";

	/** 员工离职标识 : 1 : 离职 */
	public static final String STAFF_DIMISSION_TAG_YES = "1";

	/** 员工登录标识 : 0 表示可登录 */
	public static final String STAFF_LOGIN_FLAG_YES = "0";

	/** 员工登录标识 : 1 表示不可登录 */
	public static final String STAFF_LOGIN_FLAG_NO = "1";

	/**
	 * Logs in by staff id alone; with no PASSWORD in the map, queryStaff receives a null password
	 * and passes it to the lookup unencrypted.
	 */
	public void login(PageData pd, String staff_id) throws Exception {
		IData data = new DataMap();
		data.put("STAFF_ID", staff_id);
		login(pd, data);
	}

	public void login(PageData pd, IData data) throws Exception {
		String staff_id = (String) data.get("STAFF_ID");
		String password  = (String) data.get("PASSWORD");	
		String eparchy_code = (String) data.get("EPARCHY_CODE");
		String login_type = (String) data.get("LOGIN_TYPE", "");
		String serial_number = (String) data.get("SERIAL_NUMBER", "");
		String agent_main_phone = (String) data.get("AGENT_MAIN_PHONE", "");
		// Optional fields default to the empty string, while STAFF_ID, PASSWORD and EPARCHY_CODE
		// may stay null; a null EPARCHY_CODE skips the eparchy match check and keeps the context's
		// login eparchy, or the staff's own when none is set.
		boolean isValidstaff = setStaffInfo(pd, staff_id, password, eparchy_code, login_type,serial_number,agent_main_phone);
		if (!isValidstaff)
			common.error("员工：" + staff_id + "不合法，或者口令不正确");
		// Rights are loaded only after setStaffInfo has filled the context, and they go into that
		// same context's privilege map.
		setStaffPrivs(pd, staff_id);
	}

	/**
	 * @param pd
	 * @param staff_id
	 *            员工帐号
	 * @param password
	 *            口令字
	 */
	public boolean setStaffInfo(PageData pd, String staff_id, String password,
			String login_type, String serial_number, String agent_main_phone) throws Exception {
		// Passes a null eparchy code, so the eparchy match check is skipped and the login eparchy
		// falls back to the context's existing value or the staff's own.
		return setStaffInfo(pd, staff_id, password, null, login_type, serial_number, agent_main_phone);
	}

	public boolean setStaffInfo(PageData pd, String staff_id, String password)
			throws Exception {
		// A null login type, serial number and agent phone are stored into the context as null.
		return setStaffInfo(pd, staff_id, password, null, null, null, null);
	}

	/**
	 * Returns false exactly when queryStaff finds no row; failed department or eparchy checks are
	 * reported through common.error rather than through the return value.
	 */
	public boolean setStaffInfo(PageData pd, String staff_id, String password,
			String eparchy_code, String login_type, String serial_number,
			String agent_main_phone) throws Exception {
		IData staff = queryStaff(pd, staff_id, password);
		if (staff != null) {
			AppContext ctx = (AppContext) pd.getContext();
			/* 当前用户所属部门是否失效 */
			String validflag = staff.getString("VALIDFLAG", "0");
			// A missing VALIDFLAG defaults to "0", so only an explicit "1" counts as a lapsed
			// department.
			if ("1".equals(validflag)) {
				common.error("该员工归属的部门已失效");
			}

			String staffEparchyCode = (String) staff.get("EPARCHY_CODE", "");
			String staffEparchyName = (String) staff.get("EPARCHY_NAME", "");

			// 河南：部门以Z开头不能登录；工号归属为省或07XX时可跨地市登录
			if ("HNAN".equals(ctx.getProvinceId()) && ctx.isProductMode()) {
				// In this branch a department code starting with "Z" is refused, and staff whose
				// eparchy is the province id or "07XX" may log in under any eparchy; for example
				// staff eparchy "07XX" with login eparchy "0371" passes, while staff eparchy
				// "0371" logging in as "0372" is rejected.
				String staffDepartCode = (String) staff.get("DEPART_CODE", "");
				if (staffDepartCode.startsWith("Z")) {
					common.error("部门为Z开头不能登录");
				}
				//河南本省工号跨地市登录
				if (eparchy_code != null && !"".equals(eparchy_code) && !"".equals(staffEparchyCode) && !ctx.getProvinceId().equals(staffEparchyCode) && !"07XX".equals(staffEparchyCode) &&!eparchy_code.equals(staffEparchyCode)) {
					common.error("归属地州和登录地州不匹配，当前归属地州为" + staffEparchyName);
				}
			} else if (eparchy_code != null && !"".equals(eparchy_code)
					&& !"".equals(staffEparchyCode) && !ctx.getProvinceId().equals(staffEparchyCode) && !eparchy_code.equals(staffEparchyCode)) {
				// Outside that branch the mismatch error needs a non-empty requested eparchy, a
				// non-empty staff eparchy that is not the province id, and the two differing;
				// staff whose eparchy is the province id may therefore log in under any eparchy.
				common.error("归属地州和登录地州不匹配，当前归属地州为" + staffEparchyName);
			}

			/* 设置当前上下文中的员工信息 */
			ctx.setLoginType(login_type);
			ctx.setStaffId((String) staff.get("STAFF_ID"));
			ctx.setStaffName((String) staff.get("STAFF_NAME"));
			ctx.setDeptId((String) staff.get("DEPART_ID"));
			ctx.setDeptCode((String) staff.get("DEPART_CODE"));
			ctx.setDeptName((String) staff.get("DEPART_NAME"));
			ctx.setCityId((String) staff.get("AREA_CODE"));
			ctx.setCityName((String) staff.get("AREA_NAME"));

			// 应该取登录员工所属地州;
			ctx.setEpachyId(staffEparchyCode);
			ctx.setEpachyName(staffEparchyName);

			// OPERATOR_KIND_CODE becomes the staff type, while the serial number and agent main
			// phone come from the caller, not from the staff row.
			ctx.setStaffType((String) staff.get("OPERATOR_KIND_CODE"));
			ctx.setSerialNumber(serial_number);
			ctx.setAgentMainPhone(agent_main_phone);

			// 海南：在扩展数据中记录员工的RSRV_TAG1
			if("HAIN".equals(pd.getContext().getProvinceId())){
				// The expand data map is created only when absent, so an existing map keeps its
				// other entries and only RSRV_TAG1 is overwritten.
				if(ctx.getExpandData() == null){
					ctx.setExpandData(new DataMap());
				}
				ctx.getExpandData().put("RSRV_TAG1", staff.getString("RSRV_TAG1", ""));
			}
			
			// 记录登录地州
			if (ctx.getLoginEpachyId() == null)
				ctx.setLoginEpachyId(staffEparchyCode);
			// The login eparchy first defaults to the staff's eparchy only when the context has
			// none, then any non-null requested code overrides it, even an empty one.
			if (eparchy_code != null)
				ctx.setLoginEpachyId(eparchy_code);

			// The context is flagged valid only after every field above has been set.
			ctx.setValidate(true);
		}
		return staff != null;
	}

	public void setStaffPrivs(PageData pd, String staff_id) throws Exception {
		if (staff_id == null || "".equals(staff_id)) {
			common.error("员工工号缺失");
		}

		// 超级用户不查询权限
		if (!"SUPERUSR".equals(staff_id)) {
			// SUPERUSR gets no rights loaded here; every other staff id loads rights for the
			// request's remote address through loadPrivs.
			loadPrivs(pd, staff_id, pd.getRequest().getRemoteAddr());
		}
	}

	/**
	 * 读取用户信息
	 */
	public IData queryStaff(PageData pd, String staff_id, String password)
			throws Exception {
		if (staff_id == null || "".equals(staff_id)) {
			common.error("员工工号缺失");
		}
		// a blank typed password, which Encryption.encrypt leaves null, is compared as typed and matches no staff
		String passwd = (password == null || password.trim().length() == 0) ? password : Encryption.encrypt(
				password, "ENCRYPT_KEY_PLACEHOLDER");
		SecurityDAO dao = new SecurityDAO(pd, "sdcen1");
		// The lookup runs on the "sdcen1" connection; setStaffInfo treats a null result as an
		// unknown staff or a wrong password.
		return dao.queryStaff(staff_id, passwd);
	}

	/**
	 * 退出
	 * 
	 * @param pd
	 * @param login_log_id
	 *            登录日志号
	 * @throws Exception
	 */
	public void logout(PageData pd, String login_log_id) throws Exception {
		// Nothing is written when no log id is given.
		if (login_log_id != null) {
			updateStaffLog(pd, login_log_id, "[用户正常登录系统成功] --> [用户正常退出系统成功]");
			//山西用户退出更新tl_m_stafflog_plus
			String province = common.getProperty("project/province", "");
			// The province here comes from the project/province property rather than the context,
			// and only "SHXI" also updates the TL_M_STAFFLOG_PLUS row with the same remark.
			if("SHXI".equals(province)){
				updateStaffLogPlus(pd, login_log_id, "[用户正常登录系统成功] --> [用户正常退出系统成功]");
			}
		}
	}

	/**
	 * 取回权限信息
	 * 
	 * @param pd
	 * @param staff_id
	 * @throws Exception
	 */
	private void loadPrivs(PageData pd, String staff_id, String ip)
			throws Exception {
		// Rights are added to the context's privilege map without clearing it first, so entries
		// from an earlier load remain.
		AppContext ctx = (AppContext) pd.getContext();

		// Rows from modes "1" and "2" are stored with RIGHT_CODE as both key and value; the
		// context id "1234" is passed on every call.
		IDataset privs = getPrivs(pd, "1", staff_id, ip, "1234");
		for (int i = 0; i < privs.size(); i++) {
			IData tmp = privs.getData(i);
			ctx.getPrivMap().put(tmp.get("RIGHT_CODE"), tmp.get("RIGHT_CODE"));
		}

		privs = getPrivs(pd, "2", staff_id, ip, "1234");
		for (int i = 0; i < privs.size(); i++) {
			IData tmp = privs.getData(i);
			ctx.getPrivMap().put(tmp.get("RIGHT_CODE"), tmp.get("RIGHT_CODE"));
		}

		// Modes "3" and "4" store DATA_CODE mapped to RIGHTCLASS; when a code repeats, the class
		// that compares greater as a string is kept.
		privs = getPrivs(pd, "3", staff_id, ip, "1234");
		for (int i = 0; i < privs.size(); i++) {
			IData tmp = privs.getData(i);

			String data_code = (String) tmp.get("DATA_CODE");
			String rightclass = (String) tmp.get("RIGHTCLASS");

			String extrightclass = (String) ctx.getPrivMap().get(data_code);
			// compareTo is positive when rightclass sorts after the stored value, so with a stored
			// "1" a new "2" gives 1 and replaces it, while a new "0" or a repeated "1" leaves it.
			if (extrightclass == null || rightclass.compareTo(extrightclass) >= 1)
				ctx.getPrivMap().put(data_code, rightclass);
		}

		privs = getPrivs(pd, "4", staff_id, ip, "1234");
		for (int i = 0; i < privs.size(); i++) {
			IData tmp = privs.getData(i);

			String data_code = (String) tmp.get("DATA_CODE");
			String rightclass = (String) tmp.get("RIGHTCLASS");

			String extrightclass = (String) ctx.getPrivMap().get(data_code);
			if (extrightclass == null || rightclass.compareTo(extrightclass) >= 1)
				ctx.getPrivMap().put(data_code, rightclass);
		}
	}

	/**
	 * Packs the mode, staff id, client IP and context id into X_-prefixed parameters for the
	 * rights query on the "sdcen1" connection.
	 */
	public IDataset getPrivs(PageData pd, String getMode, String staffId,
			String ip, String contextId) throws Exception {
		IData inparam = new DataMap();
		inparam.put("X_GETMODE", getMode);
		inparam.put("STAFF_ID", staffId);
		inparam.put("X_STATICIP", ip);
		inparam.put("X_CONTEXT_ID", contextId);
		SecurityDAO staffRight = new SecurityDAO(pd, "sdcen1");
		return staffRight.queryStaffRight(pd, inparam);
	}

	/**
	 * 在TL_M_STAFFLOG表中增加一条操作记录，并返回该操作记录的日志号
	 * 
	 * @param pd
	 * @param staff_id
	 *            工号
	 * @param ip
	 * @param remark
	 *            备注
	 * @return log_id 日志号
	 * @throws Exception
	 */
	public String createStaffLog(PageData pd, String staff_id, String ip,
			String remark) throws Exception {
		// The row is inserted through the default connection, while the log id is drawn on
		// "sdcen1".
		SecurityDAO dao = new SecurityDAO(pd);
		// The staff's earlier log rows are updated before the insert, so the row created here is
		// not yet present when that update runs.
		updateStaffLogByStaffId(pd, staff_id);

		// 生成日志号
		String log_id = (new SecurityDAO(pd, "sdcen1")).getStaffLogId();
		IData data = new DataMap();
		data.put("LOG_ID", log_id);
		data.put("STAFF_ID", staff_id);
		data.put("IN_TIME", dao.getSysTime());
		data.put("SUBSYS_CODE", pd.getContext().getSubSysCode());
		data.put("IN_IP", ip);
		data.put("REMARK", remark);
		dao.insert("TL_M_STAFFLOG", data);
		return log_id;
	}

	/**
	 * 在TL_M_STAFFLOG_PLUS表中记录登录日志
	 * 
	 * @param pd
	 * @param logid
	 *            日志流水号 为空则表示产生新的日志流水号 不为空则表示逐次追加登录信息
	 * @param staff_id
	 *            工号
	 * @param ip
	 * @param remark
	 *            备注
	 * @param in_mode_code
	 *            登录模式
	 * @param result_code
	 *            登录结果
	 * @return log_id 日志号
	 * @throws Exception
	 */
	public String createStaffLogPlus(PageData pd, String logid,
			String staff_id, String ip, String remark, String in_mode_code,
			String result_code, String in_eparchy_code) throws Exception {
		SecurityDAO dao = new SecurityDAO(pd);
		// 未传入日志号时生成新的日志号
		String log_id = (logid == null ? (new SecurityDAO(pd, "sdcen1"))
				.getStaffLogId() : logid);
		IData data = new DataMap();
		data.put("LOG_ID", log_id);
		data.put("STAFF_ID", staff_id);
		data.put("IN_TIME", dao.getSysTime());
		data.put("SUBSYS_CODE", pd.getContext().getSubSysCode());
		data.put("IN_IP", ip);
		data.put("IN_MODE_CODE", in_mode_code);
		data.put("RESULT_CODE", result_code);
		// The remark fills both RESULT_INFO and REMARK, and TERM_IP receives the server name of
		// the current request.
		data.put("RESULT_INFO", remark);
		data.put("TERM_IP", pd.getRequest().getServerName());
		data.put("REMARK", remark);
		data.put("IN_EPARCHY_CODE", in_eparchy_code);
		dao.insert("TL_M_STAFFLOG_PLUS", data);
		return log_id;
	}

	/**
	 * 更新员工操作日志表的OUT_TIME及REMARK字段
	 * 
	 * @param pd
	 * @param log_id
	 * @param remark
	 * @throws Exception
	 */
	public boolean updateStaffLog(PageData pd, String log_id, String remark)
			throws Exception {
		SecurityDAO dao = new SecurityDAO(pd);
		IData data = new DataMap();
		data.put("LOG_ID", log_id);
		data.put("SUBSYS_CODE", pd.getContext().getSubSysCode());
		data.put("OUT_TIME", dao.getSysTime());
		data.put("REMARK", remark);
		// The save is keyed on LOG_ID and sets the logout time and remark, with SUBSYS_CODE taken
		// from the current context.
		return dao.save("TL_M_STAFFLOG", data, new String[] { "LOG_ID" });
	}

	/**
	 * 更新员工操作日志表的REMARK字段（多平台）
	 * @param pd
	 * @param log_id
	 * @param remark
	 * @return
	 * @throws Exception
	 */
	public boolean updateStaffLogPlus(PageData pd, String log_id, String remark)
			throws Exception {
		SecurityDAO dao = new SecurityDAO(pd);
		IData data = new DataMap();
		data.put("LOG_ID", log_id);
		data.put("REMARK", remark);
		// Only REMARK is set here, keyed on LOG_ID; unlike updateStaffLog, no logout time is
		// written.
		return dao.save("TL_M_STAFFLOG_PLUS", data, new String[] { "LOG_ID" });
	}
	
	/**
	 * 按工号更新员工操作日志表中的登录记录
	 * 
	 * @param pd
	 * @throws Exception
	 */
	public void updateStaffLogByStaffId(PageData pd, String staff_id)
			throws Exception {

		SecurityDAO dao = new SecurityDAO(pd);
		dao.updateStaffLogByStaffId(staff_id);

	}

	/**
	 * 根据服务号码取所属地区编码
	 */
	public String getAreaCodeBySerialNumber(PageData pd, String serial_number)
			throws Exception {
		SecurityDAO dao = new SecurityDAO(pd, "sdcen1");
		return dao.getAreaCodeBySerialNumber(serial_number);
	}

	public String getEparchyBySN(PageData pd, String serial_number)
			throws Exception {
		SecurityDAO dao = new SecurityDAO(pd, "sdcen1");
		return dao.getEparchyBySN(serial_number);
	}

	public IData getStaffIdBySN(PageData pd, String serial_number)
			throws Exception {
		SecurityDAO dao = new SecurityDAO(pd, "sdcen1");
		return dao.getStaffIdBySN(serial_number);
	}

	/**
	 * Login type "2" resolves the staff id from the serial number's record and returns an empty
	 * string when that record has no STAFF_ID; null, "1" and any other type return the given
	 * staff_id.
	 */
	public String getStaffIdByLoginType(PageData pd, String login_type,
			String staff_id, String serial_number) throws Exception {
		if (login_type == null)
			return staff_id;
		if (login_type.equals("1"))
			return staff_id;
		if (login_type.equals("2")) {
			IData info = getStaffIdBySN(pd, serial_number);
			return info.getString("STAFF_ID", "");
		}
		return staff_id;
	}

	/**
	 * 获取员工登录日志信息
	 * 
	 * @param pd
	 * @param staff_id
	 * @param log_id
	 * @return
	 * @throws Exception
	 */
	public IData getStaffLogById(PageData pd, String staff_id, String log_id)
			throws Exception {
		SecurityDAO dao = new SecurityDAO(pd);
		return dao.getStaffLogById(staff_id, log_id);
	}

	/**
	 * 获取所有授权菜单
	 * 
	 * @param pd
	 * @return
	 * @throws Exception
	 */
	public IData getAuthMenus(PageData pd) throws Exception {
		SecurityDAO dao = new SecurityDAO(pd, "sdcen1");
		IDataset dataset = dao.getAuthMenus();
		IData menus = new DataMap();
		// Builds a map from page name to a comma-joined list of right codes.
		for (int i = 0; i < dataset.size(); i++) {
			String right_code = (String) dataset.get(i, "RIGHT_CODE", "");
			String page_name = (String) dataset.get(i, "MOD_NAME", "");
			if (page_name.indexOf("?service=page/") != -1) {
				// 14 is the length of "?service=page/", so the name starts right after its last
				// occurrence and ends before the first "&"; "main?service=page/a.B&x=1" becomes
				// "a.B".
				page_name = page_name.substring(page_name
						.lastIndexOf("?service=page/") + 14);
				if (page_name.indexOf("&") != -1)
					page_name = page_name.substring(0, page_name.indexOf("&"));
				// A page reached by several rights keeps them all, newest first; rows whose
				// MOD_NAME lacks the marker are skipped.
				if (menus.containsKey(page_name))
					right_code = right_code + ","
							+ menus.get(page_name);
				menus.put(page_name, right_code);
			}
		}
		return menus;
	}

}
