/*
 * Builds and runs the SQL for the info module on top of AppEntity's query and batch helpers. SMS
 * notices are written as batch inserts into a notice table whose name comes from configuration.
 * Info records, their per-receiver instances, address groups and staff are read or written through
 * plain and named-bind queries. Each SMS row in the array and dataset forms of sendSms takes its
 * own id from getSmsSendId, so n rows cost n id queries before the single executeBatch. Staff and
 * department ids on every SMS row come from the page context held in pd.
 */
package com.ralsarex.component.bean.info;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;

public class InfoDAO extends AppEntity
{

	public InfoDAO(PageData pd) throws Exception {
		super(pd);
	}
	
	public InfoDAO(PageData pd, String connName)
			throws Exception {
		super(pd, connName);
	}

	/**
	 * 短信的InsertSQL
	 * @return
	 * @throws Exception
	 */
	public String getInsSmsSQL() throws Exception
	{
		// 表名
		String tableName = common.getProperty("wadeconfig.xml", "sms/name", "TI_O_SMS");
		
        StringBuffer sql = new StringBuffer();
        
        sql.append("insert into " +tableName);
        sql.append("(SMS_NOTICE_ID,PARTITION_ID,EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,SMS_NET_TAG,"
        	+ "CHAN_ID,SEND_OBJECT_CODE,SEND_TIME_CODE,SEND_COUNT_CODE,RECV_OBJECT_TYPE,RECV_OBJECT,"
        	+ "RECV_ID,SMS_TYPE_CODE,SMS_KIND_CODE,NOTICE_CONTENT_TYPE,NOTICE_CONTENT,REFERED_COUNT,"
        	+ "FORCE_REFER_COUNT,FORCE_OBJECT,FORCE_START_TIME,FORCE_END_TIME,SMS_PRIORITY,REFER_TIME,"
        	+ "REFER_STAFF_ID,REFER_DEPART_ID,DEAL_TIME,DEAL_STAFFID,DEAL_DEPARTID,DEAL_STATE,REMARK,"
        	+ "REVC1,REVC2,REVC3,REVC4,MONTH,DAY) ");
        sql.append(" values ( ");
        sql.append(" :SMS_NOTICE_ID, ");
        // PARTITION_ID is the notice id modulo 1000, so id 123456 lands in partition 456; the id
        // must be a numeric string or TO_NUMBER fails.
        sql.append(" mod(TO_NUMBER(:SMS_NOTICE_ID),'1000'), ");
        sql.append(" :EPARCHY_CODE, ");
        // BRAND_CODE is always written as null.
        sql.append(" null, ");
        sql.append(" :IN_MODE_CODE, ");
        sql.append(" :SMS_NET_TAG, ");
        sql.append(" :CHAN_ID, ");
        sql.append(" :SEND_OBJECT_CODE, ");
        sql.append(" :SEND_TIME_CODE, ");
        sql.append(" :SEND_COUNT_CODE, ");
        sql.append(" :RECV_OBJECT_TYPE, ");
        sql.append(" :RECV_OBJECT, ");
        // RECV_ID takes USER_ID as a number, with NVL turning a null into 0.
        sql.append(" NVL(TO_NUMBER(:USER_ID), 0), ");
        sql.append(" :SMS_TYPE_CODE, ");
        sql.append(" :SMS_KIND_CODE, ");
        sql.append(" :NOTICE_CONTENT_TYPE, ");
        sql.append(" :NOTICE_CONTENT, ");
        sql.append(" :REFERED_COUNT, ");
        sql.append(" :FORCE_REFER_COUNT, ");
        sql.append(" :FORCE_OBJECT, ");
        sql.append(" :FORCE_START_TIME, ");
        sql.append(" :FORCE_END_TIME, ");
        sql.append(" :SMS_PRIORITY, ");
        // REFER_TIME here and DEAL_TIME below both take the database clock at insert time, not a
        // caller value.
        sql.append(" SYSDATE, ");
        sql.append(" :REFER_STAFF_ID, ");
        sql.append(" :REFER_DEPART_ID, ");
        sql.append(" SYSDATE, ");
        sql.append(" :DEAL_STAFFID, ");
        sql.append(" :DEAL_DEPARTID, ");
        sql.append(" :DEAL_STATE, ");
        sql.append(" :REMARK, ");
        // REVC1 to REVC4 are always null.
        sql.append(" null, ");
        sql.append(" null, ");
        sql.append(" null, ");
        sql.append(" null, ");
        // MONTH and DAY are split from SYSDATE as plain numbers, 1–12 and 1–31.
        sql.append(" TO_NUMBER(TO_CHAR(SYSDATE,'MM')), ");
        sql.append(" TO_NUMBER(TO_CHAR(SYSDATE,'DD')) ");
        sql.append(" ) ");

        return sql.toString();
	}
	
	/**
	 * 发送短信
	 * @param eparchys
	 * @param user_ids
	 * @param serial_numbers
	 * @param contents
	 * @param force_objects
	 * @param chan_ids
	 * @throws Exception
	 */
	public void sendSms(String[] eparchys, String[] user_ids, String[] serial_numbers, String[] contents,
			String[] force_objects, String[] chan_ids) throws Exception
	{
		// Delegates with no delivery window, so every row binds FORCE_START_TIME and
		// FORCE_END_TIME as empty strings.
		sendSms(eparchys, user_ids, serial_numbers, contents, force_objects, chan_ids, null, null);
	}
	//发送短信，加送达时间
	public void sendSms(String[] eparchys, String[] user_ids, String[] serial_numbers, String[] contents,
			String[] force_objects, String[] chan_ids,String[] force_start_time, String[] force_end_time) throws Exception
	{
		String sql = getInsSmsSQL();
		
		// One batch row per serial number; eparchys, contents and any non-null optional array must
		// hold at least serial_numbers.length entries, or indexing throws
		// ArrayIndexOutOfBoundsException.
		Parameter[] params = new Parameter[serial_numbers.length];
		
		for (int i = 0; i < params.length; i++)
		{
			// Each row gets its own id from the sequence query; if that query returns no row the
			// id is an empty string.
			String sms_notice_id = getSmsSendId();
			params[i] = new Parameter();
			// Values are added in the placeholder order of getInsSmsSQL: the id twice (notice id,
			// then the source of its partition), then eparchy, in-mode, net tag, channel, and so
			// on down to REMARK.
			params[i].add(sms_notice_id);
			params[i].add(sms_notice_id);
			params[i].add(eparchys[i]);
			params[i].add("0");
			params[i].add("0");
			// A null optional array gives every row a fixed value: channel "0000", and "" for user
			// id, force object and window times.
			params[i].add(chan_ids == null ? "0000" : chan_ids[i]);
			params[i].add("00");
			params[i].add("1");
			params[i].add("1");
			params[i].add("00");
			params[i].add(serial_numbers[i]);
			params[i].add(user_ids == null ? "" : user_ids[i]);
			params[i].add("20");
			params[i].add("02");
			params[i].add("0");
			params[i].add(contents[i]);
			params[i].add("1");
			params[i].add("1");
			params[i].add(force_objects == null ? "" : force_objects[i]);
			params[i].add(force_start_time == null ? "" : force_start_time[i]);
			params[i].add(force_end_time == null ? "" : force_end_time[i]);
			params[i].add("1000");
			// Both the submitting and the handling staff and department are the current context's.
			params[i].add(pd.getContext().getStaffId());
			params[i].add(pd.getContext().getDeptId());
			params[i].add(pd.getContext().getStaffId());
			params[i].add(pd.getContext().getDeptId());
			params[i].add("0");
			params[i].add("WADE");
		}
		
		// All rows go to the database in one batch call after the loop.
		executeBatch(sql.toString(), params);
	}
	
	/**
	 * 发送短信
	 * @param params
	 * @throws Exception
	 */
	public void sendSms(IDataset params) throws Exception
	{
		// A null or empty dataset returns before any sequence or insert call.
		if (params == null || params.isEmpty())
		{
			return;
		}
		
		String sql = getInsSmsSQL();
		
		// Each map in params is filled in place, so after the call the caller's maps hold the
		// generated SMS_NOTICE_ID and the defaults.
		for (int i = 0; i < params.size(); i++) {
			IData param = params.getData(i);
			
			// EPARCHY_CODE keeps the caller's value and falls back to the context's eparchy only
			// when the key is missing.
			String eparchy_code = param.getString("EPARCHY_CODE",pd.getContext().getEpachyId());
			String sms_notice_id = getSmsSendId();
			
			// CHAN_ID, USER_ID, NOTICE_CONTENT and FORCE_OBJECT are not set here and are taken as
			// they are from each map.
			param.put("SMS_NOTICE_ID", sms_notice_id);
			param.put("EPARCHY_CODE", eparchy_code);
			param.put("IN_MODE_CODE", "0");
			param.put("SMS_NET_TAG", "0");
			param.put("SEND_OBJECT_CODE", "00");
			param.put("SEND_TIME_CODE", "1");
			param.put("SEND_COUNT_CODE", "1");
			param.put("RECV_OBJECT_TYPE", "00");
			// RECV_OBJECT prefers an explicit RECV_OBJECT, then SERIAL_NUMBER, then "0"; a map
			// with only SERIAL_NUMBER set gets that number as the receiver.
			param.put("RECV_OBJECT", param.getString("RECV_OBJECT", param.getString("SERIAL_NUMBER", "0")));
			param.put("SMS_TYPE_CODE", "20");
			param.put("SMS_KIND_CODE", "02");
			param.put("NOTICE_CONTENT_TYPE", "0");
			param.put("REFERED_COUNT", "1");
			param.put("FORCE_REFER_COUNT", "1");
			// Re-putting the window times with a "" default makes both named binds present in
			// every map.
			param.put("FORCE_START_TIME", param.getString("FORCE_START_TIME", ""));
			param.put("FORCE_END_TIME", param.getString("FORCE_END_TIME", ""));
			param.put("SMS_PRIORITY", "1000");
			param.put("REFER_STAFF_ID", pd.getContext().getStaffId());
			param.put("REFER_DEPART_ID", pd.getContext().getDeptId());
			param.put("DEAL_STAFFID", pd.getContext().getStaffId());
			param.put("DEAL_DEPARTID", pd.getContext().getDeptId());
			param.put("DEAL_STATE", "0");
			param.put("REMARK", "WADE");
		}
		
		// The same named-bind statement as the array forms runs once per map in the dataset.
		executeBatch(sql.toString(), params);
	}
	
	/**
	 * 发送短信
	 * @param eparchys
	 * @param serial_numbers
	 * @param contents
	 * @throws Exception
	 */
	public void sendSms(String[] eparchys, String[] serial_numbers, String[] contents) throws Exception
	{
		//表名
		String tableName = common.getProperty("wadeconfig.xml", "sms/name", "TI_O_SMS");
		
        // This form writes a shorter column set with positional binds and lets the database draw
        // the id from SEQ_SMSSEND_ID inside the insert, so no getSmsSendId call is made.
        StringBuffer sql = new StringBuffer();
        //insert语句
        sql.append("insert into " +tableName);
        sql.append("(SMS_NOTICE_ID, EPARCHY_CODE, IN_MODE_CODE, SMS_CHANNEL_CODE, SEND_OBJECT_CODE, SEND_TIME_CODE, SEND_COUNT_CODE, RECV_OBJECT_TYPE, RECV_OBJECT, ID, SMS_TYPE_CODE, SMS_KIND_CODE, NOTICE_CONTENT_TYPE, NOTICE_CONTENT, FORCE_REFER_COUNT, SMS_PRIORITY, REFER_TIME, DEAL_TIME, DEAL_STATE, REFER_STAFF_ID, REFER_DEPART_ID)");
        // Seven ? binds, filled per row in order: eparchy, channel code, receiver, kind code,
        // content, staff id, department id.
        sql.append(" values (f_uip_getseqid('SEQ_SMSSEND_ID'), ?, '0', ?, 1, 1, 1, '00', ?, 1, '41', ?, '0', ?, 1, 0, sysdate, sysdate, '0', ?, ?)");
        
		// eparchys and contents must be at least as long as serial_numbers.
		Parameter[] params = new Parameter[serial_numbers.length];
		
		for (int i = 0; i < params.length; i++)
		{
			params[i] = new Parameter();
			params[i].add(eparchys[i]);
			// Channel code is fixed at "12" for every row.
			params[i].add("12");
			params[i].add(serial_numbers[i]);
                  // Kind code is "01" when the context province is HBEI and "02" for any other or
                  // null province.
                  if ("HBEI".equals(pd.getContext().getProvinceId()))
                  {
                      params[i].add("01");      //湖北短信处理不一样
                  }
                  else
                  {
			      params[i].add("02");
                  }
                  params[i].add(contents[i]);
			params[i].add(pd.getContext().getStaffId());
			params[i].add(pd.getContext().getDeptId());
		}
		
		executeBatch(sql.toString(), params);
	}
	
	/**
	 * Arguments are bound status first, then id, matching the SET and WHERE order.
	 */
	public void modifyInststanceStatus(String inst_id, String inst_status) throws Exception
	{
		String sql = "update TF_F_INFO_INSTANCE set INST_STATUS = ? where INST_ID = ?";
		
		executeUpdate(sql, new Object[] { inst_status, inst_id });
	}
	
	public IData getSerialNumbersByStaffs(String[] staffs) throws Exception
	{
		IData numbers = new DataMap();
		
		StringBuffer varstr = new StringBuffer();
		
		// One ? per staff id, joined by commas; three staffs give "?,?,?".
		for (int i = 0; i < staffs.length; i++) {
			varstr.append("?" + (i != staffs.length - 1?",":""));
		}
		
		StringBuffer sql = new StringBuffer();
		
		// decode takes the manager-table number when the outer join found a manager row, and the
		// staff's own number otherwise.
		sql.append("select staff.STAFF_ID, decode(manager.CUST_MANAGER_ID, null, staff.SERIAL_NUMBER, manager.SERIAL_NUMBER) SERIAL_NUMBER from TD_M_STAFF staff, TF_F_CUST_MANAGER_STAFF manager");
		// (+) is Oracle's outer-join marker, so staff without a manager row still come back.
		sql.append(" where staff.STAFF_ID = manager.CUST_MANAGER_ID(+)");
		sql.append(" and staff.STAFF_ID in (" + varstr + ")");
		
		IDataset dataset = queryList(sql.toString(), staffs);
		
		for (int i = 0; i < dataset.size(); i++)
		{
			IData data = (IData) dataset.get(i);
			
			String staff_id = (String) data.get("STAFF_ID");
			String serial_number = (String) data.get("SERIAL_NUMBER");
			
			// Staff with no number in either table are left out, so callers cannot assume every
			// requested id is a key of the result.
			if (serial_number != null)
			{
				numbers.put(staff_id, serial_number);
			}
		}
		
		return numbers;
	}
	
	/**
	 * Joins an instance to its info record and returns the first row, or null when the instance id
	 * matches nothing.
	 */
	public IData queryInfo(String inst_id) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		
		sql.append("select * from TF_F_INFO info,TF_F_INFO_INSTANCE inst");
		sql.append(" where info.INFO_ID = inst.INFO_ID");
		sql.append(" and inst.INST_ID = ?");
		
		IDataset dataset = queryList(sql.toString(), new Object[] { inst_id });
		
		return dataset.size() > 0 ? (IData) dataset.get(0) : null;
	}
	
	public IDataset queryInstsByInfo(String info_id) throws Exception
	{
		String sql = "select * from TF_F_INFO_INSTANCE where INFO_ID = ?";
		
		return queryList(sql, new Object[] { info_id });
	}
	
	public IDataset queryInfos(IData param, Pagination pagination) throws Exception
	{
		// RECE_OBJ_TYPE must be present in param; the equals calls below dereference it.
		String rece_obj_type = (String) param.get("RECE_OBJ_TYPE");
		String info_type = (String)param.get("INFO_TYPE");
		
		// A non-empty MAX_NUM wraps the whole query so the row limit applies after ordering;
		// Oracle assigns rownum before ORDER BY, so limiting the inner query would cut rows before
		// they are sorted.
		String maxNum = param.getString("MAX_NUM");
		
		SQLParser parser = new SQLParser(param);
		
		if(maxNum != null && !maxNum.equals(""))
		{
			parser.addSQL(" select * from (");
		}
		
		parser.addSQL("select info.*,inst.INST_ID,inst.INST_STATUS,inst.RECE_OBJ_TYPE,inst.RECE_OBJ,inst.SEND_TIME");
		parser.addSQL(" from TF_F_INFO info,TF_F_INFO_INSTANCE inst");
		parser.addSQL(" where info.INFO_ID = inst.INFO_ID");
		parser.addSQL(" and info.INFO_TYPE = :INFO_TYPE");
		parser.addSQL(" and info.INFO_AUTH = :INFO_AUTH");
		parser.addSQL(" and info.INFO_SIGN = :INFO_SIGN");
		// Province HNAN skips the info status filter and lists infos in every status.
		if (!"HNAN".equals(pd.getContext().getProvinceId()))
		{
			parser.addSQL(" and info.INFO_STATUS = :INFO_STATUS");		
		}
		parser.addSQL(" and info.INFO_TOPIC like '%' || :INFO_TOPIC || '%'");
		parser.addSQL(" and inst.SEND_TIME >= to_date(:START_DATE, 'yyyy-mm-dd')");
		// Comparing below END_DATE plus one day keeps every send time on END_DATE itself, whatever
		// its hour.
		parser.addSQL(" and inst.SEND_TIME < to_date(:END_DATE, 'yyyy-mm-dd') + 1");
		
		// Staff receivers match the instance receiver exactly.
		if (rece_obj_type.equals(InfoFactory.RECE_OBJ_TYPE_STAFF))
		{
			parser.addSQL(" and inst.RECE_OBJ = :RECE_OBJ");
		}
		if (rece_obj_type.equals(InfoFactory.RECE_OBJ_TYPE_AREA))
		{
			// Area receivers match when the instance's area frame is a prefix of the requested
			// area's frame, so an info sent to an area is found for that area and for any area
			// whose frame extends it.
			parser.addSQL(" and exists (select area.AREA_CODE from TD_M_AREA area where area.AREA_CODE = :RECE_OBJ and area.AREA_FRAME like (select AREA_FRAME from TD_M_AREA where AREA_CODE = inst.RECE_OBJ) || '%')");
		}
		
		parser.addSQL(" and inst.RECE_OBJ_TYPE = :RECE_OBJ_TYPE");
		parser.addSQL(" and inst.INST_STATUS = :INST_STATUS");
		// Any receiver type but area sorts by INST_STATUS first, and message type "1" adds
		// INST_STATUS again: staff messages give "inst.INST_STATUS, inst.INST_STATUS,
		// inst.SEND_TIME desc", area bulletins only "inst.SEND_TIME desc".
		parser.addSQL(" order by ");
		if (!rece_obj_type.equals(InfoFactory.RECE_OBJ_TYPE_AREA))
		{
			parser.addSQL(" inst.INST_STATUS, ");
		}
		if ("1".equals(info_type))
		{
			parser.addSQL(" inst.INST_STATUS, ");
		}
		parser.addSQL(" inst.SEND_TIME desc ");
		
		if(maxNum != null && !maxNum.equals(""))
		{
			// 行数上限作为绑定变量传入
			parser.addSQL(") where rownum <= :MAX_NUM");
		}
		
		return queryList(parser, pagination);
	}
	
	/**
	 * Lists the address groups made by one creator, oldest first.
	 */
	public IDataset queryAddressGroups(IData param, Pagination pagination) throws Exception
	{
		SQLParser parser = new SQLParser(param);
		
		parser.addSQL("select * from TF_F_ADDRESS_GROUP grp");
		parser.addSQL(" where grp.CREATE_STAFF_ID = :CREATE_STAFF_ID");
		parser.addSQL(" order by grp.CREATE_TIME");
		
		return queryList(parser, pagination);
	}
	
	/**
	 * Resolves address-group members with their staff, department and area names; name filters are
	 * substring matches and the newest entries come first.
	 */
	public IDataset queryAddresss(IData param, Pagination pagination) throws Exception
	{
		SQLParser parser = new SQLParser(param);
		
		parser.addSQL("select grp.GROUP_ID, grp.GROUP_NAME, staff.STAFF_ID, staff.STAFF_NAME, staff.SERIAL_NUMBER, staff.SEX, dept.DEPART_ID, dept.DEPART_NAME, area.AREA_CODE, area.AREA_NAME from TF_F_ADDRESS addr, TF_F_ADDRESS_GROUP grp, TD_M_STAFF staff, TD_M_DEPART dept, TD_M_AREA area");
		parser.addSQL(" where addr.GROUP_ID = grp.GROUP_ID");
		parser.addSQL(" and addr.STAFF_ID = staff.STAFF_ID");
		parser.addSQL(" and staff.DEPART_ID = dept.DEPART_ID");
		parser.addSQL(" and dept.AREA_CODE = area.AREA_CODE");
		parser.addSQL(" and addr.GROUP_ID = :GROUP_ID");
		parser.addSQL(" and addr.CREATE_STAFF_ID = :CREATE_STAFF_ID");
		parser.addSQL(" and staff.STAFF_NAME like '%' || :STAFF_NAME || '%'");
		parser.addSQL(" and staff.STAFF_ID = :STAFF_ID");
		parser.addSQL(" and dept.DEPART_NAME like '%' || :DEPART_NAME || '%'");
		parser.addSQL(" and dept.DEPART_ID = :DEPART_ID");
		parser.addSQL(" and area.AREA_NAME like '%' || :AREA_NAME || '%'");
		parser.addSQL(" and area.AREA_CODE = :AREA_CODE");
		parser.addSQL(" order by addr.CREATE_TIME DESC");
		
		return queryList(parser, pagination);
	}
	
  /**
   * 获取发射的id
   * @return
   * @throws Exception
   */
    public String getSmsSendId() throws Exception{
    	// Draws one value from SEQ_SMSSEND_ID through the database function, one round trip per
    	// call.
    	String sql = "select f_uip_getseqid('SEQ_SMSSEND_ID') SMSSEND_ID from dual";
    	
    	IDataset ds = queryList(sql);
    	// No row yields "" instead of null, so callers always get a string.
    	if(ds != null && ds.size() > 0){
    		return ds.getData(0).getString("SMSSEND_ID", "");
    	}else{
    		return "";
    	}
    }
    
    /**
     * 根据条件查询工号
     * @param param
     * @return
     * @throws Exception
     */
    public IDataset querySmsStaffs(IData param) throws Exception
    {
        SQLParser parser = new SQLParser(param);
        
        parser.addSQL(" select t.staff_id, t.eparchy_code, t.staff_name, t.serial_number, t.manager_staff_id, t.staff_group_id, t.cust_manager_flag");
        parser.addSQL(" from td_m_staff t");
        // Only staff with dimission tag and login flag 0, an 11-character number and today within
        // their start and end dates are listed; the other filters come from param.
        parser.addSQL(" where t.dimission_tag = 0");
        parser.addSQL(" and t.login_flag = 0");
        parser.addSQL(" and t.manager_staff_id=:MANAGER_STAFF_ID");
        parser.addSQL(" and t.staff_group_id=:STAFF_GROUP_ID");
        parser.addSQL(" and t.cust_manager_flag=:CUST_MANAGER_FLAG");
        parser.addSQL(" and t.serial_number is not null");
        parser.addSQL(" and length(t.serial_number) = 11");
        parser.addSQL(" and sysdate between t.start_date and t.end_date");
        
        return queryList(parser);
    }
    
	public void insertInfoInstByArea(IData param)
	throws Exception
	{
		
		// INFO_ID and SEND_TIME fall back to a new sequence value and the current system time when
		// absent from param.
		String info_id = param.getString("INFO_ID", getSequence("SEQ_INFO_ID"));
		String send_time = param.getString("SEND_TIME", common.getSysTime());
		// The month is cut from send_time with the MM pattern and stored on every row.
		String send_month = common.decodeTimestamp("MM", send_time);
		String eparchy_code = param.getString("INST_EPARCHY_CODE", "");
		StringBuffer sql = new StringBuffer();
		
		// A single INSERT ... SELECT creates one instance per matching staff row, each with its
		// own seq_inst_id value.
		sql.append("insert into tf_f_info_instance ( select ");
		sql.append("seq_inst_id.nextval, ");
		sql.append("?, ");
		sql.append("'0', ");
		sql.append("staff_id, ");
		// The literal '2' is the same value as InfoFactory.RECE_OBJ_TYPE_STAFF, paired with the
		// staff_id selected above.
		sql.append("'2', ");
		sql.append("to_date(?, 'yyyy-mm-dd HH24:mi:ss'), ");
		sql.append("?");
		sql.append(" from td_m_staff where ");
		// Only staff with DIMISSION_TAG and LOGIN_FLAG both '0' get an instance.
		sql.append("DIMISSION_TAG='0' ");
		sql.append("and LOGIN_FLAG='0' ");
		// Staff qualify when their city's area frame contains eparchy_code anywhere.
		sql.append("and CITY_CODE in (select AREA_CODE from td_m_area where AREA_FRAME like '%' || ? || '%')");
		sql.append(")");
		
		// Binds in order: info id, send time (which must fit yyyy-mm-dd HH24:mi:ss), month,
		// eparchy code.
		executeUpdate(sql.toString(), new Object[] { info_id, send_time, send_month, eparchy_code });
	}
}
