/*
 * Reads and writes the staff, role, staff-role, role-resource, privilege and resource-type tables
 * for user and permission management, using the database helpers inherited from AppEntity.
 * Filtered list queries build SQL with SQLParser from named values in an IData and page the
 * results through Pagination. Single-row lookups return the first row or null. Batch methods turn
 * a SELECTED_ITEM value into one parameter row per item and record the current operator from the
 * page context. Role-resource ids travel as "id,name" strings, which createRoleRight splits back
 * apart.
 */
package com.ralsarex.component.bean.sys;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;

public class UserManagentDAO extends AppEntity {

	public UserManagentDAO(PageData pd) throws Exception {
		super(pd);
	}

	public UserManagentDAO(PageData pd, String conName) throws Exception {
		super(pd, conName);
	}

	/*
	 * 注册
	 */
	public boolean userRegister(IData data) throws Exception {
		// Fills in the remaining staff columns so a new user starts valid with score and level
		// "0"; the display name and the last updater both default to the chosen STAFF_ID.
		data.put("STAFF_NAME", data.get("STAFF_ID"));
		data.put("STAFF_STATUS", SysManagementFactory.STFF_STATUS_VALID);
		data.put("REG_DATE", common.getSysTime());
		data.put("STAFF_SCORE", "0");
		data.put("STAFF_LEVEL", "0");
		data.put("STAFF_SOURCE", SysManagementFactory.STAFF_SOURCE_REGISTER);
		data.put("UPDATE_STAFF_ID", data.get("STAFF_ID"));
		data.put("UPDATE_TIME",common.getSysTime());
		// The returned flag reflects only this staff insert; the role-linking update below runs
		// regardless, and its count is discarded.
		boolean b = insert("TF_WM_STAFF", data);
		
		SQLParser parser = new SQLParser(data);
		parser.addSQL(" INSERT INTO TF_WM_STAFF_ROLE");
		// Links the new staff to every role whose ROLE_LEVEL is '0', with the staff as its own
		// creator, the database time and flag '1'; the staff row is inserted first, before these
		// links.
		parser.addSQL(" SELECT :STAFF_ID, ROLE_ID,:STAFF_ID,SYSDATE,'1' FROM TF_WM_ROLE ");
		parser.addSQL(" WHERE ROLE_LEVEL = '0'");
		executeUpdate(parser);
		return b;
	}

	/**
	 * Lists staff with their role names, filtered by the named values in data and paged by
	 * pagination. The end-date filter compares against the day after REG_END, so a user registered
	 * at any time on the end day still matches.
	 */
	public IDataset queryUsers(IData data,Pagination pagination) throws Exception {
		SQLParser parser = new SQLParser(data);
		// ROLE_NAME comes from a database function given the staff-role join as text and the staff
		// id wrapped in quotes, so A01 is passed as 'A01'.
		parser.addSQL(" SELECT A.*,F_CRM_GetColumnToString('(SELECT s.STAFF_ID,s.ROLE_ID,r.ROLE_NAME  FROM TF_WM_STAFF_ROLE s ,TF_WM_ROLE r WHERE s.ROLE_ID = r.ROLE_ID)','ROLE_NAME','STAFF_ID',''''||A.STAFF_ID||'''') ROLE_NAME ");
		parser.addSQL(" FROM TF_WM_STAFF A  WHERE 1 = 1 ");
		//用户名
		parser.addSQL(" AND A.STAFF_ID LIKE '%'||:STAFF_ID||'%'");
		//状态
		parser.addSQL(" AND A.STAFF_STATUS = :STAFF_STATUS");
		//角色
		parser.addSQL(" AND EXISTS (SELECT 1 FROM TF_WM_STAFF_ROLE B WHERE A.STAFF_ID = B.STAFF_ID " +
				" AND B.ROLE_ID = :ROLE_ID )");
		//性别
		parser.addSQL(" AND A.STAFF_SEX = :STAFF_SEX");
		//注册起始日期
		parser.addSQL(" AND A.REG_DATE >= TO_DATE(:REG_BEGIN,'YYYY-MM-DD')");
		//注册结束日期
		parser.addSQL(" AND A.REG_DATE < TO_DATE(:REG_END,'YYYY-MM-DD')+1");
		return this.queryList(parser, pagination);
	}

	public IDataset queryRoles(IData data,Pagination pagination) throws Exception {
		SQLParser parser = new SQLParser(data);
		parser.addSQL(" SELECT *");
		parser.addSQL(" FROM TF_WM_ROLE A WHERE 1 = 1");
		//角色ID
		parser.addSQL(" AND ROLE_ID = :ROLE_ID");
		//角色名称
		parser.addSQL(" AND ROLE_NAME LIKE '%'|| :ROLE_NAME||'%'");
		//状态
		parser.addSQL(" AND ROLE_STATUS = :ROLE_STATUS");
		//角色类别
		parser.addSQL(" AND ROLE_LEVEL = :ROLE_LEVEL");
		return this.queryList(parser, pagination);
	}

	/**
	 * Returns the first staff row with this id, or null when none matches.
	 */
	public IData queryUserInfo(String staffId) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		
		sql.append(" SELECT A.* FROM TF_WM_STAFF A");
		sql.append(" WHERE STAFF_ID = ? ");
		IDataset dataset = this.queryList(sql.toString(),new Object[]{staffId});
		return (dataset.size() == 0)?null:(IData)dataset.get(0);
	}
	
	/**
	 * With a non-empty staffId, the MINUS leaves only the roles not yet assigned to that staff; an
	 * empty string returns every role. A null staffId also takes the MINUS branch.
	 */
	public IDataset queryUserARole(String staffId) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT ROLE_ID,ROLE_NAME FROM TF_WM_ROLE   ");
		if (!"".equals(staffId)){
			sql.append(" MINUS  ");
			sql.append(" SELECT S.ROLE_ID,R.ROLE_NAME  ");
			sql.append(" FROM TF_WM_STAFF_ROLE S,TF_WM_ROLE R ");
			sql.append(" WHERE S.ROLE_ID = R.ROLE_ID ");
			sql.append(" AND S.STAFF_ID = :STAFF_ID");
		}
		return this.queryList(sql.toString(),new Object[]{staffId});
	}
	/**
	 * Returns the roles already assigned to the staff, the counterpart of queryUserARole.
	 */
	public IDataset queryUserSRole(String staffId) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT S.ROLE_ID,R.ROLE_NAME  ");
		sql.append(" FROM TF_WM_STAFF_ROLE S,TF_WM_ROLE R ");
		sql.append(" WHERE S.ROLE_ID = R.ROLE_ID ");
		sql.append(" AND S.STAFF_ID = :STAFF_ID");
		return this.queryList(sql.toString(),new Object[]{staffId});
	}

	/**
	 * Inserts one staff-role row per value in SELECTED_ITEM in a single batch, each row pairing
	 * STAFF_ID with that role and the current operator's staff id; an empty selection gives an
	 * empty batch.
	 */
	public void createStaffRole(PageData pd, IData data) throws Exception 
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO TF_WM_STAFF_ROLE");
		sql.append(" VALUES( ?, ?,?,SYSDATE,'1' ) ");
		String[] roles = common.getValues(data.get("SELECTED_ITEM"));
		log.debug("**************"+roles.length);
		Parameter[] params = new Parameter[roles.length];
		for( int i = 0; i< params.length; i++){
			params[i] = new Parameter();
			params[i].add(data.get("STAFF_ID"));
			params[i].add(roles[i]);
			params[i].add(pd.getContext().getStaffId());
		}
		executeBatch(sql.toString(), params);
	}

	public int createRole(IData data) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO TF_WM_ROLE");
		// VALUES names no columns, so the binds must follow the table's column order.
		sql.append(" VALUES( :ROLE_ID,:ROLE_NAME,:ROLE_STATUS,:REMARK ,:ROLE_LEVEL ) ");
		return executeUpdate(sql.toString(),data);
	}

	public IData queryRoleInfo(String roleId) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT A.* FROM TF_WM_ROLE A");
		sql.append(" WHERE ROLE_ID = ? ");
		IDataset dataset = this.queryList(sql.toString(),new Object[]{roleId});
		return (dataset.size() == 0)?null:(IData)dataset.get(0);
	}
	public int modifyRole(IData data) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE TF_WM_ROLE ");
		sql.append(" SET  ROLE_STATUS = :ROLE_STATUS,");
		sql.append(" ROLE_NAME = :ROLE_NAME,");
		sql.append(" ROLE_LEVEL = :ROLE_LEVEL,");
		sql.append(" REMARK = :REMARK");
		sql.append(" WHERE ROLE_ID = :ROLE_ID");
		return executeUpdate(sql.toString(), data);
	}
	/**
	 * Builds the same query as queryUserARole, keyed by staff id.
	 */
	public IDataset queryRoleARight(String staffId) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT ROLE_ID,ROLE_NAME FROM TF_WM_ROLE   ");
		if (!"".equals(staffId)){
			sql.append(" MINUS  ");
			sql.append(" SELECT S.ROLE_ID,R.ROLE_NAME  ");
			sql.append(" FROM TF_WM_STAFF_ROLE S,TF_WM_ROLE R ");
			sql.append(" WHERE S.ROLE_ID = R.ROLE_ID ");
			sql.append(" AND S.STAFF_ID = :STAFF_ID");
		}
		return this.queryList(sql.toString(),new Object[]{staffId});
	}
	
	public IDataset queryRoleSRight(String roleId,String resType) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		// RES_ID is returned as "id,name", the form that createRoleRight splits.
		sql.append(" SELECT RES_ID||','||RES_NAME RES_ID,RES_NAME ,RES_TYPE FROM TF_WM_ROLE_RESOURCE");
		sql.append(" WHERE VALID_FLAG='1' ");
		sql.append(" AND ROLE_ID = :ROLE_ID ");
		sql.append(" AND RES_TYPE = :RES_TYPE ");
		sql.append(" ORDER BY RES_TYPE,RES_ID");
		return this.queryList(sql.toString(),new Object[]{roleId,resType});
	}
	

	/**
	 * Each selected item must hold "id,name": "P01,Edit" becomes RES_ID P01 and RES_NAME Edit. An
	 * item with no comma throws ArrayIndexOutOfBoundsException at the second split.
	 */
	public void createRoleRight(PageData pd, IData data) throws Exception 
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO TF_WM_ROLE_RESOURCE(ROLE_ID,RES_ID,RES_NAME,RES_TYPE,CREATE_STAFF_ID,CREATE_TIME,VALID_FLAG )");
		sql.append(" VALUES( ?, ?,?,?,?,SYSDATE,'1' ) ");
		String[] rights = common.getValues(data.get("SELECTED_ITEM"));
		Parameter[] params = new Parameter[rights.length];
		for( int i = 0; i< params.length; i++){
			params[i] = new Parameter();
			params[i].add(data.get("ROLE_ID"));
			params[i].add(rights[i].split(",")[0]);
			params[i].add(rights[i].split(",")[1]);
			params[i].add(data.get("RES_TYPE"));
			params[i].add(pd.getContext().getStaffId());
		}
		executeBatch(sql.toString(), params);
		
	}

	/**
	 * Returns the first resource-type row matching resType, or null.
	 */
	public IData getBeanByResType(String resType) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT * FROM TF_WM_RES_TYPE");
		sql.append(" WHERE 1 = 1 ");
		sql.append(" AND RES_TYPE = :RES_TYPE ");
		IDataset dataset = this.queryList(sql.toString(),new Object[]{resType});
		return (dataset.size() == 0)?null:(IData)dataset.get(0);
	}

	/**
	 * Shapes active privileges like role resources, with a "code,name" id and type '1', so they
	 * fit the input createRoleRight expects.
	 */
	public IDataset queryPrivs(IData param) throws Exception{
		SQLParser parser = new SQLParser(param);
		parser.addSQL(" SELECT PRIV_CODE||','||PRIV_NAME RES_ID,PRIV_NAME RES_NAME,'1' RES_TYPE");
		parser.addSQL(" FROM TF_WM_PRIV");
		parser.addSQL(" WHERE PRIV_STATUS = '1'");
		//权限编号
		parser.addSQL(" AND PRIV_CODE = :PRIV_CODE");
		//权限名称
		parser.addSQL(" AND PRIV_NAME LIKE '%'||:PRIV_NAME||'%'");
		parser.addSQL(" ORDER BY PRIV_CODE");
		return this.queryList(parser);
	}

	public IDataset queryResType() throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT * FROM TF_WM_RES_TYPE");
		return this.queryList(sql.toString());
	}
	
	public IDataset queryRights(IData data,Pagination pagination) throws Exception {
		SQLParser parser = new SQLParser(data);
		parser.addSQL(" SELECT *");
		parser.addSQL(" FROM TF_WM_PRIV A WHERE 1 = 1");
		//权限ID
		parser.addSQL(" AND PRIV_CODE = :PRIV_CODE");
		//权限名称
		parser.addSQL(" AND PRIV_NAME LIKE '%'|| :PRIV_NAME||'%'");
		//权限编号
		parser.addSQL(" ORDER BY PRIV_CODE");
		return this.queryList(parser, pagination);
	}

	public IData queryRightInfo(String rightId) throws Exception{
		StringBuffer sql = new StringBuffer();		
		sql.append(" SELECT A.* FROM TF_WM_PRIV A");
		sql.append(" WHERE PRIV_CODE = ? ");
		IDataset dataset = this.queryList(sql.toString(),new Object[]{rightId});
		return (dataset.size() == 0)?null:(IData)dataset.get(0);
	}

	public int modifyRight(IData data) throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append(" UPDATE TF_WM_PRIV ");
		sql.append(" SET  PRIV_STATUS = :PRIV_STATUS,");
		sql.append(" PRIV_NAME = :PRIV_NAME,");
		sql.append(" REMARK = :REMARK");
		sql.append(" WHERE PRIV_CODE = :PRIV_CODE");
		return executeUpdate(sql.toString(), data);
	}

	public int createRight(IData data) throws Exception 
	{
		StringBuffer sql = new StringBuffer();
		sql.append(" INSERT INTO TF_WM_PRIV");
		sql.append(" VALUES( :PRIV_CODE,:PRIV_NAME,:PRIV_STATUS,:REMARK ,");
		// Also binds the updater's staff, department and area code from data, with the database
		// time between them.
		sql.append(" :UPDATE_STAFF_ID,SYSDATE,:UPDATE_DEPART_ID,:UPDATE_AREA_CODE) ");
		return executeUpdate(sql.toString(),data);
	}

}
