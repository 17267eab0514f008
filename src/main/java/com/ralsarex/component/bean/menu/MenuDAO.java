/*
 * Builds Oracle SQL text with SQLParser and runs it through the inherited queryList to read menus
 * and function rights for a staff member. queryMenus, queryModefile and queryFuncRight take their
 * filter values as :NAME placeholders next to the param handed to the parser. queryModefile and
 * queryFuncRight choose a fixed query when STAFF_ID is exactly "SUPERUSR" and a multi-part UNION
 * ALL otherwise. queryAllList is the one method that splices caller text into SQL, so it first
 * passes both names through the SQL_IDENTIFIER check.
 */
package com.ralsarex.component.bean.menu;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;

import java.util.List;
import java.util.regex.Pattern;

public class MenuDAO extends AppEntity
{
    /**
     * One name part: either an unquoted name starting with a letter or underscore followed by
     * letters, digits, _, $ or #, or a double-quoted run of one or more non-quote characters; e.g.
     * MENU_ID matches, 1MENU does not.
     */
    private static final String IDENTIFIER_PART = "(?:[A-Za-z_][A-Za-z0-9_$#]*|\"[^\"]+\")";

    private static final Pattern SQL_IDENTIFIER = Pattern.compile(IDENTIFIER_PART + "(?:\\." + IDENTIFIER_PART + ")*(?:@[A-Za-z_][A-Za-z0-9_$#.]*)?");

    public MenuDAO(PageData pd) throws Exception
    {
        super(pd);
    }

    /**
     * Same as the one-argument form but also hands connName to the AppEntity constructor.
     */
    public MenuDAO(PageData pd, String connName) throws Exception
    {
        super(pd, connName);
    }

    /**
     * 取得系统功能菜单列表
     * 
     * @param param
     * 
     * @return IDataset
     * @throws Exception
     */
    public IDataset queryMenus(IData param) throws Exception
    {
        // Caller values enter only through the :STAFF_ID and :SUBSYS_CODE placeholders; param is
        // the data given to the parser along with them.
        SQLParser parser = new SQLParser(param);

        // NVL swaps nulls for ' ' in text columns, -1 in numeric ones and 1 for CLASS_LEVEL, so
        // each returned field holds a value instead of null.
        parser.addSQL("SELECT A.MENU_ID MENU_ID, NVL(A.PARENT_MENU_ID, ' ') PARENT_MENU_ID, NVL(A.RIGHT_CODE, ' ') RIGHT_CODE,");
        parser.addSQL(" NVL(A.SUBSYS_CODE, ' ') SUBSYS_CODE, NVL(A.MENU_TITLE, ' ') MENU_TITLE, NVL(A.MENU_TEXT, ' ') MENU_TEXT,");
        parser.addSQL(" NVL(A.IMAGE_INDEX, -1) IMAGE_INDEX, NVL(A.SHOW_ORDER, -1) SHOW_ORDER,");
        parser.addSQL(" NVL(A.TOOLBAR_INDEX, -1) TOOLBAR_INDEX, NVL(A.SHORT_KEY, ' ') SHORT_KEY, NVL(A.CLASS_LEVEL, 1) CLASS_LEVEL");
        parser.addSQL(" FROM TD_B_SYSTEMGUIMENU A");
        parser.addSQL(" WHERE 1 = 1");
        // Drops menu items that the given staff has listed as hidden.
        parser.addSQL(" AND A.MENU_ID NOT IN (SELECT MENU_ID FROM TD_B_HIDEMENUITEM WHERE STAFF_ID = :STAFF_ID)");
        // Unqualified SUBSYS_CODE resolves to A; rows of the requested subsystem and the shared
        // 'PUB' rows are both kept.
        parser.addSQL(" AND (SUBSYS_CODE = :SUBSYS_CODE OR SUBSYS_CODE = 'PUB')");
        // Sorts on the raw column, not the NVL alias, so a null SHOW_ORDER sorts after every
        // number under Oracle's default ascending order even though it is output as -1.
        parser.addSQL(" ORDER BY A.SHOW_ORDER");

        return this.queryList(parser);
    }

    /**
     * 取得操作员模块文件权限
     * 
     * @param param
     * 
     * @return IDataset
     * @throws Exception
     */
    public IDataset queryModefile(IData param) throws Exception
    {
        SQLParser parser = new SQLParser(param);

        // A missing STAFF_ID gives null, which fails the equals test and takes the regular branch;
        // a non-String value throws ClassCastException here.
        String staffId = (String) param.get("STAFF_ID");

        if ("SUPERUSR".equals(staffId))
        {
            // The superuser gets every menu-type right (RIGHT_ATTR '0') that has a module file,
            // with no per-staff table read.
            parser.addSQL("SELECT NVL(A.RIGHT_CODE, ' ') RIGHT_CODE, A.RIGHT_NAME RIGHT_NAME, A.MOD_CODE MOD_CODE, M.MOD_NAME MOD_NAME, M.MOD_TYPE MOD_TYPE ");
            parser.addSQL(" FROM TD_M_FUNCRIGHT A, TD_S_MODFILE M ");
            parser.addSQL(" WHERE A.RIGHT_ATTR = '0' ");
            parser.addSQL(" AND A.MOD_CODE = M.MOD_CODE ");
        }
        else
        {
            // Four UNION ALL blocks: direct staff grants, grants through roles, temporary grants
            // and public rights; UNION ALL keeps duplicates, so one right reached by several
            // blocks appears once per block.
            parser.addSQL(" SELECT /*+INDEX(S PK_TF_M_STAFFFUNCRIGHT)*/ F.RIGHT_CODE RIGHT_CODE, ");
            parser.addSQL(" F.RIGHT_NAME RIGHT_NAME, F.MOD_CODE MOD_CODE, M.MOD_NAME MOD_NAME, M.MOD_TYPE MOD_TYPE ");
            parser.addSQL(" FROM TF_M_STAFFFUNCRIGHT S, TD_M_FUNCRIGHT F, TD_S_MODFILE M ");
            parser.addSQL(" WHERE S.RIGHT_ATTR = '0' ");
            parser.addSQL(" AND S.RIGHT_TAG = '1' ");
            parser.addSQL(" AND F.RIGHT_ATTR = '0' ");
            parser.addSQL(" AND M.MOD_CODE = F.MOD_CODE ");
            parser.addSQL(" AND S.RIGHT_CODE = F.RIGHT_CODE ");
            // The explicit IS NULL test is needed because NULL != '1' is unknown in SQL and would
            // otherwise drop rows with no RSVALUE1.
            parser.addSQL(" AND (S.RSVALUE1 IS NULL OR S.RSVALUE1 != '1') ");
            parser.addSQL(" AND S.STAFF_ID = :STAFF_ID ");
            parser.addSQL(" UNION ALL ");
            // Staff rows with RIGHT_ATTR '1' hold a role code in RIGHT_CODE, expanded here to that
            // role's rights through TF_M_ROLEFUNCRIGHT.
            parser.addSQL(" SELECT /*+INDEX(S PK_TF_M_STAFFFUNCRIGHT)*/ NVL(F.RIGHT_CODE, ' ') RIGHT_CODE, ");
            parser.addSQL(" F.RIGHT_NAME RIGHT_NAME, F.MOD_CODE MOD_CODE, M.MOD_NAME MOD_NAME, M.MOD_TYPE MOD_TYPE ");
            parser.addSQL(" FROM TF_M_STAFFFUNCRIGHT S, TD_M_FUNCRIGHT F, TF_M_ROLEFUNCRIGHT R, TD_S_MODFILE M ");
            parser.addSQL(" WHERE S.RIGHT_ATTR = '1' ");
            parser.addSQL(" AND S.RIGHT_TAG = '1' ");
            parser.addSQL(" AND S.RIGHT_CODE = R.ROLE_CODE ");
            parser.addSQL(" AND R.RIGHT_CODE = F.RIGHT_CODE ");
            parser.addSQL(" AND M.MOD_CODE = F.MOD_CODE ");
            parser.addSQL(" AND (R.RSVALUE1 IS NULL OR R.RSVALUE1 != '1') ");
            parser.addSQL(" AND (S.RSVALUE1 IS NULL OR S.RSVALUE1 != '1') ");
            // Removes a role-derived right when the staff has its own row for that right with
            // RIGHT_TAG '0' or RSVALUE1 '1', so a direct revoke outranks the role.
            parser.addSQL(" AND NOT EXISTS(SELECT 1 ");
            parser.addSQL(" FROM TF_M_STAFFFUNCRIGHT ");
            parser.addSQL(" WHERE STAFF_ID = S.STAFF_ID ");
            parser.addSQL(" AND RIGHT_CODE = R.RIGHT_CODE ");
            parser.addSQL(" AND (RIGHT_TAG = '0' OR RSVALUE1 = '1' )) ");
            parser.addSQL(" AND S.STAFF_ID = :STAFF_ID ");
            parser.addSQL(" UNION ALL ");
            // Temporary grants, valid either by date window or by use count.
            parser.addSQL(" SELECT NVL(S.RIGHT_CODE, ' ') RIGHT_CODE, ");
            parser.addSQL(" F.RIGHT_NAME RIGHT_NAME, F.MOD_CODE MOD_CODE, ");
            parser.addSQL(" NVL(M.MOD_NAME, ' ') MOD_NAME, NVL(M.MOD_TYPE, ' ') MOD_TYPE ");
            parser.addSQL(" FROM TF_M_STAFFTEMPFUNCRIGHT S, TD_M_FUNCRIGHT F, TD_S_MODFILE M ");
            parser.addSQL(" WHERE 1 = 1");
            parser.addSQL(" AND S.STAFF_ID = :STAFF_ID ");
            parser.addSQL(" AND S.RIGHT_CODE = F.RIGHT_CODE ");
            parser.addSQL(" AND F.MOD_CODE = M.MOD_CODE ");
            // USE_TAG '1' means inclusive START_DATE..END_DATE; USE_TAG '0' means a use count,
            // e.g. TIMES 3 with USED_TIMES 2 is kept and USED_TIMES 3 is dropped; a null in any
            // compared column excludes the row.
            parser.addSQL(" AND ((S.USE_TAG = '1' AND SYSDATE >= S.START_DATE AND SYSDATE <= S.END_DATE) ");
            parser.addSQL("       OR (S.USE_TAG = '0' AND S.USED_TIMES < S.TIMES)) ");
            parser.addSQL(" AND (S.RSVALUE1 IS NULL OR S.RSVALUE1 != '1') ");
            parser.addSQL(" UNION ALL ");
            // Public rights (CLASS_CODE 'PUB') are added for every caller; this block does not use
            // STAFF_ID, so even a null STAFF_ID still returns them.
            parser.addSQL(" SELECT F.RIGHT_CODE RIGHT_CODE, F.RIGHT_NAME RIGHT_NAME, F.MOD_CODE MOD_CODE, M.MOD_NAME MOD_NAME, M.MOD_TYPE MOD_TYPE ");
            parser.addSQL(" FROM TD_M_FUNCRIGHT F, TD_S_MODFILE M ");
            parser.addSQL(" WHERE F.RIGHT_ATTR = '0' ");
            parser.addSQL(" AND F.CLASS_CODE = 'PUB' ");
            parser.addSQL(" AND F.MOD_CODE = M.MOD_CODE ");
        }

        return this.queryList(parser);
    }

    /**
     * 查询功能权限
     * 
     * @param param
     * 
     * @return IDataset
     */
    public IDataset queryFuncRight(IData param) throws Exception
    {
        SQLParser parser = new SQLParser(param);

        // Same dispatch as queryModefile: only the exact string "SUPERUSR" takes the first branch.
        String staffId = (String) param.get("STAFF_ID");

        if ("SUPERUSR".equals(staffId))
        {
            // Superuser view in two disjoint blocks: menu rights that have a SUPERUSR row in
            // tf_m_stafffuncright, taking its extend and rsvalue columns, and menu rights without
            // one, filled with constants; every row is reported with RIGHT_TAG '1'.
            parser.addSQL(" SELECT 'SUPERUSR' STAFF_ID, ");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', 'SUPERUSR', '', ''), ' ') STAFF_NAME, ");
            parser.addSQL(" NVL(f.right_code, ' ') RIGHT_CODE, NVL(f.right_name, ' ') RIGHT_NAME, ");
            parser.addSQL(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            // Maps right_attr codes to display labels, ' ' for any other code; since only '0' rows
            // reach this select, the first label is what appears.
            parser.addSQL(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            parser.addSQL(" '1' RIGHT_TAG, ");
            parser.addSQL(" '有效' X_RIGHTTAG, ");
            parser.addSQL(" NVL(s.extend_value1, ' ') EXTEND_VALUE1, ");
            parser.addSQL(" NVL(s.extend_value2, 0) EXTEND_VALUE2, ");
            parser.addSQL(" NVL(s.rsvalue1, ' ') RSVALUE1, ");
            parser.addSQL(" NVL(s.rsvalue2, ' ') RSVALUE2, ");
            parser.addSQL(" ' ' ACCREDIT_TIME, ");
            parser.addSQL(" ' ' X_ACCREDIT_STAFF_ID, ");
            parser.addSQL(" ' ' REMARK, ");
            parser.addSQL(" NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            parser.addSQL(" FROM tf_m_stafffuncright s, td_m_funcright f, td_s_modfile m ");
            parser.addSQL(" WHERE f.right_attr = '0'"); // 菜单权限
            // (+) is an Oracle outer join, so a right with no module row is still returned, with '
            // ' for MOD_NAME and MOD_TYPE.
            parser.addSQL(" AND f.mod_code = m.mod_code(+) ");
            parser.addSQL(" AND f.right_code = s.right_code ");
            parser.addSQL(" AND s.staff_id = 'SUPERUSR' ");
            parser.addSQL(" UNION ALL ");
            parser.addSQL(" SELECT 'SUPERUSR' STAFF_ID, ");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', 'SUPERUSR', '', ''), ' ') STAFF_NAME, ");
            parser.addSQL(" NVL(f.right_code, ' ') RIGHT_CODE, NVL(f.right_name, ' ') RIGHT_NAME, ");
            parser.addSQL(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            parser.addSQL(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            parser.addSQL(" '1' RIGHT_TAG, ");
            parser.addSQL(" '有效' X_RIGHTTAG, ");
            parser.addSQL(" ' ' EXTEND_VALUE1, ");
            parser.addSQL(" 0 EXTEND_VALUE2, ");
            parser.addSQL(" ' ' RSVALUE1, ");
            parser.addSQL(" ' ' RSVALUE2, ");
            parser.addSQL(" ' ' ACCREDIT_TIME, ");
            parser.addSQL(" ' ' X_ACCREDIT_STAFF_ID, ");
            parser.addSQL(" ' ' REMARK, ");
            parser.addSQL(" NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            parser.addSQL(" FROM td_m_funcright f, td_s_modfile m ");
            parser.addSQL(" WHERE f.right_attr = '0'"); // 菜单权限
            parser.addSQL(" AND f.mod_code = m.mod_code(+) ");
            // Limits this block to rights the first block did not return, so each right in
            // td_m_funcright with no SUPERUSR row appears once.
            parser.addSQL(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
            parser.addSQL(" WHERE right_code = f.right_code ");
            parser.addSQL(" AND staff_id = 'SUPERUSR') ");
        }
        else
        {
            // Regular staff: direct grants, temporary grants and role grants joined by UNION ALL;
            // each block must keep the same column count and compatible types in the same order,
            // so a new column has to be added to all three.
            parser.addSQL(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID, ");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', RTRIM(s.staff_id), '', ''), ' ') STAFF_NAME, ");
            parser.addSQL(" NVL(s.right_code, ' ') RIGHT_CODE , NVL(f.right_name, ' ') RIGHT_NAME, ");
            parser.addSQL(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            parser.addSQL(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            parser.addSQL(" NVL(s.right_tag, ' ') RIGHT_TAG, ");
            parser.addSQL(" DECODE(s.right_tag, '0', '无效', '1', '有效', ' ') X_RIGHTTAG, ");
            parser.addSQL(" NVL(s.extend_value1, ' ') EXTEND_VALUE1, ");
            parser.addSQL(" NVL(s.extend_value2, 0) EXTEND_VALUE2, ");
            parser.addSQL(" NVL(s.rsvalue1, ' ') RSVALUE1, NVL(s.rsvalue2, ' ') RSVALUE2, ");
            // Formats the grant time as text; a null time becomes ' '.
            parser.addSQL(" NVL(TO_CHAR(s.accredit_time, 'yyyy/mm/dd hh24:mi:ss'), ' ') ACCREDIT_TIME, ");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', RTRIM(s.accredit_staff_id), '', ''), ' ') X_ACCREDIT_STAFF_ID, ");
            parser.addSQL(" NVL(s.remark, ' ') REMARK, NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            parser.addSQL(" FROM tf_m_stafffuncright s, td_m_funcright f, td_s_modfile m ");
            parser.addSQL(" WHERE s.right_attr = '0' ");
            parser.addSQL(" AND s.right_tag = '1' ");
            parser.addSQL(" AND f.mod_code = m.mod_code(+) ");
            parser.addSQL(" AND s.right_code = f.right_code ");
            parser.addSQL(" AND f.right_attr = '0'");
            parser.addSQL(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
            parser.addSQL(" AND s.staff_id = :STAFF_ID ");
            parser.addSQL(" UNION ALL ");
            parser.addSQL(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID,");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', RTRIM(s.staff_id), '', ''), ' ') STAFF_NAME,");
            parser.addSQL(" NVL(s.right_code, ' ') RIGHT_CODE , NVL(f.right_name, ' ') RIGHT_NAME, ");
            parser.addSQL(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            parser.addSQL(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR,");
            parser.addSQL(" '1' RIGHT_TAG,");
            parser.addSQL(" '有效' X_RIGHTTAG,");
            parser.addSQL(" NVL(s.extend_value1, ' ') EXTEND_VALUE1,");
            parser.addSQL(" NVL(s.extend_value2, 0) EXTEND_VALUE2,");
            parser.addSQL(" NVL(s.rsvalue1, ' ') RSVALUE1, NVL(s.rsvalue2, ' ') RSVALUE2,");
            parser.addSQL(" NVL(TO_CHAR(s.accredit_time, 'yyyy/mm/dd hh24:mi:ss'), ' ') ACCREDIT_TIME, ");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', RTRIM(s.accredit_staff_id), '', ''), ' ') X_ACCREDIT_STAFF_ID,");
            parser.addSQL(" NVL(s.remark, ' ') REMARK, NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE");
            // Unlike the other blocks, the module join here has no (+), so a temporary right whose
            // module row is missing is not returned; every row here is reported with RIGHT_TAG
            // '1'.
            parser.addSQL(" FROM TF_M_STAFFTEMPFUNCRIGHT s, td_m_funcright f, td_s_modfile m");
            parser.addSQL(" WHERE 1=1");
            parser.addSQL(" AND f.right_attr = '0'");
            parser.addSQL(" AND S.STAFF_ID = :STAFF_ID");
            parser.addSQL(" AND S.RIGHT_CODE = F.RIGHT_CODE");
            parser.addSQL(" AND F.MOD_CODE = M.MOD_CODE");
            parser.addSQL(" AND ((S.USE_TAG = '1' AND SYSDATE >= S.START_DATE AND SYSDATE <= S.END_DATE)");
            parser.addSQL("       OR (S.USE_TAG = '0' AND S.USED_TIMES < S.TIMES))");
            parser.addSQL(" AND (S.RSVALUE1 IS NULL OR S.RSVALUE1 != '1')");
            parser.addSQL(" UNION ALL ");
            parser.addSQL(" SELECT /*+INDEX(s PK_TF_M_STAFFFUNCRIGHT)*/ s.staff_id STAFF_ID, ");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', RTRIM(s.staff_id), '', ''), ' ') STAFF_NAME, ");
            // Right code, extend values and rsvalue come from the role row r, while the tag, grant
            // time, grant staff and remark come from the staff's role row s.
            parser.addSQL(" NVL(r.right_code, ' ') RIGHT_CODE , NVL(f.right_name, ' ') RIGHT_NAME, ");
            parser.addSQL(" NVL(f.right_attr, ' ') RIGHT_ATTR, ");
            parser.addSQL(" DECODE(f.right_attr, '0', '菜单权限', '1', '界面控件权限', '2', '系统特权', ' ') X_RIGHTATTR, ");
            parser.addSQL(" NVL(s.right_tag, ' ') RIGHT_TAG, ");
            parser.addSQL(" DECODE(s.right_tag, '0', '无效', '1', '有效', ' ') X_RIGHTTAG, ");
            parser.addSQL(" NVL(r.extend_value1, ' ') EXTEND_VALUE1, ");
            parser.addSQL(" NVL(r.extend_value2, 0) EXTEND_VALUE2, ");
            parser.addSQL(" NVL(r.rsvalue1, ' ') RSVALUE1, NVL(r.rsvalue2, ' ') RSVALUE2, ");
            parser.addSQL(" NVL(TO_CHAR(s.accredit_time, 'yyyy/mm/dd hh24:mi:ss'), ' ') ACCREDIT_TIME, ");
            parser.addSQL(" NVL(f_sys_getcodename('staff_id', rtrim(s.accredit_staff_id), '', ''), ' ') X_ACCREDIT_STAFF_ID, ");
            parser.addSQL(" NVL(s.remark, ' ') REMARK, NVL(m.mod_name, ' ') MOD_NAME, NVL(m.mod_type, ' ') MOD_TYPE, NVL(f.class_code, ' ') CLASS_CODE ");
            parser.addSQL(" FROM tf_m_stafffuncright s, tf_m_rolefuncright r, td_s_modfile m, td_m_funcright f ");
            parser.addSQL(" WHERE s.right_attr = '1' ");
            parser.addSQL(" AND s.right_tag = '1' ");
            parser.addSQL(" AND s.right_code = r.role_code ");
            parser.addSQL(" AND r.right_code = f.right_code ");
            parser.addSQL(" AND f.mod_code = m.mod_code(+) ");
            parser.addSQL(" AND f.right_attr = '0'");
            parser.addSQL(" AND (r.rsvalue1 IS NULL OR r.rsvalue1 != '1') ");
            parser.addSQL(" AND (s.rsvalue1 IS NULL OR s.rsvalue1 != '1') ");
            // Any direct staff row for the same right, whatever its tag, hides the role-derived
            // copy; this is broader than the test in queryModefile, so the direct and role blocks
            // never both list a right for one staff.
            parser.addSQL(" AND NOT EXISTS(SELECT 1 FROM tf_m_stafffuncright ");
            parser.addSQL(" WHERE staff_id = s.staff_id ");
            parser.addSQL(" AND right_code = r.right_code) ");
            parser.addSQL(" AND s.staff_id = :STAFF_ID ");
        }

        return this.queryList(parser);
    }

    /**
     * 功能：取某表部分字段数据列表
     */
    public List queryAllList(String table_name, String key) throws Exception
    {
        // Both names are spliced into the SQL below and cannot be bound as parameters, so both
        // must pass the identifier check before the query is built; key is checked first.
        checkIdentifier(key);
        checkIdentifier(table_name);

        // key is used untrimmed both in the SELECT and as the lookup name below, so surrounding
        // spaces accepted by the check end up in both places.
        IDataset dataset = this.queryList("select " + key + " from " + table_name);

        // The value stored under key in toData() is cast to List; a value of another type throws
        // ClassCastException, and an absent one yields null.
        return (List) dataset.toData().get(key);
    }

    /**
     * Rejects null outright, then trims and requires the whole remaining text to match
     * SQL_IDENTIFIER; e.g. " MENU_ID " passes and "" fails, and any failure throws
     * IllegalArgumentException quoting the value as given.
     */
    private static void checkIdentifier(String name)
    {
        if (name == null || !SQL_IDENTIFIER.matcher(name.trim()).matches())
        {
            throw new IllegalArgumentException("invalid SQL identifier: " + name);
        }
    }
}
