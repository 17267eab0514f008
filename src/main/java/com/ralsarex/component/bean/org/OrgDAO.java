/*
 * Builds and runs read-only SQL, using Oracle functions such as decode and the (+) outer join,
 * over the area, department, staff, manager and grant tables, and returns the rows as datasets.
 * Each method builds its statement in a StringBuffer with positional ? markers or in an SQLParser
 * with :NAME markers, then passes it to the inherited queryList. The page data pd supplies the
 * user context, whose privileges narrow area, department and staff scope, and the static settings
 * that add frame filters. OrgFactory supplies department-kind conditions, ordering, and manager
 * table and column names. Tree queries add NODE_COUNT and EXPAND_NODE from a grouped subquery so
 * each returned node shows whether it has children.
 */
package com.ralsarex.component.bean.org;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.component.util.Utility;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;

/**
 * pd, common and the queryList overloads used below are inherited from AppEntity; every public
 * method only reads.
 */
public class OrgDAO extends AppEntity
{
    /**
     * Built once in each constructor from the same pd, and shared by every query that needs
     * department-kind, ordering or manager SQL fragments.
     */
    private OrgFactory factory;
    
    public OrgDAO(PageData pd) throws Exception
    {
        super(pd);
        
        factory = new OrgFactory(pd);
    }
    
    /**
     * Same as the one-argument constructor, except that connName is passed to the AppEntity
     * constructor; the factory is still built from pd alone.
     */
    public OrgDAO(PageData pd, String connName) throws Exception
    {
        super(pd, connName);
        
        factory = new OrgFactory(pd);
    }
    
    /**
     * Returns the valid direct children of area_code, ordered by code. AREA_TEXT joins code and
     * name with a bar, so code A1 and name North give A1|North.
     */
    public IDataset queryAreas(String area_code) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select area.AREA_CODE, area.AREA_NAME, area.AREA_CODE || '|' || area.AREA_NAME AREA_TEXT, area.PARENT_AREA_CODE, area.AREA_FRAME from TD_M_AREA area");
        sql.append(" where area.VALIDFLAG = '0'");
        sql.append(" and area.PARENT_AREA_CODE = ?");
        sql.append(" order by area.AREA_CODE");
        
        return queryList(sql.toString(), new Object[]{ area_code });
    }
    
    public IDataset queryAreasByParent(String area_code) throws Exception
    {
        Parameter param = new Parameter();
        StringBuffer sql = new StringBuffer();
        // NODE_COUNT is the child count taken from the childs subquery. EXPAND_NODE is 1 when that
        // count exists and 0 when the outer join found no children, because decode maps the null
        // count to 0.
        sql.append("select area.AREA_CODE, area.AREA_NAME, area.ORDER_NO, area.AREA_CODE || '|' || area.AREA_NAME AREA_TEXT, area.PARENT_AREA_CODE, area.AREA_FRAME, decode(childs.NODE_COUNT, null, 0, childs.NODE_COUNT) NODE_COUNT, decode(childs.NODE_COUNT, null, 0, 1) EXPAND_NODE from TD_M_AREA area");
        // Groups the whole area table by parent. The (+) on the next line keeps areas that are no
        // row's parent, which is where the null count comes from.
        sql.append(", (select PARENT_AREA_CODE, count(AREA_CODE) node_count from TD_M_AREA group by PARENT_AREA_CODE) childs");
        sql.append(" where area.AREA_CODE = childs.PARENT_AREA_CODE(+)");
        sql.append(" and area.VALIDFLAG = '0'");
        sql.append(" and area.PARENT_AREA_CODE = ?");
        param.add(area_code);
                
        // The level-40 limit applies only to a user who holds ORG_LIST_AREA_40 and none of the
        // four wider privileges. A user holding both _30 and _40 is not limited.
        if(!pd.getContext().hasPriv("ORG_LISTALL")
            && !pd.getContext().hasPriv("ORG_LIST_AREA")
            && !pd.getContext().hasPriv("ORG_LIST_AREA_20")
            && !pd.getContext().hasPriv("ORG_LIST_AREA_30")
            && pd.getContext().hasPriv("ORG_LIST_AREA_40"))
        {//市级别，只能看到本地市的
            sql.append(" and area.AREA_LEVEL = '40'");
        }        
        
        //AREAFRAME_FILTER，区域类型过滤，支持多值，比如只读版的业务系统，有些区域是不显示的，这时可配置此数据项，参数为多值AREA_FRAME，用逗号分隔
        String fitler = Utility.getStaticValue(pd, "AREAFRAME_FILTER",  pd.getContext().getSubSysCode());
        // A null or empty setting adds no frame condition.
        if(fitler != null && !"".equals(fitler))
        {
            // Values are neither trimmed nor deduplicated. A setting of A,B adds (area.AREA_FRAME
            // like ? || '%' or area.AREA_FRAME like ? || '%') and binds A and B in that order,
            // after area_code.
            String[] array = fitler.split(",");
            sql.append(" and (");
            for(int i = 0; i < array.length; i ++)
            {
                if(i != 0) sql.append(" or ");
                sql.append("area.AREA_FRAME like ? || '%'");
                param.add(array[i]);
            }
            sql.append(")");
        }
        
        // Sorting EXPAND_NODE descending puts areas that have children ahead of leaf areas, and
        // each group is then ordered by code.
        sql.append(" order by EXPAND_NODE desc, area.AREA_CODE");
        
        return queryList(sql.toString(), param);
    }
    
    /**
     * Calls the three-argument form with check_dept_kind set to "false".
     */
    public IDataset queryDeptsByParent(String mode, String parent_id) throws Exception
    {
        return queryDeptsByParent(mode, parent_id, "false");
    }
    
    /**
     * Mode "area" filters on area code, or on RSVALUE3 for a city-level user. Mode "dept" filters
     * on parent department. Any other mode adds neither condition, so all valid departments that
     * pass the kind and frame filters are returned. Parameters are added in the same order as
     * their ? markers appear.
     */
    public IDataset queryDeptsByParent(String mode, String parent_id, String check_dept_kind) throws Exception
    {
        Parameter param = new Parameter();
        StringBuffer sql = new StringBuffer();
        sql.append("select dept.DEPART_ID, dept.DEPART_CODE, dept.DEPART_NAME, dept.ORDER_NO, dept.DEPART_CODE || '|' || dept.DEPART_NAME DEPART_TEXT, dept.PARENT_DEPART_ID, dept.DEPART_FRAME, dept.AREA_CODE, decode(childs.NODE_COUNT, null, 0, childs.NODE_COUNT) NODE_COUNT, decode(childs.NODE_COUNT, null, 0, 1) EXPAND_NODE from TD_M_DEPART dept");
        // The child count uses the same kind condition as the outer query, without the dept.
        // prefix because the subquery has no alias, so the counts include only departments of the
        // listed kinds.
        sql.append(new StringBuffer()
                   .append(", (select PARENT_DEPART_ID, count(DEPART_ID) NODE_COUNT from TD_M_DEPART where 1 = 1")
                   .append(factory.getDepartKindSqlByDepart("", check_dept_kind))
                   .append(" group by PARENT_DEPART_ID) childs")
                   .toString());
        sql.append(" where dept.DEPART_ID = childs.PARENT_DEPART_ID(+)");
        sql.append(factory.getDepartKindSqlByDepart("dept.", check_dept_kind));
        sql.append(" and dept.VALIDFLAG = '0'");
        if(mode.equals("area"))
        {
            // This is the same city-level test as in queryAreasByParent. In this case parent_id is
            // matched against RSVALUE3 rather than AREA_CODE.
            if(!pd.getContext().hasPriv("ORG_LISTALL")
                && !pd.getContext().hasPriv("ORG_LIST_AREA")
                && !pd.getContext().hasPriv("ORG_LIST_AREA_20")
                && !pd.getContext().hasPriv("ORG_LIST_AREA_30")
                && pd.getContext().hasPriv("ORG_LIST_AREA_40"))
            {//市级别，只能看到本员工部门下的那个班组, RSVALUE3表示能看到哪个地市的班组
                sql.append(" and dept.RSVALUE3 = ?");
                param.add(parent_id);
            }
            else
            {
                sql.append(" and dept.AREA_CODE = ?");
                param.add(parent_id);
            }
        }
        if(mode.equals("dept"))
        {
            sql.append(" and dept.PARENT_DEPART_ID = ?");
            param.add(parent_id);
        }
        
        //DEPARTFRAME_FILTER，部门类型过滤，支持多值，比如只读版的业务系统，有些区域是不显示的，这时可配置此数据项，参数为多值DEPART_FRAME，用逗号分隔
        String fitler = Utility.getStaticValue(pd, "DEPARTFRAME_FILTER",  pd.getContext().getSubSysCode());
        if(fitler != null && !"".equals(fitler))
        {
            String[] array = fitler.split(",");
            sql.append(" and (");
            for(int i = 0; i < array.length; i ++)
            {
                if(i != 0) sql.append(" or ");
                sql.append("dept.DEPART_FRAME like ? || '%'");
                param.add(array[i]);
            }
            sql.append(")");
        }        
        
        // The ORDER BY expression comes from the factory.
        sql.append(new StringBuffer().append(" order by ").append(factory.getDepartOrderSqlByDepart()).toString());
        return queryList(sql.toString(), param);
    }

    /**
     * A child here is a department whose MANAGER_ID equals this department's DEPART_ID, because
     * the join is dept.DEPART_ID = childs.MANAGER_ID. Any mode other than "manager" lists every
     * valid department that passes the kind filter.
     */
    public IDataset queryDeptsByManager(String mode, String manager_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select dept.DEPART_ID, dept.DEPART_CODE, dept.DEPART_NAME, dept.DEPART_CODE || '|' || dept.DEPART_NAME DEPART_TEXT, dept.MANAGER_ID, dept.DEPART_FRAME, dept.AREA_CODE, decode(childs.NODE_COUNT, null, 0, childs.NODE_COUNT) NODE_COUNT, decode(childs.NODE_COUNT, null, 0, 1) EXPAND_NODE from TD_M_DEPART dept");
        sql.append(", (select MANAGER_ID, count(DEPART_ID) NODE_COUNT from TD_M_DEPART group by MANAGER_ID) childs");
        sql.append(" where dept.DEPART_ID = childs.MANAGER_ID(+)");
        // This uses the factory's no-argument kind condition, which differs from the two-argument
        // form used in queryDeptsByParent.
        sql.append(factory.getDepartKindSqlByDepart());
        sql.append(" and dept.VALIDFLAG = '0'");
        
        if(mode.equals("manager"))
        {
            sql.append(" and dept.MANAGER_ID = ?");
        }
        
        sql.append(" order by EXPAND_NODE desc, dept.DEPART_CODE");
        
        // manager_id is bound only when its placeholder is added, that is when mode is "manager".
        return queryList(sql.toString(), mode.equals("manager") ? new Object[] { manager_id } : new Object[0]);
    }
    
    /**
     * The :NAME markers are filled from param. Scope is chosen in a fixed order: a given DEPART_ID
     * wins; otherwise a city-level user is limited by their department's area grant; otherwise the
     * AREA_CODE from param applies.
     */
    public IDataset queryStaffs(IData param, Pagination pagination) throws Exception
    {
        String area_code = (String)param.get("AREA_CODE");
        String dept_id = (String)param.get("DEPART_ID");
        String need_stafftag = param.getString("NEED_STAFFTAG", "false");
        String staff_tags = param.getString("STAFF_TAGS", "1");
        
        SQLParser parser = new SQLParser(param);
        parser.addSQL("select staff.STAFF_ID, staff.STAFF_NAME, staff.SERIAL_NUMBER, staff.SEX, dept.DEPART_ID, dept.AREA_CODE CITY_CODE, dept.RSVALUE2 EPARCHY_CODE from TD_M_STAFF staff, TD_M_DEPART dept");
        parser.addSQL(" where staff.DEPART_ID = dept.DEPART_ID");
        parser.addSQL(" and staff.DIMISSION_TAG = '0'");
        if(dept_id != null && !"".equals(dept_id))
        {
            parser.addSQL(OrgFactory.getDepartSqlByFrame(pd,param,dept_id,"dept.DEPART_FRAME"));
        }
        else if(!pd.getContext().hasPriv("ORG_LISTALL")
            && !pd.getContext().hasPriv("ORG_LIST_AREA")
            && !pd.getContext().hasPriv("ORG_LIST_AREA_20")
            && !pd.getContext().hasPriv("ORG_LIST_AREA_30")
            && pd.getContext().hasPriv("ORG_LIST_AREA_40"))
        {//市级别
            // Reads the current user's own department row. Its RSVALUE3 is used as an area code in
            // the lookup below.
            IData root_area = getAreaGrantByDeptId(pd.getContext().getDeptId());
            if(root_area != null && !"".equals(root_area.getString("RSVALUE3","")))
            {
                // Looks up the AREA_FRAME for that area code in the static TD_M_AREA data and puts
                // it into param, so that :_AREA_FRAME_1 on the next line can bind it.
                param.put("_AREA_FRAME_1",Utility.getStaticValue(pd,"TD_M_AREA","AREA_CODE","AREA_FRAME",root_area.getString("RSVALUE3")));
                parser.addSQL(" and exists (select comarea.AREA_CODE from TD_M_AREA comarea where comarea.AREA_CODE = :_AREA_FRAME_1)");
            }
        }
        else
        {
            parser.addSQL(OrgFactory.getAreaSqlByOrg(pd,param,area_code,"dept.AREA_CODE"));
        }
        
        // The tag filter applies only when NEED_STAFFTAG is exactly "true". STAFF_TAGS defaults to
        // "1" and is split on a literal bar.
        if("true".equals(need_stafftag) && !"".equals(staff_tags))
        {
            String[] tags = staff_tags.split("\\|");
            String rsrv_tag1 = "";
            for(int i = 0; i < tags.length; i ++)
            {
                // quotes inside a tag are doubled so the literal stays closed
                rsrv_tag1 += new StringBuffer().append("'").append(tags[i].replaceAll("'", "''")).append("'").toString();
                // A comma follows every tag except the last, so 1|2 builds '1','2' and the SQL
                // becomes RSRV_TAG1 in ('1','2').
                if(i + 1 < tags.length) rsrv_tag1 = new StringBuffer().append(rsrv_tag1).append(",").toString();
            }
            parser.addSQL(new StringBuffer().append(" and staff.RSRV_TAG1 in (").append(rsrv_tag1).append(")").toString());
        }
        parser.addSQL(" and staff.STAFF_NAME like '%' || :STAFF_NAME || '%'");
        parser.addSQL(" and staff.STAFF_ID = :STAFF_ID");
        parser.addSQL(" and staff.SERIAL_NUMBER = :SERIAL_NUMBER");
        parser.addSQL(" and staff.SEX = :SEX"); 
        
        return queryList(parser, pagination);
    }
    
    /**
     * The manager table, name column and id column all come from the factory. The name is returned
     * as STAFF_NAME, and each staff row is joined to its manager row and to its department.
     */
    public IDataset queryManagers(IData param, Pagination pagination) throws Exception
    {
        String area_code = (String)param.get("AREA_CODE");
        String dept_id = (String)param.get("DEPART_ID");
        String rsvalue3 = "";
        String need_stafftag = param.getString("NEED_STAFFTAG", "false");
        String staff_tags = param.getString("STAFF_TAGS", "1");
        
        SQLParser parser = new SQLParser(param);
        parser.addSQL(new StringBuffer()
                      .append("select staff.STAFF_ID, manager.").append(factory.getManagerNameByManager()).append(" STAFF_NAME, dept.DEPART_ID, dept.AREA_CODE CITY_CODE, dept.RSVALUE2 EPARCHY_CODE, manager.SERIAL_NUMBER, manager.SEX, manager.DUTY from TD_M_STAFF staff, ")
                      .append(factory.getManagerStaff()).append(" manager, TD_M_DEPART dept")
                      .toString());
        
        parser.addSQL(new StringBuffer()
                      .append(" where staff.STAFF_ID = manager.").append(factory.getManagerIdByManager())
                      .toString());
        
        parser.addSQL(" and staff.DEPART_ID = dept.DEPART_ID");
        parser.addSQL(" and staff.DIMISSION_TAG = '0'");
        
        // This test checks only ORG_LISTALL and ORG_LIST_AREA, so a user who holds _20 or _30
        // together with _40 is still treated as city level here.
        if(!pd.getContext().hasPriv("ORG_LISTALL")
            && !pd.getContext().hasPriv("ORG_LIST_AREA")
            && pd.getContext().hasPriv("ORG_LIST_AREA_40"))
        {//市级别
            IData root_area = getAreaGrantByDeptId(pd.getContext().getDeptId());
            // rsvalue3 stays empty when no department row is found or RSVALUE3 is blank, and the
            // AREA_CODE branch below is then used.
            if(root_area != null) rsvalue3 = root_area.getString("RSVALUE3","");
        }
        
        if(dept_id != null && !"".equals(dept_id))
        {
            parser.addSQL(OrgFactory.getDepartSqlByFrame(pd,param,dept_id,"dept.DEPART_FRAME"));
        }
        else if(!"".equals(rsvalue3))
        {
            // When a city-level grant exists, area_code is matched against dept.RSVALUE3 instead
            // of dept.AREA_CODE.
            parser.addSQL(OrgFactory.getAreaSqlByOrg(pd,param,area_code,"dept.RSVALUE3"));
        }
        else
        {
            parser.addSQL(OrgFactory.getAreaSqlByOrg(pd,param,area_code,"dept.AREA_CODE"));
        }
        
        if("true".equals(need_stafftag) && !"".equals(staff_tags))
        {
            String[] tags = staff_tags.split("\\|");
            String rsrv_tag1 = "";
            for(int i = 0; i < tags.length; i ++)
            {
                // quotes inside a tag are doubled so the literal stays closed
                rsrv_tag1 += new StringBuffer().append("'").append(tags[i].replaceAll("'", "''")).append("'").toString();
                if(i + 1 < tags.length) rsrv_tag1 = new StringBuffer().append(rsrv_tag1).append(",").toString();
            }
            // The quoted list, for example '1','2', is also stored in param as RSRV_TAG1. The IN
            // clause on the next line inlines the same text.
            param.put("RSRV_TAG1", rsrv_tag1);
            parser.addSQL(new StringBuffer().append(" and staff.RSRV_TAG1 in (").append(rsrv_tag1).append(")").toString());
        }
        
        parser.addSQL(" and staff.STAFF_ID = :STAFF_ID");
        parser.addSQL(new StringBuffer().append(" and manager.").append(factory.getManagerNameByManager()).append(" like '%' || :STAFF_NAME || '%'").toString());
        parser.addSQL(" and manager.SERIAL_NUMBER = :SERIAL_NUMBER");
        parser.addSQL(" and manager.SEX = :SEX");
        // The factory's validity condition on the manager table is always added last.
        parser.addSQL(factory.getManagerIdByValidFlag());
        
        return queryList(parser,pagination);
    }
    
    /**
     * Returns grants in STATE 1 whose EFF_DATE to EXP_DATE window includes the current time.
     * getSysTime must return text in the 'yyyy-mm-dd hh24:mi:ss' form, or to_date fails.
     */
    public IDataset queryStaffGrants(String grant_class, String grant_type, String grant_to) throws Exception
    {
        IData param = new DataMap();
        param.put("GRANT_OBJ_TYPE", grant_class);
        param.put("GRANT_TYPE",grant_type);
        param.put("GRANT_TO",grant_to);
        param.put("STATE","1");
        param.put("SYSDATE", common.getSysTime());
        
        SQLParser parser = new SQLParser(param);
        parser.addSQL("select grt.* from TF_F_CUST_MANAGER_GRANT grt");
        parser.addSQL(" where grt.GRANT_TO = :GRANT_TO");
        parser.addSQL(" and grt.GRANT_TYPE = :GRANT_TYPE");
        parser.addSQL(" and grt.GRANT_OBJ_TYPE = :GRANT_OBJ_TYPE");
        parser.addSQL(" and grt.STATE = :STATE");
        parser.addSQL(" and grt.EFF_DATE <= to_date(:SYSDATE, 'yyyy-mm-dd hh24:mi:ss')");
        parser.addSQL(" and grt.EXP_DATE >= to_date(:SYSDATE, 'yyyy-mm-dd hh24:mi:ss')");
        
        return queryList(parser);
    }
    
    /**
     * A null or empty list returns an empty DatasetList without running a query. Otherwise each
     * comma-separated code gets its own marker, so A,B,C gives in (?,?,?).
     */
    public IDataset queryAreasByGrant(String grants) throws Exception
    {
        if(grants != null && !"".equals(grants))
        {
            Parameter param = new Parameter();
            StringBuffer sql = new StringBuffer();
            sql.append("select area.AREA_CODE, area.AREA_NAME, area.ORDER_NO, area.AREA_CODE || '|' || area.AREA_NAME AREA_TEXT, area.PARENT_AREA_CODE, area.AREA_FRAME, decode(childs.NODE_COUNT, null, 0, childs.NODE_COUNT) NODE_COUNT, decode(childs.NODE_COUNT, null, 0, 1) EXPAND_NODE from TD_M_AREA area");
            sql.append(", (select PARENT_AREA_CODE, count(AREA_CODE) node_count from TD_M_AREA group by PARENT_AREA_CODE) childs");
            sql.append(" where area.AREA_CODE = childs.PARENT_AREA_CODE(+)");
            sql.append(" and area.VALIDFLAG = '0'");
            
            String[] areas = grants.split(",");
            sql.append(" and area.AREA_CODE in (");
            for(int i = 0; i < areas.length; i ++)
            {
                // The comma is left off after the last marker so the IN list closes correctly.
                sql.append(new StringBuffer().append("?").append(i == areas.length - 1 ? "" : ",").toString());
                param.add(areas[i]);
            }
            sql.append(")");
            
            sql.append(" order by EXPAND_NODE desc, area.AREA_CODE");
                    
            return queryList(sql.toString(), param);
        }

        return new DatasetList();
    }
    
    /**
     * Works like queryAreasByGrant but for department ids. The child count here covers all
     * departments under each parent, with no kind condition.
     */
    public IDataset queryDeptsByGrant(String grants) throws Exception
    {
        if(grants != null && !"".equals(grants))
        {
            Parameter param = new Parameter();
            StringBuffer sql = new StringBuffer();
            sql.append("select dept.DEPART_ID, dept.DEPART_CODE, dept.DEPART_NAME, dept.ORDER_NO, dept.DEPART_CODE || '|' || dept.DEPART_NAME DEPART_TEXT, dept.PARENT_DEPART_ID, dept.DEPART_FRAME, dept.AREA_CODE, decode(childs.NODE_COUNT, null, 0, childs.NODE_COUNT) NODE_COUNT, decode(childs.NODE_COUNT, null, 0, 1) EXPAND_NODE from TD_M_DEPART dept");
            sql.append(", (select PARENT_DEPART_ID, count(DEPART_ID) NODE_COUNT from TD_M_DEPART group by PARENT_DEPART_ID) childs");
            sql.append(" where dept.DEPART_ID = childs.PARENT_DEPART_ID(+)");
            sql.append(" and dept.VALIDFLAG = '0'");
            
            // Entries are bound exactly as split, so an empty entry such as in A,,B is bound as an
            // empty value.
            String[] depts = grants.split(",");
            sql.append(" and dept.DEPART_ID in (");
            for(int i = 0; i < depts.length; i ++)
            {
                sql.append(new StringBuffer().append("?").append(i == depts.length - 1 ? "" : ",").toString());
                param.add(depts[i]);
            }
            sql.append(")");
            
            sql.append(" order by EXPAND_NODE desc, dept.DEPART_CODE");
            
            return queryList(sql.toString(), param);
        }

        return new DatasetList();
    }
    
    /**
     * Every filter is a named marker filled from param. Dates must match 'YYYY-MM-DD HH24:MI'.
     */
    public IDataset queryGrants(IData param, Pagination pagination) throws Exception
    {
        SQLParser parser = new SQLParser(param);
        parser.addSQL("SELECT G.* FROM TF_F_CUST_MANAGER_GRANT G");
        parser.addSQL(" WHERE 1 = 1");
        parser.addSQL(" AND G.GRANT_FROM = :GRANT_FROM");
        parser.addSQL(" AND G.GRANT_TYPE = :GRANT_TYPE");
        parser.addSQL(" AND G.STATE = :STATE");
        parser.addSQL(" AND G.GRANT_TO = :GRANT_TO");
        parser.addSQL(" AND G.GRANT_OBJ_TYPE = :GRANT_OBJ_TYPE");
        parser.addSQL(" AND G.EFF_DATE >= TO_DATE(:START_EFF_DATE, 'YYYY-MM-DD HH24:MI')");
        // Adding 1 to the end date moves the upper bound one day later. With an end value at
        // midnight of a day, rows through the end of that day match.
        parser.addSQL(" AND G.EFF_DATE < TO_DATE(:END_EFF_DATE, 'YYYY-MM-DD HH24:MI') + 1");
        parser.addSQL(" AND G.EXP_DATE >= TO_DATE(:START_EXP_DATE, 'YYYY-MM-DD HH24:MI')");
        parser.addSQL(" AND G.EXP_DATE < TO_DATE(:END_EXP_DATE, 'YYYY-MM-DD HH24:MI') + 1");
        parser.addSQL(" AND G.UPDATE_STAFF_ID = :UPDATE_STAFF_ID");
        
        return queryList(parser, pagination);
    }
    
    /**
     * Falls back to the current user's staff id when none is given. Returns the first matching
     * right row, or null when there is none.
     */
    public IData getAreaRightByStaffId(String staff_id) throws Exception
    {
        String tmp_staff = staff_id != null && !"".equals(staff_id) ? staff_id : pd.getContext().getStaffId();
        StringBuffer sql = new StringBuffer();
        sql.append(" select * from TF_M_STAFFDATARIGHT s");
        sql.append(" where s.right_attr = '0'"); //菜单+数据权限
        sql.append(" and right_class='R'"); //按部门分配
        sql.append(" and s.right_tag = '1'"); //拥有权限
        sql.append(" and (s.data_type = '0' or s.data_type = '1' or s.data_type = '9')"); //地市
        sql.append(" and (s.rsvalue1 is null or s.rsvalue1 != '1')");//排除专属部门权限
        sql.append(" and STAFF_ID=:STAFF_ID");
        
        IDataset ds = queryList(sql.toString(), new String[]{ tmp_staff });
        
        return ds != null && ds.size() != 0 ? ds.getData(0) : null;
    }
    
    /**
     * Falls back to the current user's department when none is given. Returns that department's
     * row only while VALIDFLAG is 0, and null otherwise. queryStaffs and queryManagers read
     * RSVALUE3 from this row.
     */
    public IData getAreaGrantByDeptId(String dept_id) throws Exception
    {
        String tmp_dept = dept_id != null && !"".equals(dept_id) ? dept_id : pd.getContext().getDeptId();
        String sql = "select * from TD_M_DEPART where DEPART_ID=:DEPART_ID and VALIDFLAG=0";

        IDataset ds = queryList(sql, new String[]{ tmp_dept });

        return ds != null && ds.size() != 0 ? ds.getData(0) : null;
    }
}
