/*
 * Data access for the query tables, built on AppEntity with the connection chosen by constructor
 * and "sdcen1" by default. Methods bind positional ? parameters from arrays or, in
 * queryCriteriaExecs, named :PARAM values through SQLParser. The SQL uses Oracle forms such as (+)
 * outer joins, rownum, DECODE and TO_DATE.
 */
package com.ralsarex.component.bean.query;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;

public class QueryDAO extends AppEntity
{

    //主数据源
    public QueryDAO(PageData pd) throws Exception
    {
        super(pd, "sdcen1");
    }

    //指定数据源
    public QueryDAO(PageData pd, String connName) throws Exception
    {
        super(pd, connName);
    }

    //创建查询条件
    public void createCriteriaItems(String crit_id, String itemstr) throws Exception
    {
        String sql = "insert into TF_F_QRY_CRITERIA_ITEM(CRIT_ID, ITEM_NAME, ITEM_DESC, ITEM_VALUE, IN_STAFF_ID, IN_TIME)" + " values(?, ?, ?, ?, ?, ?)";

        // itemstr holds items split on ";" with fields split on ","; each item needs at least
        // name, description and value, so "AREA,Area,10;TYPE,Type,2" yields two rows, while an
        // item with fewer than three fields throws ArrayIndexOutOfBoundsException.
        String[] items = itemstr.split(";");
        Parameter[] params = new Parameter[items.length];
        for (int i = 0; i < params.length; i++)
        {
            String[] array = items[i].split(",");
            params[i] = new Parameter();
            params[i].add(crit_id);
            params[i].add(array[0]);
            params[i].add(array[1]);
            params[i].add(array[2]);
            params[i].add(pd.getContext().getStaffId());
            params[i].add(common.getSysTime());
        }
        // All rows go through one batch of the same statement, one Parameter per item.
        executeBatch(sql, params);
    }

    public void deleteCriteriaItems(String crit_id) throws Exception
    {
        // Removes every item of the criteria at once.
        String sql = "delete TF_F_QRY_CRITERIA_ITEM where CRIT_ID = ?";
        executeUpdate(sql, new Object[]
        { crit_id });
    }

    public IDataset queryItemsByCriteria(String crit_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select item.* from TF_F_QRY_CRITERIA_ITEM item");
        sql.append(" where item.CRIT_ID = ?");

        return queryList(sql.toString(), new Object[]
        { crit_id });
    }

    public IDataset queryCriteriasByClass(String crit_class, Pagination pagination) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select crit.* from TF_F_QRY_CRITERIA crit");
        sql.append(" where crit.CRIT_CLASS = ?");
        sql.append(" and crit.IN_STAFF_ID = ?");
        sql.append(" order by crit.IN_TIME desc");

        // Restricted to the current staff and ordered newest first, with paging handled by the
        // pagination argument.
        return queryList(sql.toString(), new Object[]
        { crit_class, pd.getContext().getStaffId() }, pagination);
    }

    public IDataset queryCriteriaExecs(IData param, Pagination pagination) throws Exception
    {
        SQLParser parser = new SQLParser(param);
        String maxNum = param.getString("MAX_NUM");

        parser.addSQL("select exec.*, fle.FILE_SIZE from TF_F_QRY_CRITERIA_EXEC exec, TD_M_FILE fle");
        // The constant condition lets every filter below begin with "and".
        parser.addSQL(" where 1 = 1");
        // The (+) outer join keeps executions that have no file, with FILE_SIZE null for them.
        parser.addSQL(" and exec.FILE_ID = fle.FILE_ID(+)");
        parser.addSQL(" and exec.IN_STAFF_ID = :IN_STAFF_ID");
        parser.addSQL(" and exec.CRIT_CLASS = :CRIT_CLASS");
        parser.addSQL(" and exec.EXEC_STATUS = :EXEC_STATUS");
        parser.addSQL(" and exec.EXEC_RESULT = :EXEC_RESULT");
        parser.addSQL(" and exec.NEED_NOTIFY = :NEED_NOTIFY");
        parser.addSQL(" and exec.NOTIFY_MODE = :NOTIFY_MODE");
        // FILE_NAME matches as a substring anywhere in the name.
        parser.addSQL(" and exec.FILE_NAME like '%' || :FILE_NAME || '%'");
        // rownum is applied before "order by", so MAX_NUM=10 keeps at most 10 rows, taken before
        // sorting.
        if (maxNum != null && !maxNum.equals(""))
        {
            parser.addSQL(" and rownum <= :MAX_NUM");
        }
        parser.addSQL(" order by exec.EXEC_TIME desc");

        return queryList(parser, pagination);
    }

    //查询所有的查询类型
    public IDataset queryQryClasses() throws Exception
    {
        String sql = "select * from TD_S_QRY_CLASS";
        return queryList(sql);
    }

    public IDataset queryTaskCount(String start_time, String end_time) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT COUNT(A.TIME_INTERVAL) EXEC_COUNT, A.TIME_INTERVAL FROM (");
        sql.append(" SELECT TO_CHAR(T.EXEC_TIME, 'YYYY-MM-DD HH24:') ||");
        // Each execution falls in a half-hour slot: the hour prefix plus "00" when minutes are
        // under 30 (SIGN of 30 minus minutes is 1), else "30", so 10:17 becomes "10:00" and 10:30
        // or 10:45 becomes "10:30".
        sql.append(" DECODE(SIGN(30 - TO_CHAR(T.EXEC_TIME, 'MI')), 1, '00', '30') TIME_INTERVAL");
        sql.append(" FROM TF_F_QRY_CRITERIA_EXEC T");
        // Only status '1' rows are counted, the value QueryFactory names CRITEXEC_STATUS_CREATED.
        sql.append(" WHERE T.EXEC_STATUS = '1'");
        // Both bounds are inclusive and must be 'YYYY-MM-DD HH24:MI' strings.
        sql.append(" AND T.EXEC_TIME >= TO_DATE(:START_EXEC, 'YYYY-MM-DD HH24:MI')");
        sql.append(" AND T.EXEC_TIME <= TO_DATE(:END_EXEC, 'YYYY-MM-DD HH24:MI')");
        sql.append(" ) A");
        sql.append(" GROUP BY A.TIME_INTERVAL");
        sql.append(" ORDER BY A.TIME_INTERVAL ASC");

        return queryList(sql.toString(), new String[]
        { start_time, end_time });
    }
}
