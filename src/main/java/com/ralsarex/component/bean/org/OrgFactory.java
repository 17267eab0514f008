/*
 * Builds SQL text and bind values that restrict organisation queries (areas, departments, staff,
 * customer managers) to the current user's permitted range, using the session context inside
 * PageData. Instance methods read the version, province and eparchy captured by the constructor
 * and return table names, column names, filter clauses or ordering that differ by deployment.
 * Static builders turn a comma-separated list of area, department or manager ids into an " and
 * ..." fragment. They also put the matching named bind values into the caller's IData, so the
 * fragment and that same IData must be passed to the query together. getManagerGrantSql and
 * getManagerOrgSql pick one builder from the AREA_CODE, DEPART_ID and CUST_MANAGER_ID entries of
 * param, and getRootAreaByGrant derives a root area from the user's privileges.
 */
package com.ralsarex.component.bean.org;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.AppFactory;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * 组织机构模块公用方法
 * 
 * 
 */
public class OrgFactory extends AppFactory
{
	// 地区(区域)基础表常量
	public final static String AREA_THIS_TAG_NO = "0";
	/**
	 * Each tag pair below holds the strings "0" and "1", which the code compares as strings, not
	 * numbers.
	 */
	public final static String AREA_THIS_TAG_YES = "1";
	public final static String AREA_USE_TAG_NO = "0";
	public final static String AREA_USE_TAG_YES = "1";
	public final static String AREA_EXTEND_TAG_NO = "0";
	public final static String AREA_EXTEND_TAG_YES = "1";

	public final static String AREA_VALIDFLAG_ACTIVE = "0";
	public final static String AREA_VALIDFLAG_DELETE = "1";

	public final static String DEPT_VALIDFLAG_ACTIVE = "0";
	public final static String DEPT_VALIDFLAG_DELETE = "1";

	// 员工基础表常量
	public final static String STAFF_DIMISSION_TAG_NO = "0";
	public final static String STAFF_DIMISSION_TAG_YES = "1";

	// 根据部门查询常量
	public final static String QUERY_DEPTS_BY_AREA = "area";
	public final static String QUERY_DEPTS_BY_DEPT = "dept";
	public final static String QUERY_DEPTS_BY_MANAGER = "manager";

	// 权限编码
	public final static String PRIV_ORG_LIST_ALL = "ORG_LISTALL";
	public final static String PRIV_ORG_LIST_AREA = "ORG_LIST_AREA";
	public final static String PRIV_ORG_LIST_DEPT = "ORG_LIST_DEPT";
	public final static String PRIV_ORG_LIST_EPARCHY = "ORG_LIST_EPARCHY";
	/**
	 * Prefix, not a full code: getAreaLevelByGrant parses the digits after it, so ORG_LIST_AREA_30
	 * gives level 30; PRIV_ORG_LIST_AREA has no trailing underscore and does not match it.
	 */
	public final static String PRIV_ORG_LIST_AREALEVEL = "ORG_LIST_AREA_";

	// 权限分类域
	public final static String GRANT_CLASS_STAFF = "1";
	public final static String GRANT_CLASS_MANAGER = "2";

	// 权限状态
	public final static String GRANT_STATE_VALID_NO = "0";
	public final static String GRANT_STATE_VALID_YES = "1";

	// 授权对象
	public final static String GRANT_TYPE_PERSON = "0";
	public final static String GRANT_TYPE_DEPART = "1";
	public final static String GRANT_TYPE_AREA = "2";

	// 选项:0-所有 1-按员工 2-按客户经理
	public final static String GRANT_OPTION_STAFF = "1";
	public final static String GRANT_OPTION_MANAGER = "2";

	// 1:员工 2:客户经理
	public final static String STAFF_TYPE_STAFF = GRANT_OPTION_STAFF;
	/**
	 * These equal the GRANT_OPTION values, so either constant can be passed as the staff_type
	 * argument of the grant SQL builders.
	 */
	public final static String STAFF_TYPE_MANAGER = GRANT_OPTION_MANAGER;

	// 版本
	private String version;
	/**
	 * Set once in the constructor and read by the instance methods; the static methods read the
	 * context of the PageData they receive instead.
	 */
	private String province;
	private String eparchyCode;

	// 构造方法
	public OrgFactory(PageData pd) throws Exception
	{
		// The values are copied when the object is built, so a change to the context afterwards
		// does not reach an existing OrgFactory.
		version = pd.getContext().getVersion();
		province = pd.getContext().getProvinceId();
		eparchyCode = pd.getContext().getEpachyId();
	}

	// --------------------------------------------------------------
	// 基于产品线的功能
	// --------------------------------------------------------------

	/**
	 * 获得客户经理员工关系表
	 * 
	 * @return
	 */
	public String getManagerStaff() throws Exception
	{
		// Only the exact string "BOSS15" selects the alternate table name; a null or any other
		// version gives the default one.
		if ("BOSS15".equals(version))
		{
			return "TF_F_MANAGERSTAFF";
		}
		else
		{
			return "TF_F_CUST_MANAGER_STAFF";
		}
	}

	/**
	 * 基于客户经理查询客户经理编码
	 * 
	 * @return
	 */
	public String getManagerIdByManager() throws Exception
	{
		if ("BOSS15".equals(version))
		{
			return "VIP_MANAGER_ID";
		}
		else
		{
			return "CUST_MANAGER_ID";
		}
	}

	/**
	 * 基于客户经理查询客户经理名称
	 * 
	 * @return
	 */
	public String getManagerNameByManager() throws Exception
	{
		if ("BOSS15".equals(version))
		{
			return "VIP_MANAGER_NAME";
		}
		else
		{
			return "CUST_MANAGER_NAME";
		}
	}

	/**
	 * 基于客户经理过滤有效的客户经理
	 * 
	 * @return
	 */
	public String getManagerIdByValidFlag() throws Exception
	{
		// BOSS要关联manager表
		if (version.toUpperCase().startsWith("BSS"))
		{
			// The "BSS" and "NGBOSS" prefixes give the same clause, and matching ignores case;
			// version must not be null here, because toUpperCase is called on it.
			return " and manager.VALID_TAG = '1'";
		}
		// NGBOSS要关联manager表

		if (version.toUpperCase().startsWith("NGBOSS"))
		{
			return " and manager.VALID_TAG = '1'";
		}

		// An empty string adds nothing when appended, so other versions apply no manager validity
		// filter.
		return "";
	}

	/**
	 * 基于部门过滤部门种类配置
	 * 
	 * @return
	 */
	public String getDepartKindSqlByDepart() throws Exception
	{
		// Uses the alias "dept." including its trailing dot, because the three-argument form joins
		// alias and column directly.
		return getDepartKindSqlByDepart("dept.");
	}

	/**
	 * 基于部门过滤部门种类配置
	 * 
	 * @param table_alias
	 *            dept表的别名
	 * @return
	 */
	public String getDepartKindSqlByDepart(String table_alias) throws Exception
	{
		// Passing "false" picks the fixed-code clause for HAIN rather than the eparchy subquery.
		return getDepartKindSqlByDepart(table_alias, "false");
	}

	/**
	 * table_alias must end with its separator (for example "dept.") because it is joined straight
	 * onto DEPART_KIND_CODE. Every branch either starts with " and " or returns a single space, so
	 * the result can always be appended to a WHERE clause.
	 */
	public String getDepartKindSqlByDepart(String table_alias, String check_dept_kind) throws Exception
	{
		if ("TJIN".equals(province))
		{
			return new StringBuffer(" and ").append(table_alias).append("DEPART_KIND_CODE in ('002', '302', '00Y')").toString();
		}
		else if ("HAIN".equals(province))
		{
			if ("true".equals(check_dept_kind))
			{
				// eparchyCode is written into the SQL text as a quoted literal, not as a bind
				// value.
				return new StringBuffer(" and ").append(table_alias).append("DEPART_KIND_CODE in (select depart_kind_code from td_m_departkind where eparchy_code= '").append(eparchyCode).append("')").toString();
			}
			else
			{
				return new StringBuffer(" and ").append(table_alias).append("DEPART_KIND_CODE in ('100','801')").toString();
			}
		}
		else if ("QHAI".equals(province))
		{
			return new StringBuffer(" and ").append(table_alias).append("DEPART_KIND_CODE in ('000', '001', '00Y')").toString();
		}
		else if ("YUNN".equals(province))
		{
			// A single space adds no condition, so this province and XINJ list every department
			// kind.
			return " ";
		}
		else if ("HNAN".equals(province))
		{
			// With alias "d." this gives " and (d.DEPART_KIND_CODE like '0%' or ... or
			// d.DEPART_KIND_CODE like '9%')", so codes whose first character is 4 to 8 are
			// excluded.
			return new StringBuffer(" and (").append(table_alias).append("DEPART_KIND_CODE like '0%' or ").append(table_alias).append("DEPART_KIND_CODE like '1%' or ").append(table_alias).append("DEPART_KIND_CODE like '2%' or ").append(table_alias).append("DEPART_KIND_CODE like '3%' or ").append(table_alias).append("DEPART_KIND_CODE like '9%')").toString();
		}
		else if ("XINJ".equals(province))// 新疆
		{
			return " ";
		}
		else
		{
			// Any province not named above, including a null province, keeps only kind '001'.
			return new StringBuffer(" and ").append(table_alias).append("DEPART_KIND_CODE = '001'").toString();
		}
	}

	/**
	 * 基于部门排序
	 * 
	 * @return
	 */
	public String getDepartOrderSqlByDepart() throws Exception
	{
		// The returned fragment has no ORDER BY keyword and assumes the query uses the alias dept;
		// the default order also needs an EXPAND_NODE column.
		if ("TJIN".equals(province))
		{
			return " dept.ORDER_NO";
		}
		else
		{
			return " EXPAND_NODE desc, dept.DEPART_CODE";
		}
	}

	// --------------------------------------------------------------
	// 基于权限,排除安全隐患
	// --------------------------------------------------------------

	/**
	 * 基于权限产生SQL中的地区范围
	 * 
	 * @param pd
	 * @return
	 */
	public static String getAreaRangeByArea(PageData pd, String area_code) throws Exception
	{
		// For these three provinces a holder of ORG_LISTALL gets the whole province as the range,
		// whatever area was asked for.
		if ("HAIN".equals(pd.getContext().getProvinceId()) || "TJIN".equals(pd.getContext().getProvinceId()) || "SHXI".equals(pd.getContext().getProvinceId()))
		{
			if (pd.getContext().hasPriv(PRIV_ORG_LIST_ALL))
			{
				return pd.getContext().getProvinceId();
			}
		}
		else if ("YUNN".equals(pd.getContext().getProvinceId()))
		{
		}

		// All other cases, including YUNN and the listed provinces without the privilege, keep the
		// requested area unchanged.
		return area_code;
	}

	/**
	 * 基于权限产生SQL中的部门范围
	 * 
	 * @param pd
	 * @return
	 */
	public static String getDeptRangeByDept(PageData pd, String depart_id) throws Exception
	{
		if ("TJIN".equals(pd.getContext().getProvinceId()))
		{
			if (pd.getContext().hasPriv(PRIV_ORG_LIST_ALL))
			{
				// The fixed department id replaces the request only for TJIN users holding
				// ORG_LISTALL.
				return "00001";
			}
		}

		return depart_id;
	}

	/**
	 * 返回当前用户的某一种权限集合
	 * 
	 * @param pd
	 * @param grant_class
	 *            权限分类域 1:员工 2:客户经理
	 * @param grant_type
	 *            授权对象 0:员工 1:部门 2:地区
	 * @param grant_to
	 *            授权值
	 * @return
	 */
	public static String getGrantPrivsByStaff(PageData pd, String grant_class, String grant_type, String grant_to) throws Exception
	{
		// 1.判断缓存
		String attribuetName = new StringBuffer().append("GRANT_").append(grant_class).append("_").append(grant_type).toString();
		// The cache key has only class and type, for example "GRANT_1_0", so within one context a
		// second call with a different grant_to returns the string cached by the first call.
		String grants = (String) pd.getContext().getAttribute(attribuetName);

		if (grants != null)
		{
			return grants;
		}

		// 2.获得对应的权限
		OrgBean bean = new OrgBean();
		// Collects the distinct GRANT_FROM values in row order and joins them with commas: rows
		// "A","B","A" give "A,B"; no rows give "".
		IDataset dataset = bean.queryStaffGrants(pd, grant_class, grant_type, grant_to);
		List grtfroms = new ArrayList();

		StringBuffer grantBuffer = new StringBuffer();
		for (int i = 0; i < dataset.size(); i++)
		{
			String grant_from = (String) dataset.get(i, "GRANT_FROM");

			if (!grtfroms.contains(grant_from))
			{
				// A comma goes before every value except the first one kept, so the string never
				// starts or ends with a comma.
				if (!grtfroms.isEmpty())
				{
					grantBuffer.append(",");
				}

				grantBuffer.append(grant_from);

				grtfroms.add(grant_from);
			}
		}

		grants = grantBuffer.toString();
		// An empty result is cached as well, so later calls return "" without querying again.
		pd.getContext().setAttribute(attribuetName, grants);

		return grants;
	}

	/**
	 * 返回当前用户的某一种权限集合 + 自身拥有的权限
	 * 
	 * @param pd
	 * @param grant_class
	 *            权限分类域 1:员工 2:客户经理
	 * @param grant_type
	 *            授权对象 0:员工 1:部门 2:地区
	 * @param grant_to
	 *            授权值
	 * @param hold_obj
	 *            用户自身的权限
	 * @return
	 */
	public static String getHoldPrivsByStaff(PageData pd, String grant_class, String grant_type, String grant_to, String hold_obj) throws Exception
	{
		String grants = getGrantPrivsByStaff(pd, grant_class, grant_type, grant_to);

		// Without this check the result would start with a comma: grants "" and hold_obj "C" give
		// "C", grants "A,B" give "A,B,C".
		if (grants == null || "".equals(grants))
		{
			return hold_obj;
		}

		return new StringBuffer().append(grants).append(",").append(hold_obj).toString();
	}

	/**
	 * 保证客户经理信息安全
	 * 
	 * @param pd
	 * @param param
	 * @param bindfield
	 *            客户经理ID绑定字段
	 * @return 基于自己或下级的客户经理信息
	 */
	public static String getManagerGrantSql(PageData pd, IData param, String bindfield) throws Exception
	{
		// The staff type comes from the subsystem: "custmgr" filters by customer manager ("2"),
		// any other subsystem by staff ("1").
		return getManagerGrantSql(pd, param, bindfield, "custmgr".equals(pd.getContext().getSubSysCode()) ? STAFF_TYPE_MANAGER : STAFF_TYPE_STAFF);
	}

	/**
	 * 保证客户经理信息安全
	 * 
	 * @param pd
	 * @param param
	 * @param bindfield
	 *            客户经理ID绑定字段
	 * @param type
	 *            1:员工 2:客户经理
	 * @return 基于1:自己或下级的员工信息 2:自己或下级的客户经理信息
	 */
	public static String getManagerGrantSql(PageData pd, IData param, String bindfield, String type) throws Exception
	{
		StringBuffer privsql = new StringBuffer();

		// Missing entries default to "", which marks that level as not chosen in the selection
		// below.
		String area_code = (String) param.get("AREA_CODE", "");
		String depart_id = (String) param.get("DEPART_ID", "");
		String manager_id = (String) param.get("CUST_MANAGER_ID", "");

		// 如果没有权限控制,该权限回退到可以查看自己和下属的客户信息权限
		if (!pd.getContext().hasPriv(OrgFactory.PRIV_ORG_LIST_ALL))
		{
			// Users without ORG_LISTALL get their own staff id under MGL_CUST_MANAGER_ID for
			// queries that bind it; param is changed in place.
			param.put("MGL_CUST_MANAGER_ID", pd.getContext().getStaffId());
		}

		// 产生权限SQL
		String fetch_type = "";

		// The most specific input wins: a manager id, then a department id, then an area. Example:
		// DEPART_ID "D1" with empty CUST_MANAGER_ID gives "D" even when AREA_CODE is set.
		if (!"".equals(manager_id))
		{
			fetch_type = "C";
		}
		else if (!"".equals(depart_id))
		{
			fetch_type = "D";
		}
		else if (area_code.equals(pd.getContext().getProvinceId()))
		{
			// Asking for the whole province ("N") appends no condition, so the result stays empty.
			fetch_type = "N";
		}
		else
		{
			fetch_type = "A";
		}

		String param5 = null;
		if ("C".equals(fetch_type))
		{
			param5 = "";
		}
		else if ("D".equals(fetch_type))
		{
			param5 = depart_id;
		}
		else if ("N".equals(fetch_type))
		{
			param5 = "";
		}
		else if ("A".equals(fetch_type))
		{
			param5 = area_code;
		}
		else
		{
			param5 = "";
		}

		// Only one of these branches runs, because fetch_type holds one letter.
		if ("C".equals(fetch_type))
		{
			privsql.append(getManagerSqlByGrant(pd, param, manager_id, bindfield, type));
		}

		if ("D".equals(fetch_type))
		{
			privsql.append(getDepartSqlByGrant(pd, param, depart_id, bindfield, type));
		}

		if ("A".equals(fetch_type))
		{
			privsql.append(getAreaSqlByGrant(pd, param, area_code, bindfield, type));
		}
		return privsql.toString();
	}

	/**
	 * 基于地区权限产生SQL
	 * 
	 * @param pd
	 * @param param
	 * @param area_code
	 * @param bindfield
	 * @param staff_type
	 *            1:员工 2:客户经理
	 * @return
	 */
	protected static String getAreaSqlByGrant(PageData pd, IData param, String area_code, String bindfield, String staff_type) throws Exception
	{
		// 只有一个地区
		String[] areas = area_code.split(",");

		// split(",") on "" or on a single id gives one element, so one id takes this shorter path.
		if (areas.length == 1)
		{
			// The frame is looked up by area code, and the clause matches any area whose
			// AREA_FRAME starts with it, covering the area and everything beneath it.
			param.put("_AREA_FRAME_1", Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));

			if (STAFF_TYPE_STAFF.equals(staff_type))
			{
				return new StringBuffer().append(" and exists (select comarea.AREA_CODE").append(" from TD_M_AREA comarea, TD_M_DEPART comdept, TD_M_STAFF comstaff").append(" where comarea.AREA_CODE = comdept.AREA_CODE").append(" and comdept.DEPART_ID = comstaff.DEPART_ID").append(" and comstaff.STAFF_ID = ").append(bindfield).append(" and comarea.AREA_FRAME like :_AREA_FRAME_1 || '%')").toString();
			}
			else if (STAFF_TYPE_MANAGER.equals(staff_type))
			{
				// Manager rows carry their own AREA_FRAME, so no join to the area, department or
				// staff tables is needed here.
				return new StringBuffer().append(" and exists (select cms.CUST_MANAGER_ID").append(" from TF_F_CUST_MANAGER_STAFF cms").append(" where cms.CUST_MANAGER_ID = ").append(bindfield).append(" and cms.AREA_FRAME like :_AREA_FRAME_1 || '%')").toString();
			}
		}

		// 有多个地区
		StringBuffer sql = new StringBuffer();

		// Each area n gets its own bind _AREA_FRAME_n, for example "X,Y" binds _AREA_FRAME_1 and
		// _AREA_FRAME_2, and the clauses are joined by " or ". This overwrites any earlier values
		// under those names in param.
		for (int i = 0; i < areas.length; i++)
		{
			param.put(new StringBuffer().append("_AREA_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));

			if (i > 0)
			{
				sql.append(" or ");
			}

			if (STAFF_TYPE_STAFF.equals(staff_type))
			{
				sql.append(new StringBuffer().append(" exists (select comarea.AREA_CODE").append(" from TD_M_AREA comarea, TD_M_DEPART comdept, TD_M_STAFF comstaff").append(" where comarea.AREA_CODE = comdept.AREA_CODE").append(" and comdept.DEPART_ID = comstaff.DEPART_ID").append(" and comstaff.STAFF_ID = ").append(bindfield).append(" and comarea.AREA_FRAME like :_AREA_FRAME_").append((i + 1)).append(" || '%')").toString());
			}

			if (STAFF_TYPE_MANAGER.equals(staff_type))
			{
				sql.append(new StringBuffer().append(" exists (select cms.CUST_MANAGER_ID").append(" from TF_F_CUST_MANAGER_STAFF cms").append(" where cms.CUST_MANAGER_ID = ").append(bindfield).append(" and cms.AREA_FRAME like :_AREA_FRAME_").append((i + 1)).append(" || '%')").toString());
			}
		}

		// The outer parentheses keep the " or " terms together under the leading " and ".
		return new StringBuffer().append(" and (").append(sql).append(")").toString();
	}

	/**
	 * 基于部门权限产生SQL
	 * 
	 * @param pd
	 * @param param
	 * @param depart_id
	 * @param bindfield
	 * @param staff_type
	 *            1:员工 2:客户经理
	 * @return
	 */
	protected static String getDepartSqlByGrant(PageData pd, IData param, String depart_id, String bindfield, String staff_type) throws Exception
	{
		// 只有一个部门
		String[] departs = depart_id.split(",");

		// Same layout as the area builder, but with the department frame and binds named
		// _DEPART_FRAME_n.
		if (departs.length == 1)
		{
			param.put("_DEPART_FRAME_1", Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));

			if (STAFF_TYPE_STAFF.equals(staff_type))
			{
				return new StringBuffer().append(" and exists (select comdept.DEPART_ID from TD_M_DEPART comdept, TD_M_STAFF comstaff").append(" where comdept.DEPART_ID = comstaff.DEPART_ID").append(" and comstaff.STAFF_ID = ").append(bindfield).append(" and comdept.DEPART_FRAME like :_DEPART_FRAME_1 || '%')").toString();
			}
			else if (STAFF_TYPE_MANAGER.equals(staff_type))
			{
				return new StringBuffer().append(" and exists (select cms.CUST_MANAGER_ID from TF_F_CUST_MANAGER_STAFF cms").append(" where cms.CUST_MANAGER_ID = ").append(bindfield).append(" and cms.DEPART_FRAME like :_DEPART_FRAME_1 || '%')").toString();
			}
		}

		// 有多个部门
		StringBuffer sql = new StringBuffer();

		// For "D1,D2" the result is " and ( exists (... :_DEPART_FRAME_1 || '%') or  exists (...
		// :_DEPART_FRAME_2 || '%'))".
		for (int i = 0; i < departs.length; i++)
		{
			param.put(new StringBuffer().append("_DEPART_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));

			if (i > 0)
			{
				sql.append(" or ");
			}

			if (STAFF_TYPE_STAFF.equals(staff_type))
			{
				sql.append(new StringBuffer().append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept, TD_M_STAFF comstaff").append(" where comdept.DEPART_ID = comstaff.DEPART_ID").append(" and comstaff.STAFF_ID = ").append(bindfield).append(" and comdept.DEPART_FRAME like :_DEPART_FRAME_").append((i + 1)).append(" || '%')").toString());
			}

			if (STAFF_TYPE_MANAGER.equals(staff_type))
			{
				sql.append(new StringBuffer().append(" exists (select cms.CUST_MANAGER_ID from TF_F_CUST_MANAGER_STAFF cms").append(" where cms.CUST_MANAGER_ID = ").append(bindfield).append(" and cms.DEPART_FRAME like :_DEPART_FRAME_").append((i + 1)).append(" || '%')").toString());
			}
		}

		return new StringBuffer().append(" and (").append(sql).append(")").toString();
	}

	/**
	 * 基于客户经理权限产生SQL
	 * 
	 * @param pd
	 * @param param
	 * @param manager_id
	 * @param bindfield
	 * @param staff_type
	 *            1:员工 2:客户经理
	 * @return
	 */
	protected static String getManagerSqlByGrant(PageData pd, IData param, String manager_id, String bindfield, String staff_type) throws Exception
	{
		// 只有一个客户经理
		String[] managers = manager_id.split(",");

		// One id reuses the CUST_MANAGER_ID entry already in param, so no new bind is added;
		// staff_type does not change the output.
		if (managers.length == 1)
		{
			return new StringBuffer().append(" and ").append(bindfield).append(" = :CUST_MANAGER_ID").toString();
		}

		// 有多个客户经理
		StringBuffer sql = new StringBuffer();

		for (int i = 0; i < managers.length; i++)
		{
			// For "M1,M2,M3" this binds _CUST_MANAGER_ID_1 to _3 and builds " and F in
			// (:_CUST_MANAGER_ID_1,:_CUST_MANAGER_ID_2,:_CUST_MANAGER_ID_3)", where F is
			// bindfield.
			param.put(new StringBuffer().append("_CUST_MANAGER_ID_").append((i + 1)).toString(), managers[i]);

			sql.append(new StringBuffer().append(":_CUST_MANAGER_ID_").append((i + 1)).toString());

			// The comma is left out after the last id, so the IN list closes cleanly.
			if (i != managers.length - 1)
			{
				sql.append(",");
			}
		}

		return new StringBuffer().append(" and ").append(bindfield).append(" in (").append(sql).append(")").toString();
	}

	/**
	 * 基于地区产生ORG SQL
	 * 
	 * @param pd
	 * @param param
	 * @param area_code
	 * @param bindfield
	 * @return
	 */
	public static String getAreaSqlByOrg(PageData pd, IData param, String area_code, String bindfield) throws Exception
	{
		// 只有一个地区
		String[] areas = area_code.split(",");

		// Unlike the grant builders, bindfield here must hold an area code, which is matched
		// against TD_M_AREA directly.
		if (areas.length == 1)
		{
			param.put("_AREA_FRAME_1", Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));

			return new StringBuffer().append(" and exists (select comarea.AREA_CODE from TD_M_AREA comarea where comarea.AREA_CODE = ").append(bindfield).append(" and comarea.AREA_FRAME like :_AREA_FRAME_1 || '%')").toString();
		}

		// 有多个地区
		StringBuffer sql = new StringBuffer();

		for (int i = 0; i < areas.length; i++)
		{
			param.put(new StringBuffer().append("_AREA_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));

			if (i > 0)
			{
				sql.append(" or ");
			}

			// Clauses are joined with " or ", so a row passes if its area falls under any of the
			// listed areas.
			sql.append(new StringBuffer().append(" exists (select comarea.AREA_CODE from TD_M_AREA comarea where comarea.AREA_CODE = ").append(bindfield).append(" and comarea.AREA_FRAME like :_AREA_FRAME_").append((i + 1)).append(" || '%')").toString());
		}

		return new StringBuffer().append(" and (").append(sql).append(")").toString();
	}

	/**
	 * 基于部门产生ORG SQL
	 * 
	 * @param pd
	 * @param param
	 * @param depart_id
	 * @param bindfield
	 * @return
	 */
	public static String getDepartSqlByOrg(PageData pd, IData param, String depart_id, String bindfield) throws Exception
	{
		// 只有一个部门
		String[] departs = depart_id.split(",");

		// bindfield must hold a department id; the match covers that department and every
		// department whose frame starts with its frame.
		if (departs.length == 1)
		{
			param.put("_DEPART_FRAME_1", Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));

			return new StringBuffer().append(" and exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = ").append(bindfield).append(" and comdept.DEPART_FRAME like :_DEPART_FRAME_1 || '%')").toString();
		}

		// 有多个部门
		StringBuffer sql = new StringBuffer();

		for (int i = 0; i < departs.length; i++)
		{
			param.put(new StringBuffer().append("_DEPART_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));

			if (i > 0)
			{
				sql.append(" or ");
			}

			sql.append(new StringBuffer().append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = ").append(bindfield).append(" and comdept.DEPART_FRAME like :_DEPART_FRAME_").append((i + 1)).append(" || '%')").toString());
		}

		return new StringBuffer().append(" and (").append(sql).append(")").toString();
	}

	/**
	 * 基于部门或者地区产生ORG SQL
	 * 
	 * @param pd
	 * @param param
	 * @param tag
	 *            1:部门 其他:地区
	 * @param bindfield
	 * @return
	 */
	public static String getDepartSqlByOrg(PageData pd, IData param, String condition, String tag, String bindfield) throws Exception
	{
		// 基于部门
		if ("1".equals(tag))
		{
			// tag "1" treats condition as department ids; any other tag, including null, takes the
			// area path below.
			String[] departs = condition.split(",");

			if (departs.length == 1)
			{
				param.put("_DEPART_FRAME_1", Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));

				return new StringBuffer().append(" and exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = ").append(bindfield).append(" and comdept.DEPART_FRAME like :_DEPART_FRAME_1 || '%')").toString();
			}

			// 有多个部门
			StringBuffer sql = new StringBuffer();

			for (int i = 0; i < departs.length; i++)
			{
				param.put(new StringBuffer().append("_DEPART_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));

				if (i > 0)
				{
					sql.append(" or ");
				}

				sql.append(new StringBuffer().append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept where comdept.DEPART_ID = ").append(bindfield).append(" and comdept.DEPART_FRAME like :_DEPART_FRAME_").append((i + 1)).append(" || '%')").toString());
			}

			return new StringBuffer().append(" and (").append(sql).append(")").toString();
		}

		// 只有一个Area
		String[] areas = condition.split(",");

		if (areas.length == 1)
		{
			param.put("_AREA_FRAME_1", Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));

			// For areas, bindfield is still a department id; it is joined through TD_M_DEPART to
			// its area, so departments located under the area frame match.
			return new StringBuffer().append(" and exists (select comdept.DEPART_ID from TD_M_DEPART comdept,TD_M_AREA comarea ").append(" where comdept.AREA_CODE = comarea.AREA_CODE ").append("and comdept.DEPART_ID = ").append(bindfield).append(" and comarea.AREA_FRAME like :_AREA_FRAME_1 || '%')").toString();
		}

		// 有多个地区
		StringBuffer sql = new StringBuffer();

		// Binds _AREA_FRAME_1.._n in order, as the area builders do.
		for (int i = 0; i < areas.length; i++)
		{
			param.put(new StringBuffer().append("_AREA_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));

			if (i > 0)
			{
				sql.append(" or ");
			}

			sql.append(new StringBuffer().append(" exists (select comdept.DEPART_ID from TD_M_DEPART comdept ,TD_M_AREA comarea ").append(" where comdept.AREA_CODE = comarea.AREA_CODE ").append("and comdept.DEPART_ID = ").append(bindfield).append(" and comarea.AREA_FRAME like :_AREA_FRAME_").append((i + 1)).append(" || '%')").toString());
		}

		return new StringBuffer().append(" and (").append(sql).append(")").toString();
	}

	/**
	 * 基于地区产生FRAME SQL
	 * 
	 * @param pd
	 * @param param
	 * @param area_code
	 * @param bindfield
	 * @return
	 */
	public static String getAreaSqlByFrame(PageData pd, IData param, String area_code, String bindfield) throws Exception
	{
		// 只有一个地区
		String[] areas = area_code.split(",");

		// Here bindfield must itself be a frame column, compared by prefix with no subquery: one
		// area gives " and F like :_AREA_FRAME_1 || '%'".
		if (areas.length == 1)
		{
			param.put("_AREA_FRAME_1", Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[0]));

			return new StringBuffer().append(" and ").append(bindfield).append(" like :_AREA_FRAME_1 || '%'").toString();
		}

		// 有多个地区
		StringBuffer sql = new StringBuffer();

		for (int i = 0; i < areas.length; i++)
		{
			param.put(new StringBuffer().append("_AREA_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", areas[i]));

			if (i > 0)
			{
				sql.append(" or ");
			}

			// Each term starts with a space, so the joined text reads " and ( F like ... or  F
			// like ...)".
			sql.append(new StringBuffer().append(" ").append(bindfield).append(" like :_AREA_FRAME_").append((i + 1)).append(" || '%'").toString());
		}

		return new StringBuffer().append(" and (").append(sql).append(")").toString();
	}

	/**
	 * 基于部门产生FRAME SQL
	 * 
	 * @param pd
	 * @param param
	 * @param depart_id
	 * @param bindfield
	 * @return
	 */
	public static String getDepartSqlByFrame(PageData pd, IData param, String depart_id, String bindfield) throws Exception
	{
		// 只有一个部门
		String[] departs = depart_id.split(",");

		// As the area frame builder, with department frames and binds named _DEPART_FRAME_n.
		if (departs.length == 1)
		{
			param.put("_DEPART_FRAME_1", Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[0]));

			return new StringBuffer().append(" and ").append(bindfield).append(" like :_DEPART_FRAME_1 || '%'").toString();
		}

		// 有多个部门
		StringBuffer sql = new StringBuffer();

		for (int i = 0; i < departs.length; i++)
		{
			param.put(new StringBuffer().append("_DEPART_FRAME_").append((i + 1)).toString(), Utility.getStaticValue(pd, "TD_M_DEPART", "DEPART_ID", "DEPART_FRAME", departs[i]));

			if (i > 0)
			{
				sql.append(" or ");
			}

			sql.append(new StringBuffer().append(" ").append(bindfield).append(" like :_DEPART_FRAME_").append((i + 1)).append(" || '%'").toString());
		}

		return new StringBuffer().append(" and (").append(sql).append(")").toString();
	}

	/**
	 * 基于权限产生SQL中的根区域
	 * 
	 * @param pd
	 * @return
	 */
	public static String getRootAreaByGrant(PageData pd) throws Exception
	{
		// Checks run in a fixed order and the first match decides; a province-wide privilege
		// outranks every narrower one.
		AppContext ctx = (AppContext) pd.getContext();

		// 1.boss最高权限
		if (ctx.hasPriv(PRIV_ORG_LIST_ALL) || ctx.hasPriv("ORG_LIST_AREA_10"))
		{
			return ctx.getProvinceId();
		}

		// 2.boss地州权限
		if (ctx.hasPriv(PRIV_ORG_LIST_EPARCHY) || ctx.hasPriv("ORG_LIST_AREA_20"))
		{
			// The eparchy privilege, or level 20, narrows the root to the user's eparchy.
			return ctx.getEpachyId();
		}

		// 3.cm最高权限
		if (pd.getContext().hasPriv("ORG_LISTALL") || pd.getContext().hasPriv("ORG_LIST_AREA") || pd.getContext().hasPriv("ORG_LIST_AREA_20") || pd.getContext().hasPriv("ORG_LIST_AREA_30") || !pd.getContext().hasPriv("ORG_LIST_AREA_40"))
		{
			// 3.1获取最低地区权限
			int area_level = getAreaLevelByGrant(pd) / 10;

			// area_level is the lowest ORG_LIST_AREA_nn level held, divided by 10: 30 gives 3, and
			// none held gives 0.
			if (area_level != 0)
			{
				// 获取当前员工所在地市
				String area_frame = Utility.getStaticValue(pd, "TD_M_AREA", "AREA_CODE", "AREA_FRAME", ctx.getCityId());

				// 地区Frame长度大于对应层次值
				if (area_frame.length() / 4 >= area_level)
				{
					// Each level takes one 4-character block of the city's AREA_FRAME: level 3
					// takes characters 8 to 11, which needs a frame of at least 12 characters.
					return area_frame.substring((area_level - 1) * 4, area_level * 4);
				}
			}

			// 3.2拥有地区权限时返回当前地市
			if (ctx.hasPriv("ORG_LIST_AREA"))
			{
				// Reached when no level applies or the frame is too short.
				return ctx.getCityId();
			}

			// null means no root area was found; callers must handle it.
			return null;
		}

		// 4.从安全角度来考虑，若只有客户经理管理权限，则只可管理自己的客户经理或者分配给自己的客户经理
		OrgBean bean = new OrgBean();
		// The last case uses the RSVALUE3 column of the grant row for the user's department, and
		// falls back to the city when that row is null.
		IData root_area = bean.getAreaGrantByDeptId(pd, pd.getContext().getDeptId());

		return root_area != null ? root_area.getString("RSVALUE3") : ctx.getCityId();
	}

	/**
	 * 当前员工中享有的最低权限的层次
	 * 
	 * @param pd
	 * @return
	 */
	protected static int getAreaLevelByGrant(PageData pd) throws Exception
	{
		// 0 means no level privilege found, so the first matching level is taken whatever its
		// value.
		int minlevel = 0;

		AppContext ctx = (AppContext) pd.getContext();
		Map privMap = ctx.getPrivMap();
		Iterator it = privMap.keySet().iterator();

		while (it.hasNext())
		{
			String priv_code = (String) it.next();

			if (priv_code.startsWith(PRIV_ORG_LIST_AREALEVEL))
			{
				// The text after the prefix must be an integer, or parseInt throws
				// NumberFormatException.
				int level = Integer.parseInt(priv_code.substring(PRIV_ORG_LIST_AREALEVEL.length()));

				// Keeps the smallest level: keys ORG_LIST_AREA_40 and ORG_LIST_AREA_20 give 20.
				if (minlevel == 0 || level < minlevel)
				{
					minlevel = level;
				}
			}
		}

		return minlevel;
	}

	/**
	 * 组织机构中的地区、部门、客户经理信息
	 * 
	 * @param pd
	 * @param param
	 * @param bindfield
	 * @return 基于1:自己或下级的员工信息 2:自己或下级的客户经理信息
	 */
	public static String getManagerOrgSql(PageData pd, IData param, String bindfield) throws Exception
	{
		StringBuffer privsql = new StringBuffer();

		String area_code = (String) param.get("AREA_CODE", "");
		String depart_id = (String) param.get("DEPART_ID", "");
		String manager_id = (String) param.get("CUST_MANAGER_ID", "");
		// bindfield must list at least three comma-separated columns: index 1 holds the department
		// id column used for D and A, and index 2 the manager column used for C.
		String[] bindStr = bindfield.split(",");

		// 如果没有权限控制,该权限回退到可以查看自己和下属的客户信息权限
		if (!pd.getContext().hasPriv(OrgFactory.PRIV_ORG_LIST_ALL))
		{
			// As in getManagerGrantSql, users without ORG_LISTALL get MGL_CUST_MANAGER_ID set in
			// param.
			param.put("MGL_CUST_MANAGER_ID", pd.getContext().getStaffId());
		}

		// 产生权限SQL
		String fetch_type = "";

		// Uses the same priority as getManagerGrantSql: manager, then department, then area, with
		// the province area adding nothing.
		if (!"".equals(manager_id))
		{
			fetch_type = "C";
		}
		else if (!"".equals(depart_id))
		{
			fetch_type = "D";
		}
		else if (area_code.equals(pd.getContext().getProvinceId()))
		{
			fetch_type = "N";
		}
		else
		{
			fetch_type = "A";
		}

		if ("C".equals(fetch_type))
		{
			// An empty staff type is passed, because the manager builder only binds ids.
			privsql.append(getManagerSqlByGrant(pd, param, manager_id, bindStr[2], ""));
		}

		if ("D".equals(fetch_type))
		{
			privsql.append(getDepartSqlByOrg(pd, param, depart_id, "1", bindStr[1]));// 基于部门产生org sql
		}

		if ("A".equals(fetch_type))
		{
			// Tag "2" selects the area path, which matches departments through their AREA_CODE.
			privsql.append(getDepartSqlByOrg(pd, param, area_code, "2", bindStr[1]));// 基于地区产生org sql
		}
		return privsql.toString();
	}
}
