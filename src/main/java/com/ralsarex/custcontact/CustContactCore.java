/*
 * Records customer-contact events in the database over a JDBC connection that the caller supplies.
 * A contact is opened as a main record, can gain trace rows, and is later marked ended.
 * startCustContact first asks isNeedCustContact whether tag and limit configuration call for a
 * contact. It then draws an id from f_sys_getseqid, inserts the main row in state "S" and calls
 * p_csm_staffcontact. custContact inserts a trace row and moves the main record to "D" through
 * p_csm_changecontact, and endCustContact sets "E" through the same procedure. "-1" is the
 * sentinel id for a skipped or failed start, and the later calls return early when given it.
 */
package com.ralsarex.custcontact;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Holds no per-call data besides the logger; each public method takes the connection as its first
 * argument, returns early when it is null, and closes only the statements it creates, never the
 * connection.
 */
public class CustContactCore {

	/**
	 * Passed to p_csm_changecontact by endCustContact as the new state of the main record.
	 */
	public static final String CC_STATE_END = "E";//E:结束

	/**
	 * Bound as contact_state when startCustContact inserts the main row, so every new contact
	 * begins in this state.
	 */
	public static final String CC_STATE_START = "S";//S:发起

	/**
	 * Passed to p_csm_changecontact by custContact each time a trace row is inserted.
	 */
	public static final String CC_STATE_DURING = "D";//D:处理

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name; every
	 * exception caught in this class is logged here rather than rethrown.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

    /**
     * 检测是否需要做默认的客户联系，检测区域限制配置信息、标记配置，决定是否需要添加客户联系
     * @param conn
     * @param eparchyCode:业务代码
     * @param tradeEparchyCode
     * @param tradeCityCode
     * @param tradeDepartId
     * @param tradeStaffId
     * @param inModeCode
     * @param inMediaCode
     * @param contactMode
     */
	public boolean isNeedCustContact(Connection conn,String eparchyCode, String tradeEparchyCode,
			String tradeCityCode, String tradeDepartId, String tradeStaffId, String inModeCode,
			String inMediaCode, String contactMode) {
		// With no connection there is nothing to query, so the answer is "no contact needed";
		// startCustContact then also returns "-1".
		if(conn == null){
			return false;
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		try {
			
			// Reads the default-contact tag for the given eparchy or the wildcard 'ZZZZ', limited
			// to rows in use whose date window contains the database's current time. Only the
			// first row returned is read, and with no ORDER BY the choice between a 'ZZZZ' row and
			// a specific row is left to the database.
			stmt = conn.prepareStatement(
					"SELECT TAG_CHAR  FROM TD_S_TAG "+
					"where tag_code='CS_DEFAULT_CUST_CONTACT' "+
					"and eparchy_code in ('ZZZZ',?) "+
					"and use_tag='0' and sysdate between start_date and end_date");
			// "N" is the tag used when no configuration row exists, and it also serves as the
			// value the second query compares against.
			String tempTagSet = "N";
			stmt.setString(1, eparchyCode);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				tempTagSet = rs.getString("TAG_CHAR");
			} else {
				tempTagSet = "N";
			}
			
			// Finds whether any limit row matches the trading context, where '*' in a column
			// matches any value, and has an ALLOW_TYPE different from the tag; rownum<2 stops at
			// one row because only existence is tested.
			StringBuffer sqlbuffer = new StringBuffer();
			sqlbuffer.append("select ALLOW_TYPE TAG_CHAR from td_s_custcontact_limit ");
			sqlbuffer.append(" where (eparchy_code ='*' or eparchy_code= ? /*:VTRADE_EPARCHY_CODE*/)");
			sqlbuffer.append(" and (city_code='*' or city_code=? /*:VTRADE_CITY_CODE*/) ");
			sqlbuffer.append(" and (depart_id='*' or depart_id=? /*:VTRADE_DEPART_ID*/) ");
			sqlbuffer.append(" and (staff_id='*' or staff_id=? /*:VTRADE_STAFF_ID*/) ");
			sqlbuffer.append(" and (in_mode_code='*' or in_mode_code=? /*:VIN_MODE_CODE*/)");
			sqlbuffer.append(" and (in_media_code='*' or in_media_code=? /*:VIN_MEDIA_CODE*/)");
			sqlbuffer.append(" and (contact_mode='*' or contact_mode=? /*:VCONTACT_MODE*/)");
			sqlbuffer.append(" and (allow_type!=? /*:VALLOW_TYPE*/) and rownum<2");
			
			stmt2 = conn.prepareStatement(sqlbuffer.toString());
			stmt2.setString(1, tradeEparchyCode);
			stmt2.setString(2, tradeCityCode);
			stmt2.setString(3, tradeDepartId);
			stmt2.setString(4, tradeStaffId);
			stmt2.setString(5, inModeCode);
			stmt2.setString(6, inMediaCode);
			stmt2.setString(7, contactMode);
			// The tag is bound as the excluded ALLOW_TYPE, so a row is found only when some
			// matching limit disagrees with the default.
			stmt2.setString(8, tempTagSet);
			ResultSet rs2 = stmt2.executeQuery();
			// Decision table: tag "N" with a disagreeing limit row gives true, and tag "N" with
			// none gives false. Any other tag gives false when a disagreeing row exists and true
			// when none does. For example, tag "N" plus a matching row with ALLOW_TYPE "1" returns
			// true.
			if (rs2.next()) {
				if (tempTagSet.equals("N")) {
					return true;
				} else {
					return false;
				}
			} else {
				if (!tempTagSet.equals("N")) {
					return true;
				} else {
					return false;
				}
			}

		} catch (Exception e) {
			// After a query error the exception is only logged and control falls through to the
			// final return, so the caller proceeds as if a contact is needed.
			log.error(e.getMessage(), e);
		} finally {
			// closeStatement accepts null, which covers stmt2 when the first query fails before
			// the second statement is prepared.
			closeStatement(stmt);
			closeStatement(stmt2);
		}
		return true;
	}

    /**
     * 发起客户联系
     * @param conn
     * @param tradeEparchyCode:登录工号归属业务区编码
     * @param tradeCityCode:对应的地市
     * @param tradeDepartId:工号所属的渠道
     * @param tradeStaffId:登录工号
     * @param custId:客户标识
     * @param custName:客户名称
     * @param userId:用户标识
     * @param serialNumber:服务号码或其他商品台帐号码
     * @param productId:主产品标识
     * @param eparchyCode:主产品归属业务区,如果是空，取归属地州业务代码
     * @param cityCode
     * @param contactMode:客户联系渠道编码
     * @param inModeCode:客户联系方式编码
     * @param inMediaCode:客户联系媒体编码
     * @param channelId:客户联系渠道
     * @param subChannelId:客户联系子渠道
     * @param rsrvStr1:备用字段1
     * @param rsrvStr2:备用字段2
     * @param rsrvStr3:备用字段3
     * @param rsrvStr4:备用字段4
     * @param rsrvStr5:备用字段5
     * @param rsrvStr6:备用字段6
     * @param rsrvStr7:备用字段7
     * @param rsrvStr8:备用字段8
     * @param rsrvStr9:备用字段9
     * @param rsrvStr10:备用字段10
     * @param remark
     */
	public String startCustContact(Connection conn, String tradeEparchyCode,
			String tradeCityCode, String tradeDepartId, String tradeStaffId,
			String custId, String custName, String userId, String serialNumber,
			String productId, String eparchyCode, String cityCode,
			String contactMode, String inModeCode, String inMediaCode,
			String channelId, String subChannelId, String rsrvStr1,
			String rsrvStr2, String rsrvStr3, String rsrvStr4, String rsrvStr5,
			String rsrvStr6, String rsrvStr7, String rsrvStr8, String rsrvStr9,
			String rsrvStr10, String remark) {
		// "-1" is the value every caller checks for; custContact and endCustContact skip work when
		// they receive it.
		if(conn == null){
			return "-1";
		}
		
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		CallableStatement stmt3 = null;
		try {
			//检验是否需要进行客户联系
			if (isNeedCustContact(conn,eparchyCode, tradeEparchyCode, tradeCityCode,
					tradeDepartId, tradeStaffId, inModeCode, inMediaCode, contactMode) == false)
				return "-1";

			// Stays "-1" if the sequence query returns no row.
			String custContactId = "-1";
			String sequenceName = "SEQ_CUST_CONTACT_ID";
			// Chooses the eparchy for the sequence in three steps: the product eparchy, then the
			// login eparchy, then 'ZZZZ'. For example, eparchyCode "" with tradeEparchyCode null
			// gives 'ZZZZ'. This value selects the sequence only and is not what the insert
			// stores.
			String tempEparchyCode = eparchyCode;
	     	if(tempEparchyCode==null||tempEparchyCode.equals("")){
	     		tempEparchyCode=tradeEparchyCode;
	     	}
	     	if(tempEparchyCode==null||tempEparchyCode.equals("")){
	     		tempEparchyCode="ZZZZ";
	     	}
	     	
	     	// The new id comes from the database function, given the eparchy and the sequence
	     	// name, and is read back as a string.
	     	stmt = conn.prepareStatement("SELECT f_sys_getseqid(?,?) SEQID FROM DUAL");
			stmt.setString(1,tempEparchyCode);
			stmt.setString(2,sequenceName);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				custContactId = rs.getString("SEQID");
			}
			
			//写主表记录
			StringBuffer sqlbuffer = new StringBuffer();
			// accept_month is derived in SQL as the month number of sysdate (1 to 12). start_time
			// and finish_time are both set to sysdate at insert. The 25 placeholders are bound in
			// column order below.
			sqlbuffer.append(" insert into tf_b_cust_contact             ");
			sqlbuffer.append(" 	(accept_month,                          ");
			sqlbuffer.append(" 	 cust_contact_id,                       ");
			sqlbuffer.append(" 	 cust_id,                               ");
			sqlbuffer.append(" 	 cust_name,                             ");
			sqlbuffer.append(" 	 user_id,                               ");
			sqlbuffer.append(" 	 serial_number,                         ");
			sqlbuffer.append(" 	 product_id,                            ");
			sqlbuffer.append(" 	 eparchy_code,                          ");
			sqlbuffer.append(" 	 city_code,                             ");
			sqlbuffer.append(" 	 contact_mode,                          ");
			sqlbuffer.append(" 	 in_mode_code,                          ");
			sqlbuffer.append(" 	 in_media_code,                         ");
			sqlbuffer.append(" 	 channel_id,                            ");
			sqlbuffer.append(" 	 sub_channel_id,                        ");
			sqlbuffer.append(" 	 start_time,                            ");
			sqlbuffer.append(" 	 finish_time,                           ");
			sqlbuffer.append(" 	 contact_state,                         ");
			sqlbuffer.append(" 	 rsrv_str1,                             ");
			sqlbuffer.append(" 	 rsrv_str2,                             ");
			sqlbuffer.append(" 	 rsrv_str3,                             ");
			sqlbuffer.append(" 	 rsrv_str4,                             ");
			sqlbuffer.append(" 	 rsrv_str5,                             ");
			sqlbuffer.append(" 	 rsrv_str6,                             ");
			sqlbuffer.append(" 	 rsrv_str7,                             ");
			sqlbuffer.append(" 	 rsrv_str8,                             ");
			sqlbuffer.append(" 	 rsrv_str9,                             ");
			sqlbuffer.append(" 	 rsrv_str10,                            ");
			sqlbuffer.append(" 	 remark)                                ");
			sqlbuffer.append(" values                                    ");
			sqlbuffer.append(" 	(to_number(to_char(sysdate,'MM')),      ");
			// cust_contact_id, cust_id and user_id pass through to_number, so a non-numeric value
			// makes the insert throw and the method return "-1".
			sqlbuffer.append(" 	 to_number(? /*:vcust_contact_id*/),          ");
			sqlbuffer.append(" 	 to_number(? /*:vcust_id*/),                  ");
			sqlbuffer.append(" 	 ? /*:vcust_name*/,                           ");
			sqlbuffer.append(" 	 to_number(? /*:vuser_id*/),                  ");
			sqlbuffer.append(" 	 ? /*:vserial_number*/,                       ");
			sqlbuffer.append(" 	 ? /*:vproduct_id*/,                          ");
			sqlbuffer.append(" 	 ? /*:veparchy_code*/,                        ");
			sqlbuffer.append(" 	 ? /*:vcity_code*/,                           ");
			sqlbuffer.append(" 	 ? /*:vcontact_mode*/,                        ");
			sqlbuffer.append(" 	 ? /*:vin_mode_code*/,                        ");
			sqlbuffer.append(" 	 ? /*:vin_media_code*/,                       ");
			sqlbuffer.append(" 	 ? /*:vchannel_id*/,                          ");
			sqlbuffer.append(" 	 ? /*:vsub_channel_id*/,                      ");
			sqlbuffer.append(" 	 sysdate,                               ");
			sqlbuffer.append(" 	 sysdate,                               ");
			sqlbuffer.append(" 	 ? /*:vcontact_state*/,                       ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str1*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str2*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str3*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str4*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str5*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str6*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str7*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str8*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str9*/,                           ");
			sqlbuffer.append(" 	 ? /*:vrsrv_str10*/,                          ");
			sqlbuffer.append(" 	 ? /*:vremark*/)                              ");
			stmt2 = conn.prepareStatement(sqlbuffer.toString());
			stmt2.setString(1, custContactId);
			stmt2.setString(2, custId);
			stmt2.setString(3, custName);
			stmt2.setString(4, userId);
			stmt2.setString(5, serialNumber);
			stmt2.setString(6, productId);
			// 如果指定的eparchyCode为空则取登陆员工的归属地州
			if (eparchyCode != null && !eparchyCode.equals("")) {
				stmt2.setString(7, eparchyCode);
			} else {
				stmt2.setString(7, tradeEparchyCode);
			}
			// An empty city code is replaced by the login city.
			if (cityCode != null && !cityCode.equals("")) {
				stmt2.setString(8, cityCode);
			} else {
				stmt2.setString(8, tradeCityCode);
			}
			stmt2.setString(9, contactMode);
			stmt2.setString(10, inModeCode);
			stmt2.setString(11, inMediaCode);
            // An empty channel is replaced by the login department id.
            if (channelId != null && !channelId.equals("")) {
                stmt2.setString(12, channelId);
            } else {
                stmt2.setString(12, tradeDepartId);
            }
            if (subChannelId != null && !subChannelId.equals("")) {
                stmt2.setString(13, subChannelId);
            } else {
                stmt2.setString(13, subChannelId);
            }
			stmt2.setString(14, CC_STATE_START);
			stmt2.setString(15, rsrvStr1);
			stmt2.setString(16, rsrvStr2);
			stmt2.setString(17, rsrvStr3);
			stmt2.setString(18, rsrvStr4);
			stmt2.setString(19, rsrvStr5);
			stmt2.setString(20, rsrvStr6);
			stmt2.setString(21, rsrvStr7);
			stmt2.setString(22, rsrvStr8);
			stmt2.setString(23, rsrvStr9);
			stmt2.setString(24, rsrvStr10);
			stmt2.setString(25, remark);
			stmt2.execute();

			//写联系员工信息
			stmt3 = conn.prepareCall("{call p_csm_staffcontact(?,?,?)}");
			stmt3.setString(1, tradeStaffId);
			stmt3.setString(2, serialNumber);
			stmt3.setString(3, custContactId);
			stmt3.execute();

			// The caller keeps this id and passes it to custContact and endCustContact.
			return custContactId;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// No rollback is issued here, so rows already written by this connection stay pending
			// or committed according to the caller's transaction settings.
			return "-1";
		} finally {
			closeStatement(stmt);
			closeStatement(stmt2);
			closeStatement(stmt3);
		}
	}

    /**
     * 客户联系结束，修改状态
     * @param conn
     * @param custContactId:客户联系标识
     */
	public void endCustContact(Connection conn, String custContactId) {
		if(conn == null){
			return;
		}
		// The id is trimmed before comparing, so "-1" with surrounding spaces is also skipped.
		if (custContactId.trim().equals("-1"))
			return;
		CallableStatement stmt = null;
		try {
			//修改主表记录状态
			stmt = conn.prepareCall("{call p_csm_changecontact(?,?)}");
			stmt.setString(1, CC_STATE_END);
			stmt.setString(2, custContactId);
			stmt.execute();
			return;
		} catch (Exception e) {
			// Errors are only logged; the method returns normally either way, so the caller cannot
			// tell whether the state changed.
			log.error(e.getMessage(), e);
		} finally {
			closeStatement(stmt);
		}
	}

	/*
	 * 登记从表记录
     * @param conn
     * @param custContactId:客户联系标识
	 * @param tradeEparchyCode:登录工号归属业务区编码
     * @param tradeCityCode:对应的地市
     * @param tradeDepartId:工号所属的渠道
     * @param tradeStaffId:登录工号
	 * @param contactMode:客户联系渠道编码
	 * @param inModeCode:客户联系方式编码,主表有
	 * @param inMediaCode:客户联系媒体编码,主表有
	 * @param channelId:客户联系渠道
	 * @param subChannelId:客户联系子渠道
	 * @param contactSubMode:客户联系子渠道编码
	 * @param subId:sub_id热点业务受理标识
     * @param custId:客户标识
     * @param custName:客户名称
     * @param userId:用户标识
     * @param serialNumber:服务号码或其他商品台帐号码
     * @param eparchyCode:主产品归属业务区,如果是空，取归属地州业务代码
     * @param productId:主产品标识
     * @param cityCode
	 * @param rsrvStr1:备用字段1
	 * @param rsrvStr2:备用字段2
	 * @param rsrvStr3:备用字段3
	 * @param rsrvStr4:备用字段4
	 * @param rsrvStr5：备用字段5
	 * @param rsrvStr6：备用字段6
	 * @param rsrvStr7：备用字段7
	 * @param rsrvStr8：备用字段8
	 * @param rsrvStr9：备用字段9
	 * @param rsrvStr10：备用字段10
	 * @param remark
	 */
	
	public String custContact(Connection conn, String custContactId,
			String tradeEparchyCode, String tradeCityCode, String tradeDepartId,
			String tradeStaffId, String contactMode, String contactSubMode,
			String subId, String custId, String custName, String userId,
			String serialNumber, String eparchyCode, String cityCode,
			String productId, String inModeCode, String inMediaCode,
			String channelId, String subChannelId,
			String rsrvStr1, String rsrvStr2, String rsrvStr3, String rsrvStr4,
			String rsrvStr5, String rsrvStr6, String rsrvStr7, String rsrvStr8,
			String rsrvStr9, String rsrvStr10, String remark) {
		
		if(conn == null){
			return "-1";
		}
		
		// Only the exact string "-1" is treated as the sentinel here; unlike endCustContact, the
		// id is not trimmed.
		if(custContactId==null || custContactId.equals("-1")){
			return "-1";
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		CallableStatement stmt3 = null;
		
		try {
			//获取客户联系从表Id
			String custContactTraceId="-1";
			String sequenceName="SEQ_CUST_CONTACT_TRACE";
			String tempEparchyCode = eparchyCode;
	     	if(tempEparchyCode==null||tempEparchyCode.equals("")){
	     		tempEparchyCode=tradeEparchyCode;
	     	}
	     	if(tempEparchyCode==null||tempEparchyCode.equals("")){
	     		tempEparchyCode="ZZZZ";
	     	}
	     	
	     	stmt = conn.prepareStatement("SELECT f_sys_getseqid(?,?) SEQID FROM DUAL");
			stmt.setString(1,tempEparchyCode);
			stmt.setString(2,sequenceName);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				custContactTraceId = rs.getString("SEQID");
			}
			
			//写从表记录
			StringBuffer sqlbuffer = new StringBuffer();
			// The trace row takes accept_month and start_time from sysdate and has no finish_time
			// column. Its 27 placeholders are bound in column order below.
			sqlbuffer.append("insert into tf_b_cust_contact_trace    	");
			sqlbuffer.append("	(cust_contact_trace_id,                 ");
			sqlbuffer.append("	 cust_contact_id,                       ");
			sqlbuffer.append("	 accept_month,                          ");
			sqlbuffer.append("	 contact_mode,                          ");
			sqlbuffer.append("	 contact_sub_mode,                      ");
			sqlbuffer.append("	 sub_id,                                ");
			sqlbuffer.append("	 cust_id,                               ");
			sqlbuffer.append("	 cust_name,                             ");
			sqlbuffer.append("	 user_id,                               ");
			sqlbuffer.append("	 serial_number,                         ");
			sqlbuffer.append("	 eparchy_code,                          ");
			sqlbuffer.append("	 product_id,                            ");
			sqlbuffer.append("	 city_code,                             ");
			sqlbuffer.append("	 in_mode_code,                          ");
			sqlbuffer.append("	 in_media_code,                         ");
			sqlbuffer.append("	 channel_id,                            ");
			sqlbuffer.append("	 sub_channel_id,                        ");
			sqlbuffer.append("	 start_time,                            ");
			sqlbuffer.append("	 rsrv_str1,                             ");
			sqlbuffer.append("	 rsrv_str2,                             ");
			sqlbuffer.append("	 rsrv_str3,                             ");
			sqlbuffer.append("	 rsrv_str4,                             ");
			sqlbuffer.append("	 rsrv_str5,                             ");
			sqlbuffer.append("	 rsrv_str6,                             ");
			sqlbuffer.append("	 rsrv_str7,                             ");
			sqlbuffer.append("	 rsrv_str8,                             ");
			sqlbuffer.append("	 rsrv_str9,                             ");
			sqlbuffer.append("	 rsrv_str10,                            ");
			sqlbuffer.append("	 remark)                                ");
			sqlbuffer.append(" values                                     ");
			sqlbuffer.append("	(to_number(? /*:vcust_contact_trace_id*/),    ");
			sqlbuffer.append("	 to_number(? /*:vcust_contact_id*/),          ");
			sqlbuffer.append("	 to_number(to_char(sysdate, 'MM')),     ");
			sqlbuffer.append("	 ? /*:vcontact_mode*/,                       ");
			sqlbuffer.append("	 ? /*:vcontact_sub_mode*/,                   ");
			// Here sub_id and user_id go through to_number while cust_id is bound as plain text,
			// unlike the main insert, which converts cust_id too.
			sqlbuffer.append("	 to_number(? /*:vsub_id*/),                  ");
			sqlbuffer.append("	 ? /*:vcust_id*/,                            ");
			sqlbuffer.append("	 ? /*:vcust_name*/,                          ");
			sqlbuffer.append("	 to_number(? /*:vuser_id*/),                  ");
			sqlbuffer.append("	 ? /*:vserial_number*/,                      ");
			sqlbuffer.append("	 ? /*:veparchy_code*/,                       ");
			sqlbuffer.append("	 ? /*:vproduct_id*/,                         ");
			sqlbuffer.append("	 ? /*:vcity_code*/,                          ");
			sqlbuffer.append("	 ? /*:vin_mode_code*/,                       ");
			sqlbuffer.append("	 ? /*:vin_media_code*/,                      ");
			sqlbuffer.append("	 ? /*:vchannel_id*/,                         ");
			sqlbuffer.append("	 ? /*:vsub_channel_id*/,                     ");
			sqlbuffer.append("	 sysdate,                               ");
			sqlbuffer.append("	 ? /*:vrsrv_str1*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str2*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str3*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str4*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str5*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str6*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str7*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str8*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str9*/,                          ");
			sqlbuffer.append("	 ? /*:vrsrv_str10*/,                         ");
			sqlbuffer.append("	 ? /*:vremark*/)                              ");
			stmt2 = conn.prepareStatement(sqlbuffer.toString());
		    // The first two binds are the new trace id and the parent contact id; the remaining
		    // binds follow the column list.
		    stmt2.setString(1, custContactTraceId);
		    stmt2.setString(2, custContactId);
		    
		    stmt2.setString(3, contactMode);
		    stmt2.setString(4, contactSubMode);   
		    stmt2.setString(5, subId);
		    stmt2.setString(6, custId);		    
		    stmt2.setString(7, custName);
		    stmt2.setString(8, userId);		    
		    stmt2.setString(9, serialNumber);
		    
		    // The eparchy, city and channel fallbacks repeat those of startCustContact, so a trace
		    // row records the same defaults as its main row.
		    if(eparchyCode!=null && !eparchyCode.equals("")){
		    	stmt2.setString(10,eparchyCode);
		    }else{
		    	stmt2.setString(10,tradeEparchyCode);
		    }
		    
		    stmt2.setString(11, productId);
		    
		    if(cityCode!=null && !cityCode.equals("")){
		    	stmt2.setString(12, cityCode);
		    }else{
		    	stmt2.setString(12,tradeCityCode);
		    }
		    
		    stmt2.setString(13, inModeCode);
		    stmt2.setString(14, inMediaCode);
		    
		    if(channelId!=null && !channelId.equals("")){
		    	stmt2.setString(15, channelId);
		    }else{
		    	stmt2.setString(15,tradeDepartId);
		    }
		    
		    if(subChannelId!=null && !subChannelId.equals("")){
		    	stmt2.setString(16, subChannelId);
		    }else{
		    	stmt2.setString(16,subChannelId);
		    }
		    stmt2.setString(17, rsrvStr1);
		    stmt2.setString(18, rsrvStr2);
		    stmt2.setString(19, rsrvStr3);
		    stmt2.setString(20, rsrvStr4);
		    stmt2.setString(21, rsrvStr5);
		    stmt2.setString(22, rsrvStr6);
		    stmt2.setString(23, rsrvStr7);
		    stmt2.setString(24, rsrvStr8);
		    stmt2.setString(25, rsrvStr9);
		    stmt2.setString(26, rsrvStr10);
		    stmt2.setString(27, remark);
		    stmt2.execute(); 
		    
		    //修改主表状态
		    stmt3 = conn.prepareCall("{call p_csm_changecontact(?,?)}");
			stmt3.setString(1, CC_STATE_DURING);
			stmt3.setString(2, custContactId);
			stmt3.execute();
			
			// Returns the trace id, not the contact id; later calls for the same contact still use
			// the contact id.
			return custContactTraceId;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			closeStatement(stmt);
			closeStatement(stmt2);
			closeStatement(stmt3);
		}
		// Reached only after an exception has been caught and logged.
		return "-1";
	}

	/**
	 * Closing a statement also closes its open ResultSet under JDBC, which is how the result sets
	 * in this class are released. Close errors are logged and not thrown, so one failed close in a
	 * finally block does not skip the closes after it.
	 */
	private void closeStatement(Statement s) {
		if (s == null) {
			return;
		}
		try {
			s.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

}
