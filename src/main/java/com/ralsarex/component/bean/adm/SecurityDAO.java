/*
 * Builds and runs Oracle SQL for staff login and rights lookup, through the query helpers
 * inherited from AppEntity (queryList, executeUpdate, getSequence). queryStaff checks one staff
 * member, optionally with a password, and returns a single row. queryStaffRight and
 * queryStaffRight1 pick one of four right families from the X_GETMODE value. They join UNION ALL
 * branches for direct, role-based, temporary and public grants, with a separate path for the
 * SUPERUSR account. The remaining methods read number-range tables, the staff log table and module
 * rights; every method appends SQL text and bind values in matching order.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Parameter;

/**
 * Declares no fields of its own. Every method builds its SQL text and binding list in local
 * variables, so one call's statement or values never carry into the next; only the page data read
 * by queryStaff comes from the inherited state.
 */
public class SecurityDAO extends AppEntity 
{
	/**
	 * Forwards the page data to AppEntity. queryStaff later reads the version and province from
	 * the context of the inherited pd field, so the PageData passed here must carry a context.
	 */
	public SecurityDAO(PageData pd) throws Exception
	{
		super(pd);
	}
	
	/**
	 * Same as the one-argument form, plus a connection name passed straight to AppEntity; nothing
	 * in this class reads it.
	 */
	public SecurityDAO(PageData pd, String connName) throws Exception
	{
		super(pd, connName);
	}
	
	/**
	 * Forwards the name array, mode and connection collection unchanged to AppEntity; no method
	 * here inspects them.
	 */
	public SecurityDAO(PageData pd, String[] names, String mode, String connColl) throws Exception
	{
		super(pd, names, mode, connColl);
	}
	
	/**
	 * Looks up one staff member, joined to its department, the department's area and a second area
	 * reached through dept.RSVALUE2, which is returned as EPARCHY_CODE and EPARCHY_NAME. With a
	 * non-null password the password table is joined and must match too, so a wrong password
	 * yields null exactly like an unknown id. With a null password the lookup uses the id alone.
	 */
	public IData queryStaff(String staff_id, String password) throws Exception
	{
		Parameter param = new Parameter();
		StringBuffer sql = new StringBuffer();
		
		sql.append("select staff.STAFF_ID,staff.STAFF_NAME,staff.CITY_CODE,");
        sql.append("dept.DEPART_ID,dept.DEPART_CODE,dept.DEPART_NAME,");
        sql.append("area.AREA_CODE,area.AREA_NAME,");
        sql.append("eparchy.AREA_CODE EPARCHY_CODE,eparchy.AREA_NAME EPARCHY_NAME");
        
        // The version prefix decides the extra columns. An "NG" version adds OPERATOR_KIND_CODE,
        // and the HAIN province id also adds RSRV_TAG1. Rows for other versions do not carry these
        // keys.
        if (pd.getContext().getVersion().startsWith("NG"))
        {
        	sql.append(",staff.OPERATOR_KIND_CODE");
        	if ("HAIN".equals(pd.getContext().getProvinceId()))
        	{
        		sql.append(",staff.RSRV_TAG1");
        	}
        }
        
        // Uses old-style comma joins, with every join condition in the where clause below;
        // dropping one of those conditions turns that table pair into a cross product.
        sql.append(" from TD_M_STAFF staff,TD_M_DEPART dept,TD_M_AREA area,TD_M_AREA eparchy");
        if (password != null)
        {
        	// Added only when a password is given. It stays in step with the join condition and
        	// the STAFF_PASSWD filter further down, and all three sit under the same null check.
        	sql.append(", TF_M_STAFFPASSWD passwd");
        }
		sql.append(" where staff.DEPART_ID = dept.DEPART_ID");
		sql.append(" and dept.AREA_CODE = area.AREA_CODE");
        // The second TD_M_AREA alias is reached through dept.RSVALUE2. A department whose RSVALUE2
        // matches no area code drops the staff row entirely, because this is an inner join.
        sql.append(" and dept.RSVALUE2 = eparchy.AREA_CODE");
        sql.append(" and dept.VALIDFLAG = '0'");
        // A null start or end date leaves that side of the department's validity window open. The
        // comparison uses the database clock (sysdate), not the application server's time.
        sql.append(" and (dept.START_DATE is null or sysdate>=dept.START_DATE)");
        sql.append(" and (dept.END_DATE is null or sysdate<=dept.END_DATE)");
        if (password != null)
        {
        	sql.append(" and staff.STAFF_ID = passwd.STAFF_ID");
        }
        // Bind values go into param in the same order as these placeholders are appended. Any new
        // condition must add its value at the matching point in the sequence.
        sql.append(" and staff.STAFF_ID = ?");
        sql.append(" and staff.DIMISSION_TAG = ?");
        
        param.add(staff_id);
        // "0" marks a staff member still in post (在职, employed), so dismissed staff never match.
        param.add("0");			//在职
        
        // Only versions starting with "BSS" also require LOGIN_FLAG = "0" (启用, enabled). For a BSS
        // version with a password, the values are staff_id, "0", "0", password, matching the four
        // placeholders in text order.
        if (pd.getContext().getVersion().startsWith("BSS"))
        {
        	sql.append(" and staff.LOGIN_FLAG= ?");
        	param.add("0"); //启用
        }
        
        if (password != null)
        {
        	sql.append(" and passwd.STAFF_PASSWD = ?");
        	param.add(password);
        }
        
        IDataset dataset = queryList(sql.toString(), param);
        // Only the first row is used. There is no order by, so with several matches (for example
        // several password rows for one id) the choice follows the order the database returns.
        return dataset.size() > 0 ? (IData)dataset.get(0) : null; 
	}
	
	/**
	 * Returns one staff member's rights for the family chosen by X_GETMODE: "1" a menu right
	 * summary, "2" UI control rights and system privileges, "3" resource data rights, "4" resource
	 * right group rights. The pd parameter shadows the inherited one and supplies the default
	 * staff id. Any other mode, including the "" default, leaves sql empty and parameter without
	 * values when queryList is called.
	 */
	public IDataset queryStaffRight(PageData pd, IData param) throws Exception
	{
		// A missing X_GETMODE becomes "", which matches none of the branches below.
		String i_GetMode = (String)param.get("X_GETMODE", "");
		// When STAFF_ID is absent, the staff id of the current session context is used, so a
		// caller querying its own rights can leave it out.
		String staff_id= param.getString("STAFF_ID",pd.getContext().getStaffId());
		
		Parameter parameter = new Parameter();
		StringBuffer sql = new StringBuffer();
		//个人用户权限信息
		if (i_GetMode.equals("1"))//获取个人用户权限汇总信息
		{
	
			// The literal id SUPERUSR receives every menu right (right_attr '0') together with its
			// module. No bind values are added, and no staff right table is read.
			if (staff_id.equals("SUPERUSR"))//超级用户特权处理
			{
				// Inner join on mod_code, so a menu right whose module row is missing is not
				// listed, even for SUPERUSR.
				sql.append(" SELECT NVL(a.right_code,' ') RIGHT_CODE,RIGHT_NAME, m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				sql.append(" FROM td_m_funcright a,td_s_modfile m ");
				sql.append(" WHERE a.right_attr='0' ");
				sql.append(" AND a.mod_code=m.mod_code ");
			}
			else
			{
				//直接授权的菜单权限
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ f.right_code RIGHT_CODE, ");
				sql.append(" f.right_name RIGHT_NAME,m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,td_s_modfile m ");
				// Direct grants are staff rows with right_attr '0' and right_tag '1'. A row whose
				// rsvalue1 is '1' counts as withdrawn and is skipped, while a null rsvalue1 still
				// counts.
				sql.append(" WHERE s.right_attr='0' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND f.right_attr='0' ");
				sql.append(" AND m.mod_code=f.mod_code ");
				sql.append(" AND s.right_code=f.right_code ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append(" AND s.staff_id = ?");
				// Each of the three staff-specific branches has its own placeholder and value, so
				// the list ends with three copies of staff_id. The public branch adds none.
				parameter.add(staff_id);
				
				// UNION ALL keeps duplicates: a right granted directly and also through a
				// temporary grant or the PUB class comes back once per branch. Result column names
				// come from the first SELECT, and every branch must return the same number of
				// columns in the same order.
				sql.append(" UNION ALL ");
				
				//间接授权的菜单权限
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ NVL(f.right_code,' ') RIGHT_CODE, ");
				sql.append(" f.right_name RIGHT_NAME,m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				// Role grants: a staff row with right_attr '1' carries a role code in right_code,
				// and tf_m_rolefuncright expands that role into individual rights. Neither the
				// staff row nor the role row may have rsvalue1 '1'.
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,tf_m_rolefuncright r,td_s_modfile m ");
				sql.append(" WHERE s.right_attr='1' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND s.right_code=r.role_code ");
				sql.append(" AND r.right_code=f.right_code ");
				sql.append(" AND m.mod_code=f.mod_code ");
				sql.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				// A role-supplied right is dropped when the same staff member has a direct row for
				// it with right_tag '0' or rsvalue1 '1', so an explicit revocation overrides the
				// role. A live direct row does not suppress it, so such a right appears from both
				// branches.
				sql.append(" AND NOT EXISTS(SELECT 1 ");
				sql.append(" FROM tf_m_stafffuncright ");
				sql.append(" WHERE staff_id=s.staff_id ");
				sql.append(" AND right_code=r.right_code ");
				sql.append(" AND (right_tag='0' OR rsvalue1 = '1' )) ");
				sql.append(" AND s.staff_id = ?");
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				
				//临时权限
				sql.append(" SELECT NVL(s.right_code,' ') RIGHT_CODE, ");
				sql.append(" f.right_name RIGHT_NAME, ");
				sql.append(" NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE ");
				// Temporary grants have their own table and use inner joins to the right and
				// module tables. A temporary right whose module row is missing is therefore not
				// returned, despite the NVLs on the module columns.
				sql.append(" FROM tf_m_stafftempfuncright s,td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE s.staff_id= ?");
				sql.append(" AND s.right_code=f.right_code ");
				sql.append(" AND f.mod_code=m.mod_code ");
	
				//按有效期或剩余使用次数判断临时权限是否有效
				sql.append(" AND ((s.use_tag='1' AND SYSDATE>=s.start_date AND SYSDATE<=s.end_date) ");
				// A temporary right is live either by time window (use_tag '1', with start_date ≤
				// sysdate ≤ end_date, both ends inclusive) or by count (use_tag '0' and used_times
				// below times). For example, times 3 with used_times 2 is live, but used_times 3
				// is not. Any other use_tag matches neither case.
				sql.append(" OR (s.use_tag='0' AND s.used_times<s.times)) ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				// Added after the filters, this value still binds the single ? of this branch. Its
				// position among the values does not matter, because every value is the same
				// staff_id.
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				
				//系统公共权限
				sql.append(" SELECT f.right_code RIGHT_CODE,f.right_name RIGHT_NAME,m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				// Rights of class PUB go to every non-super staff member, without any grant table
				// and without a placeholder.
				sql.append(" FROM td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE f.right_attr='0' ");
				sql.append(" AND f.class_code='PUB' ");
				sql.append(" AND f.mod_code=m.mod_code ");
				
			}
		}
		//组权限信息
		else if (i_GetMode.equals("2"))//获取个人拥有的界面控件权限及系统特权信息
		{
	
			//超级用户特权处理(组权限)
			if (staff_id.equals("SUPERUSR"))
			{
		
				//直接授权的界面控件权限或系统特权
				sql.append(" SELECT 'SUPERUSR' STAFF_ID, ");
				// For SUPERUSR, mode 2 first lists the rights with right_attr '1' or '2' that have
				// a SUPERUSR grant row, then every remaining such right as a fixed valid row, so
				// each control and privilege right appears at least once. STAFF_NAME comes from
				// the database function f_sys_getcodename.
				sql.append(" NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFF_NAME, ");
				sql.append(" NVL(f.right_code,' ') RIGHT_CODE,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') X_RIGHTATTR, ");
				sql.append(" '1' RIGHT_TAG, ");
				sql.append(" '有效' X_RIGHTTAG, ");
				sql.append(" NVL(s.extend_value1,' ') EXTEND_VALUE1, ");
				// Column order and types must match the second branch, which uses literals such as
				// 0 for EXTEND_VALUE2 and ' ' for text. The NVL defaults here keep the same types.
				sql.append(" NVL(s.extend_value2,0) EXTEND_VALUE2, ");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1, ");
				sql.append(" NVL(s.rsvalue2,' ') RSVALUE2, ");
				sql.append(" ' ' ACCREDIT_TIME, ");
				sql.append(" ' ' X_ACCREDIT_STAFF_ID, ");
				sql.append(" ' ' REMARK, ");
				sql.append(" NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE (f.right_attr='1' OR f.right_attr='2' ) ");
				// (+) is Oracle's outer join marker. Rights whose mod_code matches no module row
				// are still returned, and the NVL defaults fill their module columns.
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND f.right_code=s.right_code ");
				sql.append(" AND s.staff_id='SUPERUSR' ");
				
				sql.append(" UNION ALL ");
				
				//未直接授权的界面控件权限或系统特权
				sql.append(" SELECT 'SUPERUSR' STAFF_ID, ");
				// Rights that SUPERUSR has no row for are built as valid rows, with blank
				// extension values and no grant time or grantor. The first branch does not read
				// right_tag, so a SUPERUSR row with right_tag '0' still shows as valid there.
				sql.append(" NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFF_NAME, ");
				sql.append(" NVL(f.right_code,' ') RIGHT_CODE,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') X_RIGHTATTR, ");
				sql.append(" '1' RIGHT_TAG, ");
				sql.append(" '有效' X_RIGHTTAG, ");
				sql.append(" ' ' EXTEND_VALUE1, ");
				sql.append(" 0 EXTEND_VALUE2, ");
				sql.append(" ' ' RSVALUE1, ");
				sql.append(" ' ' RSVALUE2, ");
				sql.append(" ' ' ACCREDIT_TIME, ");
				sql.append(" ' ' X_ACCREDIT_STAFF_ID, ");
				sql.append(" ' ' REMARK, ");
				sql.append(" NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE (f.right_attr='1' OR f.right_attr='2' ) ");
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
				sql.append(" WHERE right_code=f.right_code ");
				sql.append(" AND staff_id='SUPERUSR') ");
				
			}
			else
			{
				
				//直接授权的界面控件权限或系统特权
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFFID, ");
				// RTRIM removes trailing blanks from the staff ids before f_sys_getcodename looks
				// up the names. If a name is missing, NVL turns it into a single space.
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFF_NAME, ");
				// Non-super mode 2 direct grants are staff rows with right_attr '0' that point at
				// a function right of attr '1' or '2'. Because right_tag is filtered to '1',
				// X_RIGHTTAG always decodes to 有效 (valid) in this branch.
				sql.append(" NVL(s.right_code,' ') RIGHT_CODE ,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') X_RIGHTATTR, ");
				sql.append(" NVL(s.right_tag,' ') RIGHT_TAG, ");
				sql.append(" DECODE(s.right_tag,'0','无效','1','有效',' ') X_RIGHTTAG, ");
				sql.append(" NVL(s.extend_value1,' ') EXTEND_VALUE1, ");
				sql.append(" NVL(s.extend_value2,0) EXTEND_VALUE2, ");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1,NVL(s.rsvalue2,' ') RSVALUE2, ");
				// The grant time is formatted as text in yyyy/mm/dd hh24:mi:ss form. A null time
				// becomes a single space, like the other missing text columns, so callers see ' '
				// rather than null.
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDIT_TIME, ");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') X_ACCREDIT_STAFF_ID, ");
				sql.append(" NVL(s.remark,' ') REMARK,NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE s.right_attr='0' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND s.right_code=f.right_code ");
				sql.append(" AND (f.right_attr='1' OR f.right_attr='2') ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append(" AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				
				//间接授权的界面控件权限或系统特权
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID, ");
				// Role-based control rights: the staff row's right_code is a role code, expanded
				// through tf_m_rolefuncright. Extension and reserve values come from the role row,
				// while grant time, grantor and remark come from the staff row.
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFF_NAME, ");
				sql.append(" NVL(r.right_code,' ') RIGHT_CODE ,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') RIGHT_ATTR, ");
				sql.append(" NVL(s.right_tag,' ') RIGHT_TAG, ");
				sql.append(" DECODE(s.right_tag,'0','无效','1','有效',' ') X_RIGHTTAG, ");
				sql.append(" NVL(r.extend_value1,' ') EXTEND_VALUE1, ");
				sql.append(" NVL(r.extend_value2,0) EXTEND_VALUE2, ");
				sql.append(" NVL(r.rsvalue1,' ') RSVALUE1, NVL(r.rsvalue2,' ') RSVALUE2, ");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDIT_TIME, ");
				sql.append(" NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') X_ACCREDIT_STAFF_ID, ");
				sql.append(" NVL(s.remark,' ') REMARK,NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM tf_m_stafffuncright s,tf_m_rolefuncright r,td_s_modfile m,td_m_funcright f ");
				sql.append(" WHERE s.right_attr='1' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND s.right_code=r.role_code ");
				sql.append(" AND r.right_code=f.right_code ");
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND (f.right_attr='1' OR f.right_attr='2') ");
				//组内有效标志
				sql.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				//个人有效标志
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				//排除已直接授予个人的权限
				sql.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
				// Unlike the mode 1 menu query, any direct row for the right suppresses the role
				// copy, whatever its tag. A right revoked directly therefore disappears entirely,
				// and one granted directly appears only from the direct branch.
				sql.append(" WHERE staff_id=s.staff_id ");
				sql.append(" AND right_code=r.right_code) ");
				sql.append(" AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				
				//临时授权的界面控件权限或系统特权
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFFID,");
				// Temporary control rights are read from tf_m_stafftempfuncright. They pass the
				// same time-or-count validity test as in mode 1, plus the rsvalue1 check on the
				// temporary row.
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFF_NAME,");
				sql.append(" NVL(s.right_code,' ') RIGHT_CODE ,NVL(f.right_name,' ') RIGHT_NAME,");
				sql.append(" '0' RIGHT_ATTR,");
				sql.append(" '菜单权限' X_RIGHTATTR,");
				// RIGHT_TAG is the literal '1', because only temporary rows passing the validity
				// test reach this branch.
				sql.append(" '1' RIGHT_TAG,");
				sql.append(" '有效' X_RIGHTTAG,");
				sql.append(" NVL(s.extend_value1,' ') EXTEND_VALUE1,");
				sql.append(" NVL(s.extend_value2,0) EXTEND_VALUE2,");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1,NVL(s.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDIT_TIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') X_ACCREDIT_STAFF_ID,");
				sql.append(" NVL(s.remark,' ') REMARK,NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE");
				sql.append(" FROM tf_m_stafftempfuncright s,td_m_funcright f,td_s_modfile m");
				sql.append(" WHERE f.mod_code=m.mod_code(+)");
				sql.append(" AND s.right_code=f.right_code");
				sql.append(" AND (f.right_attr='1' OR f.right_attr='2')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				sql.append(" AND s.staff_id=? ");
				parameter.add(staff_id);
			}
		}
		//数据权限信息
		else if (i_GetMode.equals("3"))//获取个人用户资源数据权限信息
		{
	
			//超级用户特权处理
			if (staff_id.equals("SUPERUSR"))
			{ 
		
				//直接授予SUPERUSR的数据特权或资源数据权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				// In mode 3, SUPERUSR gets its own data right rows of types '0', '1' and '9', then
				// every other data right of those types, with no bind values. On its own rows,
				// oper_special, rsvalue1 and rsvalue2 pass through without NVL and may be null,
				// unlike in the built rows.
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				// A null right_class on one of SUPERUSR's own rows defaults to '5', the same class
				// the built rows below use.
				sql.append("NVL(s.right_class,'5') RIGHTCLASS, ");
				sql.append("s.oper_special OPERSPECIAL, ");
				sql.append("s.rsvalue1 RSVALUE1, s.rsvalue2 RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d,tf_m_staffdataright s ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				sql.append("AND d.data_code=s.data_code ");
				sql.append("AND d.data_type=s.data_type ");
				sql.append("AND s.staff_id='SUPERUSR' ");
				
				sql.append("union ALL ");
				
				//未授予SUPERUSR的系统公共数据权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				// Built rows carry RIGHTCLASS '5' and OPERSPECIAL '2' as literals. Callers receive
				// these values for any data right that SUPERUSR holds no row for.
				sql.append("'5' RIGHTCLASS, ");
				sql.append("'2' OPERSPECIAL, ");
				sql.append("' ' RSVALUE1, ' ' RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				// A data right is identified by data_code together with data_type, so the
				// exclusion matches on both; the same code under another type is still built.
				sql.append("AND NOT EXISTS (SELECT 1 FROM tf_m_staffdataright ");
				sql.append("WHERE data_code=d.data_code ");
				sql.append("AND data_type=d.data_type ");
				sql.append("AND staff_id='SUPERUSR') ");
				
			}
			else
			{
				//直接授权的资源数据权限
				sql.append("SELECT s.staff_id STAFFID, ");
				// Non-super direct data rights are staff rows with right_attr '0', right_tag '1'
				// and a type of '0', '1' or '9'. They are joined to td_m_dataright on both code
				// and type.
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME, ");
				sql.append("NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				// B_DATA_TYPE is a display label for data_type, such as 0 for a resource right, 1
				// for a data privilege and 9 for a network-type right. A type that is not listed
				// gives ' '.
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','P','产品权限','D','资费权限','S','服务权限','K','包权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(s.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(s.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d ");
				sql.append("WHERE s.right_attr='0' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=d.data_code ");
				sql.append("AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9') ");
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append("UNION ALL ");
				
				//间接授权的资源数据权限
				sql.append("SELECT s.staff_id STAFFID, ");
				// Role-based data rights: the staff row's data_code holds a role code that
				// tf_m_roledataright maps to data codes. The staff row's type must equal the data
				// right's type, while right class, oper_special and reserve values come from the
				// role row.
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFFNAME, ");
				sql.append("NVL(r.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','P','产品权限','D','资费权限','S','服务权限','K','包权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(r.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(r.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(r.rsvalue1,' ') RSVALUE1,NVL(r.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d,tf_m_roledataright r ");
				sql.append("WHERE s.right_attr='1' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=r.role_code ");
				sql.append("AND r.data_code=d.data_code ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				//组内有效标志
				sql.append("AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				//个人有效标志
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				//排除已直接授予个人的资源权限
				sql.append("AND NOT EXISTS(SELECT 1 FROM tf_m_staffdataright ");
				// The role copy is dropped whenever any direct staff row exists with the same code
				// and the role row's type, whether valid or not. This mirrors the mode 2 rule.
				sql.append("WHERE staff_id=s.staff_id ");
				sql.append("AND data_code=r.data_code ");
				sql.append("AND data_type=r.data_type) ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				//临时授权
				sql.append(" SELECT s.staff_id STAFFID,");
				// Temporary data rights come from tf_m_stafftempdataright, joined on both code and
				// type. RIGHTTAG is the literal '1', since only rows passing the time-or-count
				// test are selected.
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME,");
				sql.append(" NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME,");
				sql.append(" NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append(" DECODE(s.data_type,'0','资源权限','1','数据特权','P','产品权限','D','资费权限','S','服务权限','K','包权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append(" '1' RIGHTTAG,");
				sql.append(" '有效' B_RIGHTTAG,");
				sql.append(" NVL(s.right_class,' ') RIGHTCLASS,");
				sql.append(" NVL(s.oper_special,' ') OPERSPECIAL,");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME,");
				sql.append(" NVL(s.remark,' ') REMARK,d.class_code CLASSCODE");
				sql.append(" FROM tf_m_stafftempdataright s,td_m_dataright d");
				sql.append(" WHERE s.data_code=d.data_code");
				sql.append(" AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND s.data_type=d.data_type");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				sql.append(" AND s.staff_id=? ");
				parameter.add(staff_id);
			}
		}
		//资源权限组权限信息
		else if (i_GetMode.equals("4"))//获取个人拥有的资源权限组权限信息
		{
	
			//超级用户特权处理(资源权限组)
			if (staff_id.equals("SUPERUSR"))
			{
		
				//直接授权的数据特权或资源权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				// Mode 4 repeats the mode 3 statement branch for branch, with the same tables,
				// filters and bind count, so both modes return the same rows.
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				sql.append("NVL(s.right_class,'5') RIGHTCLASS, ");
				sql.append("s.oper_special OPERSPECIAL, ");
				sql.append("s.rsvalue1 RSVALUE1, s.rsvalue2 RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d,tf_m_staffdataright s ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				sql.append("AND d.data_code=s.data_code ");
				sql.append("AND d.data_type=s.data_type ");
				sql.append("AND s.staff_id='SUPERUSR' ");
				
				sql.append("union ALL ");
				
				//系统公有资源权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				sql.append("'5' RIGHTCLASS, ");
				sql.append("'2' OPERSPECIAL, ");
				sql.append("' ' RSVALUE1, ' ' RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				sql.append("AND NOT EXISTS (SELECT 1 FROM tf_m_staffdataright ");
				sql.append("WHERE data_code=d.data_code ");
				sql.append("AND data_type=d.data_type ");
				sql.append("AND staff_id='SUPERUSR') ");
				
			}
			else
			{
				//直接授权的资源权限
				sql.append("SELECT s.staff_id STAFFID, ");
				// The non-super branch again has three placeholders, each bound to staff_id.
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME, ");
				sql.append("NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','P','产品权限','D','资费权限','S','服务权限','K','包权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(s.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(s.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d ");
				sql.append("WHERE s.right_attr='0' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=d.data_code ");
				sql.append("AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9') ");
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append("UNION ALL ");
				
				//间接授权的资源权限
				sql.append("SELECT s.staff_id STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFFNAME, ");
				sql.append("NVL(r.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','P','产品权限','D','资费权限','S','服务权限','K','包权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(r.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(r.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(r.rsvalue1,' ') RSVALUE1,NVL(r.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d,tf_m_roledataright r ");
				sql.append("WHERE s.right_attr='1' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=r.role_code ");
				sql.append("AND r.data_code=d.data_code ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				//组内有效标志
				sql.append("AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				//个人有效标志
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				//排除已直接授予个人的资源权限
				sql.append("AND NOT EXISTS(SELECT 1 FROM tf_m_staffdataright ");
				sql.append("WHERE staff_id=s.staff_id ");
				sql.append("AND data_code=r.data_code ");
				sql.append("AND data_type=r.data_type) ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				//临时资源权限
				sql.append(" SELECT s.staff_id STAFFID,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME,");
				sql.append(" NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME,");
				sql.append(" NVL(s.data_type,' ') DATA_TYPE,");
				sql.append(" DECODE(s.data_type,'0','资源权限','1','数据特权','P','产品权限','D','资费权限','S','服务权限','K','包权限','9','网别权限',' ') B_DATA_TYPE,");
				sql.append(" '1' RIGHTTAG,");
				sql.append(" '有效' B_RIGHTTAG,");
				sql.append(" NVL(s.right_class,' ') RIGHTCLASS,");
				sql.append(" NVL(s.oper_special,' ') OPERSPECIAL,");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME,");
				sql.append(" NVL(s.remark,' ') REMARK,d.class_code CLASSCODE");
				sql.append(" FROM tf_m_stafftempdataright s,td_m_dataright d");
				sql.append(" WHERE s.data_code=d.data_code");
				sql.append(" AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND s.data_type=d.data_type");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				sql.append(" AND s.staff_id=? ");
				parameter.add(staff_id);
			}
		}
		
		// The statement and its values go to the inherited queryList. The number of values must
		// equal the number of ? markers: three in each non-super branch and none in any SUPERUSR
		// branch.
		return queryList(sql.toString(), parameter);
	}
	
	/**
	 * Follows the same four modes and SUPERUSR handling as queryStaffRight, with two changes in
	 * the non-super branches. Modes 2, 3 and 4 add a fourth branch for roles granted temporarily,
	 * and modes 3 and 4 use different DECODE labels for data types. These statements bind up to
	 * four copies of staff_id.
	 */
	public IDataset queryStaffRight1(PageData pd, IData param) throws Exception
	{
		String i_GetMode = (String)param.get("X_GETMODE", "");
		String staff_id= param.getString("STAFF_ID",pd.getContext().getStaffId());
		
		Parameter parameter = new Parameter();
		StringBuffer sql = new StringBuffer();
		//个人用户权限信息
		if (i_GetMode.equals("1"))//获取个人用户权限汇总信息
		{
	
			if (staff_id.equals("SUPERUSR"))//超级用户特权处理
			{
				sql.append(" SELECT NVL(a.right_code,' ') RIGHT_CODE,RIGHT_NAME, m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				sql.append(" FROM td_m_funcright a,td_s_modfile m ");
				sql.append(" WHERE a.right_attr='0' ");
				sql.append(" AND a.mod_code=m.mod_code ");
			}
			else
			{
				//直接授权的菜单权限
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ f.right_code RIGHT_CODE, ");
				sql.append(" f.right_name RIGHT_NAME,m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE s.right_attr='0' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND f.right_attr='0' ");
				sql.append(" AND m.mod_code=f.mod_code ");
				sql.append(" AND s.right_code=f.right_code ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append(" AND s.staff_id = ?");
				
				sql.append(" UNION ALL ");
				// Values are added after the UNION ALL text here, unlike in queryStaffRight. Every
				// value is the same staff_id, so only the total count matters, and it stays equal
				// to the number of placeholders.
				parameter.add(staff_id);
				
				//间接授权的菜单权限
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ NVL(f.right_code,' ') RIGHT_CODE, ");
				sql.append(" f.right_name RIGHT_NAME,m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,tf_m_rolefuncright r,td_s_modfile m ");
				sql.append(" WHERE s.right_attr='1' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND s.right_code=r.role_code ");
				sql.append(" AND r.right_code=f.right_code ");
				sql.append(" AND m.mod_code=f.mod_code ");
				sql.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append(" AND NOT EXISTS(SELECT 1 ");
				sql.append(" FROM tf_m_stafffuncright ");
				sql.append(" WHERE staff_id=s.staff_id ");
				sql.append(" AND right_code=r.right_code ");
				sql.append(" AND (right_tag='0' OR rsvalue1 = '1' )) ");
				sql.append(" AND s.staff_id = ?");
				
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				
				//临时权限
				sql.append(" SELECT NVL(s.right_code,' ') RIGHT_CODE, ");
				sql.append(" f.right_name RIGHT_NAME, ");
				sql.append(" NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE ");
				sql.append(" FROM tf_m_stafftempfuncright s,td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE s.staff_id= ?");
				sql.append(" AND s.right_code=f.right_code ");
				sql.append(" AND f.mod_code=m.mod_code ");
	
				//按有效期或剩余使用次数判断临时权限是否有效
				sql.append(" AND ((s.use_tag='1' AND SYSDATE>=s.start_date AND SYSDATE<=s.end_date) ");
				sql.append(" OR (s.use_tag='0' AND s.used_times<s.times)) ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				
				//系统公有权限
				sql.append(" SELECT f.right_code RIGHT_CODE,f.right_name RIGHT_NAME,m.mod_name MOD_NAME,m.mod_type MOD_TYPE ");
				sql.append(" FROM td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE f.right_attr='0' ");
				sql.append(" AND f.class_code='PUB' ");
				sql.append(" AND f.mod_code=m.mod_code ");
				
			}
		}
		//组权限信息
		else if (i_GetMode.equals("2"))//获取个人拥有的界面控件权限及系统特权信息
		{
			//超级用户特权处理(组权限)
			if (staff_id.equals("SUPERUSR"))
			{
				//直接授权的界面控件权限或系统特权
				sql.append(" SELECT 'SUPERUSR' STAFF_ID, ");
				sql.append(" NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFF_NAME, ");
				sql.append(" NVL(f.right_code,' ') RIGHT_CODE,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') X_RIGHTATTR, ");
				sql.append(" '1' RIGHT_TAG, ");
				sql.append(" '有效' X_RIGHTTAG, ");
				sql.append(" NVL(s.extend_value1,' ') EXTEND_VALUE1, ");
				sql.append(" NVL(s.extend_value2,0) EXTEND_VALUE2, ");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1, ");
				sql.append(" NVL(s.rsvalue2,' ') RSVALUE2, ");
				sql.append(" ' ' ACCREDIT_TIME, ");
				sql.append(" ' ' X_ACCREDIT_STAFF_ID, ");
				sql.append(" ' ' REMARK, ");
				sql.append(" NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE (f.right_attr='1' OR f.right_attr='2' ) ");
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND f.right_code=s.right_code ");
				sql.append(" AND s.staff_id='SUPERUSR' ");
				
				sql.append(" UNION ALL ");
				
				//未直接授权的界面控件权限或系统特权
				sql.append(" SELECT 'SUPERUSR' STAFF_ID, ");
				sql.append(" NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFF_NAME, ");
				sql.append(" NVL(f.right_code,' ') RIGHT_CODE,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') X_RIGHTATTR, ");
				sql.append(" '1' RIGHT_TAG, ");
				sql.append(" '有效' X_RIGHTTAG, ");
				sql.append(" ' ' EXTEND_VALUE1, ");
				sql.append(" 0 EXTEND_VALUE2, ");
				sql.append(" ' ' RSVALUE1, ");
				sql.append(" ' ' RSVALUE2, ");
				sql.append(" ' ' ACCREDIT_TIME, ");
				sql.append(" ' ' X_ACCREDIT_STAFF_ID, ");
				sql.append(" ' ' REMARK, ");
				sql.append(" NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE (f.right_attr='1' OR f.right_attr='2' ) ");
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
				sql.append(" WHERE right_code=f.right_code ");
				sql.append(" AND staff_id='SUPERUSR') ");
				
			}
			else
			{
				//直接授权的界面控件权限或系统特权
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFFID, ");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFF_NAME, ");
				sql.append(" NVL(s.right_code,' ') RIGHT_CODE ,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') X_RIGHTATTR, ");
				sql.append(" NVL(s.right_tag,' ') RIGHT_TAG, ");
				sql.append(" DECODE(s.right_tag,'0','无效','1','有效',' ') X_RIGHTTAG, ");
				sql.append(" NVL(s.extend_value1,' ') EXTEND_VALUE1, ");
				sql.append(" NVL(s.extend_value2,0) EXTEND_VALUE2, ");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1,NVL(s.rsvalue2,' ') RSVALUE2, ");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDIT_TIME, ");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') X_ACCREDIT_STAFF_ID, ");
				sql.append(" NVL(s.remark,' ') REMARK,NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM tf_m_stafffuncright s,td_m_funcright f,td_s_modfile m ");
				sql.append(" WHERE s.right_attr='0' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND s.right_code=f.right_code ");
				sql.append(" AND (f.right_attr='1' OR f.right_attr='2') ");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append(" AND s.staff_id=? ");
				
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				
				//间接授权的界面控件权限或系统特权
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID, ");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFF_NAME, ");
				sql.append(" NVL(r.right_code,' ') RIGHT_CODE ,NVL(f.right_name,' ') RIGHT_NAME, ");
				sql.append(" NVL(f.right_attr,' ') RIGHT_ATTR, ");
				sql.append(" DECODE(f.right_attr,'0','菜单权限','1','界面控件权限','2','系统特权',' ') RIGHT_ATTR, ");
				sql.append(" NVL(s.right_tag,' ') RIGHT_TAG, ");
				sql.append(" DECODE(s.right_tag,'0','无效','1','有效',' ') X_RIGHTTAG, ");
				sql.append(" NVL(r.extend_value1,' ') EXTEND_VALUE1, ");
				sql.append(" NVL(r.extend_value2,0) EXTEND_VALUE2, ");
				sql.append(" NVL(r.rsvalue1,' ') RSVALUE1, NVL(r.rsvalue2,' ') RSVALUE2, ");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDIT_TIME, ");
				sql.append(" NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') X_ACCREDIT_STAFF_ID, ");
				sql.append(" NVL(s.remark,' ') REMARK,NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE ");
				sql.append(" FROM tf_m_stafffuncright s,tf_m_rolefuncright r,td_s_modfile m,td_m_funcright f ");
				sql.append(" WHERE s.right_attr='1' ");
				sql.append(" AND s.right_tag='1' ");
				sql.append(" AND s.right_code=r.role_code ");
				sql.append(" AND r.right_code=f.right_code ");
				sql.append(" AND f.mod_code=m.mod_code(+) ");
				sql.append(" AND (f.right_attr='1' OR f.right_attr='2') ");
				//组内有效标志
				sql.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				//个人有效标志
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				//排除已直接授予个人的权限
				sql.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
				sql.append(" WHERE staff_id=s.staff_id ");
				sql.append(" AND right_code=r.right_code) ");
				sql.append(" AND s.staff_id=? ");
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				
				//临时授权的界面控件权限或系统特权
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFFID,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFF_NAME,");
				sql.append(" NVL(s.right_code,' ') RIGHT_CODE ,NVL(f.right_name,' ') RIGHT_NAME,");
				sql.append(" '0' RIGHT_ATTR,");
				sql.append(" '菜单权限' X_RIGHTATTR,");
				sql.append(" '1' RIGHT_TAG,");
				sql.append(" '有效' X_RIGHTTAG,");
				sql.append(" NVL(s.extend_value1,' ') EXTEND_VALUE1,");
				sql.append(" NVL(s.extend_value2,0) EXTEND_VALUE2,");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1,NVL(s.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDIT_TIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') X_ACCREDIT_STAFF_ID,");
				sql.append(" NVL(s.remark,' ') REMARK,NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE");
				sql.append(" FROM tf_m_stafftempfuncright s,td_m_funcright f,td_s_modfile m");
				sql.append(" WHERE f.mod_code=m.mod_code(+)");
				sql.append(" AND s.right_code=f.right_code");
				sql.append(" AND (f.right_attr='1' OR f.right_attr='2')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				sql.append(" AND s.staff_id=? ");
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				
				//临时职权
				sql.append(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID,");
				// Temporary roles: a tf_m_stafftempfuncright row whose right_code is a role code
				// is expanded through tf_m_rolefuncright. It is subject to the same time-or-count
				// validity as temporary rights, and to the rsvalue1 check on both the temporary
				// row and the role row.
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFF_NAME,");
				sql.append(" NVL(r.right_code,' ') RIGHT_CODE ,NVL(f.right_name,' ') RIGHT_NAME,");
				sql.append(" '1' RIGHT_ATTR,");
				sql.append(" '菜单权限' RIGHT_ATTR,");
				sql.append(" '1' RIGHT_TAG,");
				sql.append(" '有效' X_RIGHTTAG,");
				sql.append(" NVL(r.extend_value1,' ') EXTEND_VALUE1,");
				sql.append(" NVL(r.extend_value2,0) EXTEND_VALUE2,");
				sql.append(" NVL(r.rsvalue1,' ') RSVALUE1, NVL(r.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDIT_TIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') X_ACCREDIT_STAFF_ID,");
				sql.append(" NVL(s.remark,' ') REMARK,NVL(m.mod_name,' ') MOD_NAME,NVL(m.mod_type,' ') MOD_TYPE,NVL(f.class_code,' ') CLASS_CODE");
				sql.append(" FROM tf_m_stafftempfuncright s,tf_m_rolefuncright r,td_s_modfile m,td_m_funcright f");
				sql.append(" WHERE s.right_code=r.role_code");
				sql.append(" AND r.right_code=f.right_code");
				sql.append(" AND f.mod_code=m.mod_code(+)");
				sql.append(" AND (f.right_attr='1' OR f.right_attr='2')");
				sql.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				// The role copy is dropped when the temporary table holds a row for that exact
				// right for this staff member. The check ignores that row's validity, so an
				// expired temporary row for the right also hides the role copy.
				sql.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafftempfuncright");
				sql.append(" WHERE staff_id=s.staff_id");
				sql.append(" AND right_code=r.right_code)");
				sql.append(" AND s.staff_id=? ");
				parameter.add(staff_id);
			}
		}
		//数据权限信息
		else if (i_GetMode.equals("3"))//获取个人用户资源数据权限信息
		{
	
			//超级用户特权处理
			if (staff_id.equals("SUPERUSR"))
			{ 
				//直接授予SUPERUSR的数据特权或资源数据权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				sql.append("NVL(s.right_class,'5') RIGHTCLASS, ");
				sql.append("s.oper_special OPERSPECIAL, ");
				sql.append("s.rsvalue1 RSVALUE1, s.rsvalue2 RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d,tf_m_staffdataright s ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				sql.append("AND d.data_code=s.data_code ");
				sql.append("AND d.data_type=s.data_type ");
				sql.append("AND s.staff_id='SUPERUSR' ");
				
				sql.append("union ALL ");
				
				//未授予SUPERUSR的系统公共数据权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				sql.append("'5' RIGHTCLASS, ");
				sql.append("'2' OPERSPECIAL, ");
				sql.append("' ' RSVALUE1, ' ' RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				sql.append("AND NOT EXISTS (SELECT 1 FROM tf_m_staffdataright ");
				sql.append("WHERE data_code=d.data_code ");
				sql.append("AND data_type=d.data_type ");
				sql.append("AND staff_id='SUPERUSR') ");
				
			}
			else
			{
				//直接授权的资源数据权限
				sql.append("SELECT s.staff_id STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME, ");
				sql.append("NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				// In this method, B_DATA_TYPE names '2', '3' and '4' as product, tariff and
				// service rights (产品权限, 资费权限, 服务权限), where queryStaffRight uses letter codes.
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(s.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(s.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d ");
				sql.append("WHERE s.right_attr='0' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=d.data_code ");
				sql.append("AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9') ");
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append("UNION ALL ");
				
				//间接授权的资源数据权限
				sql.append("SELECT s.staff_id STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFFNAME, ");
				sql.append("NVL(r.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(r.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(r.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(r.rsvalue1,' ') RSVALUE1,NVL(r.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d,tf_m_roledataright r ");
				sql.append("WHERE s.right_attr='1' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=r.role_code ");
				sql.append("AND r.data_code=d.data_code ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				//组内有效标志
				sql.append("AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				//个人有效标志
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				//排除已直接授予个人的资源权限
				sql.append("AND NOT EXISTS(SELECT 1 FROM tf_m_staffdataright ");
				sql.append("WHERE staff_id=s.staff_id ");
				sql.append("AND data_code=r.data_code ");
				sql.append("AND data_type=r.data_type) ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				// This value pairs with the placeholder of the temporary branch appended below.
				// Together with the values before and after it, four values match the four ?
				// markers of the non-super mode 3 statement.
				parameter.add(staff_id);
				//临时授权
				sql.append(" SELECT s.staff_id STAFFID,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME,");
				sql.append(" NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME,");
				sql.append(" NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append(" DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append(" '1' RIGHTTAG,");
				sql.append(" '有效' B_RIGHTTAG,");
				sql.append(" NVL(s.right_class,' ') RIGHTCLASS,");
				sql.append(" NVL(s.oper_special,' ') OPERSPECIAL,");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME,");
				sql.append(" NVL(s.remark,' ') REMARK,d.class_code CLASSCODE");
				sql.append(" FROM tf_m_stafftempdataright s,td_m_dataright d");
				sql.append(" WHERE s.data_code=d.data_code");
				sql.append(" AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND s.data_type=d.data_type");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				sql.append(" AND s.staff_id=? ");
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				
				//临时职权
				sql.append(" SELECT s.staff_id STAFFID,");
				// Temporary data roles: a temporary row whose data_code is a role code is expanded
				// through tf_m_roledataright. Right class, oper_special and reserve values come
				// from the role row, and the data right's type must be '0', '1' or '9'.
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFFNAME,");
				sql.append(" NVL(r.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME,");
				sql.append(" NVL(s.data_type,' ') DATA_TYPE,");
				sql.append(" DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE,");
				sql.append(" '1' RIGHTTAG,");
				sql.append(" '有效' B_RIGHTTAG,");
				sql.append(" NVL(r.right_class,' ') RIGHTCLASS,");
				sql.append(" NVL(r.oper_special,' ') OPERSPECIAL,");
				sql.append(" NVL(r.rsvalue1,' ') RSVALUE1,NVL(r.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME,");
				sql.append(" NVL(s.remark,' ') REMARK,d.class_code CLASSCODE");
				sql.append(" FROM tf_m_stafftempdataright s,td_m_dataright d,tf_m_roledataright r");
				sql.append(" WHERE s.data_code=r.role_code");
				sql.append(" AND r.data_code=d.data_code");
				sql.append(" AND s.data_type=d.data_type");
				sql.append(" AND (d.data_type='0' OR d.data_type='1' OR d.data_type='9')");
				sql.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				// As with function rights, only the temporary table is checked here, on code and
				// type, and that row's validity is not considered.
				sql.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafftempdataright");
				sql.append(" WHERE staff_id=s.staff_id");
				sql.append(" AND data_code=r.data_code");
				sql.append(" AND data_type=r.data_type)");
				// The value for this fourth placeholder was added earlier, right after the
				// preceding UNION ALL, so no add follows it.
				sql.append(" AND s.staff_id=? ");
			}
		}
		//资源权限组权限信息
		else if (i_GetMode.equals("4"))//获取个人拥有的资源权限组权限信息
		{
	
			//超级用户特权处理(资源权限组)
			if (staff_id.equals("SUPERUSR"))
			{
		
				//直接授权的数据特权或资源权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				// Mode 4 of this method repeats its mode 3 statement branch for branch, including
				// the temporary role branch.
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				sql.append("NVL(s.right_class,'5') RIGHTCLASS, ");
				sql.append("s.oper_special OPERSPECIAL, ");
				sql.append("s.rsvalue1 RSVALUE1, s.rsvalue2 RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d,tf_m_staffdataright s ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				sql.append("AND d.data_code=s.data_code ");
				sql.append("AND d.data_type=s.data_type ");
				sql.append("AND s.staff_id='SUPERUSR' ");
				
				sql.append("union ALL ");
				
				//系统公有资源权限
				sql.append("SELECT 'SUPERUSR' STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id','SUPERUSR','',''),' ') STAFFNAME, ");
				sql.append("NVL(d.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(d.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(d.data_type,'0','资源权限','1','数据特权','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("'1' RIGHTTAG,'有效' B_RIGHTTAG, ");
				sql.append("'5' RIGHTCLASS, ");
				sql.append("'2' OPERSPECIAL, ");
				sql.append("' ' RSVALUE1, ' ' RSVALUE2, ");
				sql.append("' ' ACCREDITTIME, ");
				sql.append("' ' ACCREDITSTAFFNAME, ");
				sql.append("' ' REMARK,d.class_code CLASSCODE ");
				sql.append("FROM td_m_dataright d ");
				sql.append("WHERE (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				sql.append("AND NOT EXISTS (SELECT 1 FROM tf_m_staffdataright ");
				sql.append("WHERE data_code=d.data_code ");
				sql.append("AND data_type=d.data_type ");
				sql.append("AND staff_id='SUPERUSR') ");
				
			}
			else
			{
				//直接授权的资源权限
				sql.append("SELECT s.staff_id STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME, ");
				sql.append("NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(s.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(s.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d ");
				sql.append("WHERE s.right_attr='0' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=d.data_code ");
				sql.append("AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9') ");
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append("UNION ALL ");
				
				//间接授权的资源权限
				sql.append("SELECT s.staff_id STAFFID, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFFNAME, ");
				sql.append("NVL(r.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME, ");
				sql.append("NVL(s.data_type,' ') DATA_TYPE, ");
				sql.append("DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE, ");
				sql.append("NVL(s.right_tag,' ') RIGHTTAG, ");
				sql.append("DECODE(s.right_tag,'0','无效','1','有效',' ') B_RIGHTTAG, ");
				sql.append("NVL(r.right_class,' ') RIGHTCLASS, ");
				sql.append("NVL(r.oper_special,' ') OPERSPECIAL, ");
				sql.append("NVL(r.rsvalue1,' ') RSVALUE1,NVL(r.rsvalue2,' ') RSVALUE2, ");
				sql.append("NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME, ");
				sql.append("NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME, ");
				sql.append("NVL(s.remark,' ') REMARK,d.class_code CLASSCODE ");
				sql.append("FROM tf_m_staffdataright s,td_m_dataright d,tf_m_roledataright r ");
				sql.append("WHERE s.right_attr='1' ");
				sql.append("AND s.right_tag='1' ");
				sql.append("AND s.data_code=r.role_code ");
				sql.append("AND r.data_code=d.data_code ");
				sql.append("AND s.data_type=d.data_type ");
				sql.append("AND (d.data_type='0' OR d.data_type='1' OR d.data_type='9') ");
				//组内有效标志
				sql.append("AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
				//个人有效标志
				sql.append("AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
				//排除已直接授予个人的资源权限
				sql.append("AND NOT EXISTS(SELECT 1 FROM tf_m_staffdataright ");
				sql.append("WHERE staff_id=s.staff_id ");
				sql.append("AND data_code=r.data_code ");
				sql.append("AND data_type=r.data_type) ");
				sql.append("AND s.staff_id=? ");
				parameter.add(staff_id);
				
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				//临时资源权限
				sql.append(" SELECT s.staff_id STAFFID,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ')STAFFNAME,");
				sql.append(" NVL(s.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME,");
				sql.append(" NVL(s.data_type,' ') DATA_TYPE,");
				sql.append(" DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE,");
				sql.append(" '1' RIGHTTAG,");
				sql.append(" '有效' B_RIGHTTAG,");
				sql.append(" NVL(s.right_class,' ') RIGHTCLASS,");
				sql.append(" NVL(s.oper_special,' ') OPERSPECIAL,");
				sql.append(" NVL(s.rsvalue1,' ') RSVALUE1, NVL(s.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',rtrim(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME,");
				sql.append(" NVL(s.remark,' ') REMARK,d.class_code CLASSCODE");
				sql.append(" FROM tf_m_stafftempdataright s,td_m_dataright d");
				sql.append(" WHERE s.data_code=d.data_code");
				sql.append(" AND (s.data_type='0' OR s.data_type='1' OR s.data_type='9')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND s.data_type=d.data_type");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				sql.append(" AND s.staff_id=? ");
				sql.append(" UNION ALL ");
				parameter.add(staff_id);
				//临时职权
				sql.append(" SELECT s.staff_id STAFFID,");
				// The value for this branch's placeholder was added just above. Removing this
				// branch without that add would leave one more value than there are markers.
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.staff_id),'',''),' ') STAFFNAME,");
				sql.append(" NVL(r.data_code,' ') DATA_CODE,NVL(d.data_name,' ') DATANAME,");
				sql.append(" NVL(s.data_type,' ') DATA_TYPE,");
				sql.append(" DECODE(s.data_type,'0','资源权限','1','数据特权','2','产品权限','3','资费权限','4','服务权限','9','网别权限',' ') B_DATA_TYPE,");
				sql.append(" '1' RIGHTTAG,");
				sql.append(" '有效' B_RIGHTTAG,");
				sql.append(" NVL(r.right_class,' ') RIGHTCLASS,");
				sql.append(" NVL(r.oper_special,' ') OPERSPECIAL,");
				sql.append(" NVL(r.rsvalue1,' ') RSVALUE1,NVL(r.rsvalue2,' ') RSVALUE2,");
				sql.append(" NVL(TO_CHAR(s.accredit_time,'yyyy/mm/dd hh24:mi:ss'),' ') ACCREDITTIME,");
				sql.append(" NVL(f_sys_getcodename('staff_id',RTRIM(s.accredit_staff_id),'',''),' ') ACCREDITSTAFFNAME,");
				sql.append(" NVL(s.remark,' ') REMARK,d.class_code CLASSCODE");
				sql.append(" FROM tf_m_stafftempdataright s,td_m_dataright d,tf_m_roledataright r");
				sql.append(" WHERE s.data_code=r.role_code");
				sql.append(" AND r.data_code=d.data_code");
				sql.append(" AND s.data_type=d.data_type");
				sql.append(" AND (d.data_type='0' OR d.data_type='1' OR d.data_type='9')");
				sql.append(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1')");
				sql.append(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1')");
				sql.append(" AND ((s.use_tag = '1' and sysdate >= s.start_date and sysdate <= s.end_date) or (s.use_tag = '0' and s.used_times < s.times))");
				sql.append(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafftempdataright");
				sql.append(" WHERE staff_id=s.staff_id");
				sql.append(" AND data_code=r.data_code");
				sql.append(" AND data_type=r.data_type)");
				sql.append(" AND s.staff_id=? ");
			}
		}
		
		// Same dispatch as queryStaffRight: an unmatched mode passes an empty statement with no
		// values.
		return queryList(sql.toString(), parameter);
	}
	
	/**
	 * Returns a log id made of the database date as yyyymmdd followed by the next SEQ_LOG_ID
	 * value, left-padded with zeros to 8 characters. For sequence value 123 the id ends in
	 * 00000123 and is 16 characters long; LPAD cuts a longer value down to 8 characters.
	 */
	public String getStaffLogId() throws Exception
	{
		// trunc(SYSDATE) drops the time of day before formatting. The date digits therefore come
		// from the database clock, not the application server's.
		String sql = "SELECT to_char(trunc(SYSDATE),'yyyymmdd')||LPAD(SEQ_LOG_ID.nextval,8,'0') LOG_ID FROM DUAL";
		IDataset ds = queryList(sql);
		// Checks for a null or empty result before reading the first row.
		if (ds != null && !ds.isEmpty())
		{
			return ((IData)ds.get(0)).getString("LOG_ID");
		}
		// The fallback asks the inherited getSequence for the same sequence name. This path in the
		// shown code adds no date prefix.
		return getSequence("SEQ_LOG_ID");
	}
	
	//判断手机号码是否是特殊号码，如果是，则返回特殊号码所在地州地区编码（直接根据地区标杆表取地州值）,否则返回null.
	public String getAreaCodeBySerialNumber(String serial_number) throws Exception
	{
		// Finds the area code of the number range that contains serial_number and whose validity
		// window covers the database time. Returns null when no range matches, so callers must
		// check for null.
		StringBuffer sql = new StringBuffer();
		
		sql.append("select AREA_CODE from TD_MSISDN a");
		// BETWEEN is inclusive at both ends, so the first and last numbers of a range match it.
		sql.append(" where ? between a.MSISDN_BEGIN and a.MSISDN_END");
		// BEGIN_TIME and END_TIME go through to_date with the yyyy-mm-dd hh24:mi:ss mask; a value
		// that does not fit the mask raises a database error.
		sql.append(" and sysdate between to_date(a.BEGIN_TIME,'yyyy-mm-dd hh24:mi:ss') and to_date(a.END_TIME,'yyyy-mm-dd hh24:mi:ss')");
		
		// Uses a positional ? bound from an Object array, unlike the named markers in the methods
		// below.
		IDataset dataset = queryList(sql.toString(), new Object[] {serial_number});
		// With no order by, overlapping ranges make the chosen row depend on the order in which
		// the database returns rows.
		return dataset.size() > 0 ? (String)dataset.get(0, "AREA_CODE") : null;
	}
	
	//获得SN所属营业所管辖的州编码
	public String getEparchyBySN(String serial_number) throws Exception
	{
		// Returns the EPARCHY_CODE of the office whose number range covers serial_number, or ""
		// when none does. This differs from getAreaCodeBySerialNumber, which returns null.
		StringBuffer sql = new StringBuffer();
		
		sql.append("select EPARCHY_CODE");
		sql.append(" from TD_M_MOFFICE ");
		// The range check uses two comparisons, and both bounds are inclusive.
		sql.append(" where SERIALNUMBER_S <= :SERIAL_NUMBER");
		sql.append(" and SERIALNUMBER_E >= :SERIAL_NUMBER");
		
		// :SERIAL_NUMBER appears twice in the text, and the array passes serial_number twice, one
		// value per occurrence.
		IDataset dataset = queryList(sql.toString(), new String[] {serial_number, serial_number});
		return dataset.size() > 0 ? (String)dataset.get(0, "EPARCHY_CODE") : "";
	}
	
	//得到手机号码对应的工号
	public IData getStaffIdBySN(String serial_number) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		
		// Returns the STAFF_ID and DEPART_ID of a staff row with this serial number. If several
		// staff share the number, whichever row comes first is returned.
		sql.append("select STAFF_ID, DEPART_ID from TD_M_STAFF where SERIAL_NUMBER = :SERIAL_NUMBER");
		
		IDataset dataset = queryList(sql.toString(), new String[] {serial_number});
		// Returns null when no staff row has the number.
		return dataset.size() > 0 ? dataset.getData(0) : null;
	}
	
	//根据操作员工号和日志编号查询操作员日志
	public IData getStaffLogById(String staff_id, String log_id) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		
		// order by IN_TIME desc puts the newest row for the log id and staff pair first, and that
		// row is the one returned.
		sql.append("select * from TL_M_STAFFLOG where LOG_ID = :LOG_ID and STAFF_ID = :STAFF_ID order by IN_TIME desc");
		
		// Values follow the order of the named markers in the text: log_id first, then staff_id.
		IDataset dataset = queryList(sql.toString(), new String[] {log_id, staff_id});
		// Returns null when the staff member has no log row with that id.
		return dataset.size() > 0 ? dataset.getData(0) : null;
	}
	
	//更新操作员日志表: 异常，强制退出. OUT_TIME = sysdate, TL_M_STAFFLOG.REMARK = 异常，强制退出.
	public void updateStaffLogByStaffId(String staff_id) throws Exception
	{
		StringBuffer sql = new StringBuffer();
		
		// Closes every still-open log row for the staff member (OUT_TIME null), setting the
		// database time and the remark 异常,强制退出 (abnormal, forced exit). Rows already closed are
		// untouched, so a second call updates nothing, and no row count reaches the caller.
		sql.append("update TL_M_STAFFLOG set OUT_TIME = sysdate, REMARK='异常,强制退出' where STAFF_ID = :STAFF_ID and OUT_TIME is null");
		executeUpdate(sql.toString(), new String[] {staff_id});
	}
	
	//获取模块类型为2的模块对应的权限列表
	public IDataset getAuthMenus() throws Exception
	{
		StringBuffer sql = new StringBuffer();
		
		// Returns RIGHT_CODE and MOD_NAME for every function right linked to a module of type '2'.
		// This is an inner join, so rights without a module row are left out.
		sql.append("select RIGHT_CODE,MOD_NAME from TD_S_MODFILE m, TD_M_FUNCRIGHT f");
		sql.append(" where m.MOD_CODE = f.MOD_CODE");
		sql.append(" and m.MOD_TYPE = '2'");
		
		// Runs with no bind values, so the result is the same for every staff member.
		return queryList(sql.toString());
	}
}
