/*
 * Builds and runs read-only SQL over the TD_IM_INFO table joined to TD_IM_BULLETIN or TD_IM_NEWS,
 * over the TD_IM_REMIND and TD_IM_REMIND_RULE tables, and two lookup tables. Each list method
 * hands either an SQLParser built from the caller's IData or a plain SQL string to the inherited
 * queryList, with an optional Pagination. The ByPK methods keep only the first row and return null
 * when nothing matches. Bind names such as :STAFF_ID and :EPARCHY_CODE are read from the param
 * map, so callers must supply the keys each query names. Many queries keep only rows whose
 * CREATE_MONTH equals the current month and whose start/end window contains SYSDATE.
 */
package com.ralsarex.component.bean.im;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

public class IMInfoDAO extends AppEntity
{
    /**
     * Connects with the fixed database name "sdcen1"; the second constructor lets the caller
     * choose the name.
     */
    public IMInfoDAO(PageData pd) throws Exception
    {
        super(pd, "sdcen1");
    }

    public IMInfoDAO(PageData pd, String dbname) throws Exception
    {
        super(pd, dbname);
    }

    /**
     * 根据登录工号查找消息和公告信息
     * 
     * @param param
     *            工号和地市两个参数
     * @param pagination
     * @return
     * @throws Exception
     */
    public IDataset queryAllInfosByStaffId(IData param, Pagination pagination) throws Exception
    {
        // The parser takes its bind values from param, so EPARCHY_CODE and STAFF_ID are expected
        // there.
        SQLParser parser = new SQLParser(param);
        // The province id comes from the page context rather than from param, and is written into
        // the SQL text as a quoted literal on the bulletin condition.
        String provicne = pd.getContext().getProvinceId();

        // Wraps a UNION ALL of bulletins and news in an outer select so that a single ORDER BY
        // CREATE_TIME DESC sorts both kinds together.
        parser.addSQL(" SELECT * FROM (");
        // 公告信息
        parser.addSQL(" SELECT INFO.INFO_ID, INFO.INFO_TOPIC, INFO.INFO_CLASS, INFO.INFO_TYPE, INFO.INFO_STATUS,INFO.INFO_CONTENT,INFO.INFO_AUTH,");
        // BULLETIN_ID and NEWS_ID are both aliased as ITEM_ID, and an empty RECE_STAFF is added
        // here, so both branches produce the same column list, as UNION ALL requires.
        parser.addSQL(" BTN.BULLETIN_ID ITEM_ID,BTN.CREATE_MONTH,BTN.CREATE_TIME,BTN.EPARCHY_CODES,BTN.START_TIME,BTN.END_TIME, '' RECE_STAFF");
        parser.addSQL(" FROM TD_IM_INFO INFO, TD_IM_BULLETIN BTN");
        parser.addSQL(" WHERE INFO.INFO_ID = BTN.INFO_ID");
        // INSTR tests for a substring in the comma list: with EPARCHY_CODES '0531,0532' and code
        // '0532', INSTR returns 6, which is not 0, so the row matches.
        parser.addSQL(new StringBuffer().append(" AND (INSTR(BTN.EPARCHY_CODES, '").append(provicne).append("') != 0 OR INSTR(BTN.EPARCHY_CODES, :EPARCHY_CODE) != 0)").toString());
        parser.addSQL(" UNION ALL");
        // 消息信息
        parser.addSQL(" SELECT INFO.INFO_ID, INFO.INFO_TOPIC, INFO.INFO_CLASS, INFO.INFO_TYPE, INFO.INFO_STATUS,INFO.INFO_CONTENT,INFO.INFO_AUTH,");
        // News rows take their window from INFO.START_DATE and INFO.END_DATE, aliased to
        // START_TIME and END_TIME to line up with the bulletin branch.
        parser.addSQL(" NEWS.NEWS_ID ITEM_ID,NEWS.CREATE_MONTH,NEWS.CREATE_TIME,NEWS.EPARCHY_CODES,INFO.START_DATE AS START_TIME,INFO.END_DATE AS END_TIME,'' RECE_STAFF");
        parser.addSQL(" FROM TD_IM_INFO INFO, TD_IM_NEWS NEWS");
        parser.addSQL(" WHERE INFO.INFO_ID = NEWS.INFO_ID");
        // A news row matches when the staff id occurs in RECE_STAFF or the eparchy code occurs in
        // EPARCHY_CODES.
        parser.addSQL(" AND (INSTR(NEWS.RECE_STAFF,:STAFF_ID) != 0 OR INSTR(NEWS.EPARCHY_CODES, :EPARCHY_CODE) != 0)");
        parser.addSQL(" )");
        parser.addSQL(" ORDER BY CREATE_TIME DESC");

        return queryList(parser, pagination);
    }

    /**
     * 查询所有的公告信息
     * 
     * @param param
     * @param pagination
     * @return
     * @throws Exception
     */
    public IDataset queryBulletins(IData param, Pagination pagination) throws Exception
    {
        SQLParser parser = new SQLParser(param);

        parser.addSQL("select info.INFO_ID, info.INFO_TOPIC, info.INFO_CLASS, info.INFO_TYPE, info.INFO_STATUS, info.INFO_CONTENT, info.INFO_AUTH, ");
        // IMFactory supplies the class-specific bulletin columns that follow the shared INFO
        // columns; the line above ends with a comma for this reason.
        parser.addSQL(IMFactory.getColsSqlByInfoClass(IMFactory.INFOCLASS_BULLETIN));
        parser.addSQL(" from TD_IM_INFO info, TD_IM_BULLETIN btn");
        // The always-true condition lets every condition appended afterwards begin with "and".
        parser.addSQL(" where 1 = 1");

        // IMFactory appends the shared conditions for the given alias, so the alias must match the
        // one used in the FROM clause.
        IMFactory.addCommonSqlByTabName(parser, "btn");

        parser.addSQL(" order by info.INFO_ID desc");

        return queryList(parser, pagination);
    }

    /**
     * 查询所有的消息信息
     * 
     * @param param
     * @param pagination
     * @return
     * @throws Exception
     */
    public IDataset queryNews(IData param, Pagination pagination) throws Exception
    {
        SQLParser parser = new SQLParser(param);

        parser.addSQL("select info.INFO_ID, info.INFO_TOPIC, info.INFO_CLASS, info.INFO_TYPE, info.INFO_STATUS, info.INFO_CONTENT, info.INFO_AUTH, ");
        // Same layout as queryBulletins, but with the news columns and the "news" alias.
        parser.addSQL(IMFactory.getColsSqlByInfoClass(IMFactory.INFOCLASS_NEWS));
        parser.addSQL(" from TD_IM_INFO info, TD_IM_NEWS news");
        parser.addSQL(" where 1 = 1");

        IMFactory.addCommonSqlByTabName(parser, "news");

        parser.addSQL(" AND (INSTR(NEWS.RECE_STAFF, :STAFF_ID) != 0 OR INSTR(NEWS.EPARCHY_CODES,:EPARCHY_CODE) != 0)");
        parser.addSQL(" and news.RECE_STAFF = :RECE_STAFF");
        parser.addSQL(" and news.READ_TAG = :READ_TAG");
        // START_DATE is parsed as 'yyyy-mm-dd' and gives midnight at the start of that day as the
        // lower bound.
        parser.addSQL(" and news.READ_TIME >= to_date(:START_DATE, 'yyyy-mm-dd')");
        // Adding one day and using a strict less-than means an END_DATE of day D keeps every
        // READ_TIME on D, up to its last second.
        parser.addSQL(" and news.READ_TIME < to_date(:END_DATE, 'yyyy-mm-dd') + 1");

        parser.addSQL(" order by info.INFO_ID desc");

        return queryList(parser, pagination);
    }

    /**
     * 查询消息提醒
     * 
     * @param param
     * @param pagination
     * @return
     * @throws Exception
     */
    public IDataset queryReminds(IData param, Pagination pagination)throws Exception
    {
        SQLParser parser = new SQLParser(param);

        // Reminder columns are aliased to the INFO_* names used by the info queries, with
        // INFO_CLASS fixed to '300', so callers can handle reminders in the same row shape.
        parser.addSQL(" SELECT REM.REMIND_ID INFO_ID,REM.REMIND_ID ITEM_ID,REM.REMIND_TOPIC INFO_TOPIC,");
        parser.addSQL(" '300' INFO_CLASS,REM.REMIND_TYPE INFO_TYPE,REM.REMIND_STATUS INFO_STATUS,REM.REMIND_STAFF INFO_AUTH,");
        parser.addSQL(" REM.START_TIME,REM.END_TIME,REM.RULE_ID,REM.REMIND_MODE,REM.REMIND_TYPE,REM.REMIND_CONTENT INFO_CONTENT,");
        parser.addSQL(" REM.READ_TAG,REM.READ_TIME,RL.RULE_CONTENT");
        parser.addSQL(" FROM TD_IM_REMIND REM, TD_IM_REMIND_RULE RL");
        // TO_CHAR(SYSDATE, 'MM') yields '01' to '12', and TO_NUMBER turns this into 1 to 12 for
        // comparison with CREATE_MONTH, so only rows tagged with the current month number are
        // read.
        parser.addSQL(" WHERE REM.CREATE_MONTH = TO_NUMBER(TO_CHAR(SYSDATE, 'MM'))");
        parser.addSQL(" AND REM.REMIND_ID = :INFO_ID");
        parser.addSQL(" AND REM.REMIND_TYPE = :INFO_TYPE");
        parser.addSQL(" AND REM.REMIND_STATUS = :INFO_STATUS");
        parser.addSQL(" AND REM.REMIND_STAFF = :REMIND_STAFF");
        // Substring match on the topic: an INFO_TOPIC of 'net' matches a REMIND_TOPIC of 'Internet
        // notice'.
        parser.addSQL(" AND REM.REMIND_TOPIC LIKE '%' || :INFO_TOPIC || '%'");
        parser.addSQL(" AND REM.RULE_ID = RL.RULE_ID");
        parser.addSQL(" AND REM.CREATE_TIME >= TO_DATE(:START_TIME, 'YYYY-MM-DD')");
        // Because of <= date + 1, an END_TIME of day D also admits a row stamped exactly at
        // midnight on D + 1.
        parser.addSQL(" AND REM.CREATE_TIME <= TO_DATE(:END_TIME, 'YYYY-MM-DD') + 1");
        parser.addSQL(" ORDER BY REM.CREATE_TIME DESC");

        return queryList(parser, pagination);
    }

    /**
     * Returns the EPARCHY_CODES list of each current-month bulletin whose INFO_STATUS is 1 and
     * whose window includes SYSDATE; IMInterface splits and merges these lists.
     */
    public IDataset queryBulletinEparchys(IData param, Pagination pagination) throws Exception
    {
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT B.EPARCHY_CODES ");
        sql.append(" FROM TD_IM_INFO A, TD_IM_BULLETIN B");
        sql.append(" WHERE A.INFO_ID = B.INFO_ID");
        sql.append(" AND B.CREATE_MONTH = TO_NUMBER(TO_CHAR(SYSDATE, 'MM'))");
        sql.append(" AND A.INFO_STATUS = 1");
        // BETWEEN is inclusive and END_TIME + 1 adds a full day, so a bulletin remains visible for
        // one day past its END_TIME.
        sql.append(" AND SYSDATE BETWEEN B.START_TIME AND B.END_TIME + 1");

        return queryList(sql.toString(), param, pagination);
    }

    /**
     * Returns the RECE_STAFF list of each current-month news item with READ_TAG 0 and INFO_STATUS
     * 1 whose INFO window includes SYSDATE.
     */
    public IDataset queryNewsByReadTag(IData param, Pagination pagination) throws Exception
    {
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT B.RECE_STAFF ");
        sql.append(" FROM TD_IM_INFO A, TD_IM_NEWS B");
        sql.append(" WHERE A.INFO_ID = B.INFO_ID");
        sql.append(" AND B.CREATE_MONTH = TO_NUMBER(TO_CHAR(SYSDATE, 'MM'))");
        sql.append(" AND A.INFO_STATUS = 1");
        sql.append(" AND B.READ_TAG = 0");
        sql.append(" AND SYSDATE BETWEEN A.START_DATE AND A.END_DATE + 1");

        return queryList(sql.toString(), param, pagination);
    }

    /**
     * Returns current-month reminders inside their window whose REMIND_STAFF begins with one of
     * the listed prefixes and whose RULE_ID is in the bound :RULE_IDS list, newest first.
     */
    public IDataset queryRemindStaffs(IData param, Pagination pagination) throws Exception
    {
        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT REM.REMIND_ID INFO_ID, REM.REMIND_TOPIC INFO_TOPIC, REM.REMIND_STAFF STAFFS, '300' INFO_CLASS, '' EPARCHYS");
        sql.append(" FROM TD_IM_REMIND REM");
        sql.append(" WHERE REM.CREATE_MONTH = TO_NUMBER(TO_CHAR(SYSDATE, 'MM'))");
        sql.append(" AND SYSDATE BETWEEN REM.START_TIME AND REM.END_TIME + 1");
        sql.append(" AND (REM.REMIND_STAFF LIKE 'TS10409' || '%' OR REM.REMIND_STAFF LIKE 'TS10609' || '%' OR REM.REMIND_STAFF LIKE 'TS10809' || '%' OR REM.REMIND_STAFF LIKE 'TS11009' || '%'  OR REM.REMIND_STAFF LIKE 'TS11309' || '%' OR REM.REMIND_STAFF LIKE 'TS11509' || '%')");
        sql.append(" AND REM.RULE_ID IN (:RULE_IDS)");
        sql.append(" ORDER BY REM.CREATE_TIME DESC");

        return queryList(sql.toString(), param, pagination);
    }

    public IDataset queryBulletinByStaff(IData param, Pagination pagination) throws Exception
    {
        // NEED_CONTENT is compared after upper-casing, so "false" and "FALSE" both select the
        // short column list; any other value selects INFO.*.
        String need_content = param.getString("NEED_CONTENT", "FALSE");
        String eparchy_code = param.getString("EPARCHY_CODE", "");
        String province = pd.getContext().getProvinceId();
        // Writes into the caller's map, so PROVINCE_ID and a non-null EPARCHY_CODE remain in param
        // after this call returns.
        param.put("PROVINCE_ID", province);
        param.put("EPARCHY_CODE", eparchy_code);

        SQLParser parser = new SQLParser(param);

        if ("FALSE".equals(need_content.toUpperCase()))
        {
            parser.addSQL(" SELECT INFO.INFO_TOPIC, INFO.INFO_CLASS, BTN.BULLETIN_ID INFO_ID, BTN.EPARCHY_CODES EPARCHYS, '' STAFFS ");
        }
        else
        {
            parser.addSQL(" SELECT INFO.* ");
        }

        parser.addSQL(" FROM TD_IM_INFO INFO, TD_IM_BULLETIN BTN");
        parser.addSQL(" WHERE BTN.CREATE_MONTH = TO_NUMBER(TO_CHAR(SYSDATE, 'MM'))");
        parser.addSQL(" AND INFO.INFO_CLASS = '100'");
        parser.addSQL(" AND INFO.INFO_STATUS = :INFO_STATUS");
        parser.addSQL(" AND INFO.INFO_ID = BTN.INFO_ID");
        parser.addSQL(" AND SYSDATE BETWEEN BTN.START_TIME AND BTN.END_TIME + 1");
        parser.addSQL(" AND (INSTR(BTN.EPARCHY_CODES, :PROVINCE_ID) != 0 OR INSTR(BTN.EPARCHY_CODES, :EPARCHY) != 0)");

        // The extra eparchy filter is added only when EPARCHY_CODE differs from the
        // project/province property; when they are equal, only the province-or-eparchy test above
        // limits the area.
        if (!common.getProperty("project/province").equals(eparchy_code))
        {
            parser.addSQL(" AND INSTR(BTN.EPARCHY_CODES, :EPARCHY_CODE) != 0");
        }

        // Drops bulletins that already have a TD_IM_BULLETIN_ACPT row for this staff id.
        parser.addSQL(" AND NOT EXISTS (SELECT STAFF_ID FROM TD_IM_BULLETIN_ACPT WHERE BULLETIN_ID=BTN.BULLETIN_ID AND STAFF_ID= :STAFF_ID)");
        parser.addSQL(" ORDER BY BTN.CREATE_TIME DESC");

        return queryList(parser, pagination);
    }

    /**
     * Lists current-month news of INFO_CLASS '200' inside its window, filtered by INFO_STATUS and
     * READ_TAG from param; the short column list is used when NEED_CONTENT is "false".
     */
    public IDataset queryNewsByStaff(IData param, Pagination pagination) throws Exception
    {
        SQLParser parser = new SQLParser(param);

        String need_content = param.getString("NEED_CONTENT", "FALSE");
        param.getString("EPARCHY_CODE", "");

        if ("FALSE".equals(need_content.toUpperCase()))
        {
            parser.addSQL(" SELECT INFO.INFO_TOPIC, INFO.INFO_CLASS, NEWS.NEWS_ID INFO_ID, NEWS.EPARCHY_CODES EPARCHYS, NEWS.RECE_STAFF STAFFS ");
        }
        else
        {
            parser.addSQL(" SELECT INFO.*, NEWS.RECE_STAFF");
        }

        parser.addSQL(" FROM TD_IM_INFO INFO, TD_IM_NEWS NEWS");
        parser.addSQL(" WHERE NEWS.CREATE_MONTH = TO_NUMBER(TO_CHAR(SYSDATE, 'MM'))");
        parser.addSQL(" AND INFO.INFO_STATUS = :INFO_STATUS");
        parser.addSQL(" AND INFO.INFO_CLASS = '200'");
        parser.addSQL(" AND INFO.INFO_ID = NEWS.INFO_ID");
        parser.addSQL(" AND NEWS.READ_TAG = :READ_TAG");
        parser.addSQL(" AND SYSDATE BETWEEN INFO.START_DATE AND INFO.END_DATE+1");
        parser.addSQL(" AND (INSTR(NEWS.RECE_STAFF, :STAFF_ID) != 0 OR INSTR(NEWS.EPARCHY_CODES, :EPARCHY) != 0)");
        parser.addSQL(" ORDER BY NEWS.CREATE_TIME DESC");

        return queryList(parser, pagination);
    }

    /**
     * Unlike the news queries, this matches the staff exactly on REMIND_STAFF instead of using
     * INSTR on a list.
     */
    public IDataset queryRemindByStaff(IData param, Pagination pagination) throws Exception
    {
        SQLParser parser = new SQLParser(param);

        parser.addSQL(" SELECT REM.*, REM.REMIND_ID ITEM_ID, RL.RULE_CONTENT, RL.RULE_DESC,");
        parser.addSQL(" '300' INFO_CLASS, REM.REMIND_ID INFO_ID, REM.REMIND_TOPIC INFO_TOPIC");
        parser.addSQL(" FROM TD_IM_REMIND REM, TD_IM_REMIND_RULE RL");
        parser.addSQL(" WHERE REM.CREATE_MONTH = TO_NUMBER(TO_CHAR(SYSDATE, 'MM'))");
        parser.addSQL(" AND REM.RULE_ID = RL.RULE_ID");
        parser.addSQL(" AND SYSDATE BETWEEN REM.START_TIME AND REM.END_TIME+1");
        parser.addSQL(" AND REM.REMIND_STATUS=:REMIND_STATUS");
        parser.addSQL(" AND REM.READ_TAG=:READ_TAG");
        parser.addSQL(" AND REM.REMIND_STAFF=:STAFF_ID");
        parser.addSQL(" ORDER BY REM.CREATE_TIME DESC");

        return queryList(parser, pagination);
    }

    public IDataset queryStaticListByParent(String type_id, String pdata_id) throws Exception
    {
        String sql = "SELECT * FROM TD_S_STATIC WHERE TYPE_ID = :TYPE_ID AND PDATA_ID=:PDATA_ID ORDER BY DATA_ID DESC";
        // The array supplies the values for TYPE_ID and PDATA_ID, in that order.
        return queryList(sql, new String[] { type_id, pdata_id });
    }

    public IData queryBulletinByPK(String bulletin_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT INFO.*, BTN.BULLETIN_ID ITEM_ID, BTN.EPARCHY_CODES, BTN.CREATE_TIME, BTN.START_TIME, BTN.END_TIME");
        sql.append(" FROM TD_IM_INFO INFO, TD_IM_BULLETIN BTN");
        sql.append(" WHERE INFO.INFO_ID=BTN.INFO_ID AND BTN.BULLETIN_ID=:BULLETIN_ID");

        IDataset ds = queryList(sql.toString(), new String[] { bulletin_id });

        // Returns the first row, or null when the query yields nothing.
        return ds != null && ds.size() >= 1 ? ds.getData(0) : null;
    }

    public IData queryNewsByPK(String news_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT INFO.*, NEWS.NEWS_ID ITEM_ID, NEWS.RECE_STAFF, NEWS.CREATE_TIME, NEWS.EPARCHY_CODES");
        sql.append(" FROM TD_IM_INFO INFO, TD_IM_NEWS NEWS");
        sql.append(" WHERE INFO.INFO_ID=NEWS.INFO_ID AND NEWS.NEWS_ID=:NEWS_ID");

        IDataset ds = queryList(sql.toString(), new String[] { news_id });

        return ds != null && ds.size() >= 1 ? ds.getData(0) : null;
    }

    public IData queryRemindByPK(String remind_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT REM.*, REM.REMIND_TOPIC INFO_TOPIC, REM.REMIND_ID INFO_ID, REM.REMIND_ID ITEM_ID, RL.RULE_CONTENT, REM.REMIND_STATUS INFO_STATUS,");
        sql.append(" REM.START_TIME START_DATE, REM.END_TIME END_DATE, '300' INFO_CLASS, REM.REMIND_TYPE INFO_TYPE, REM.REMIND_STAFF RECE_STAFF");
        sql.append(" FROM TD_IM_REMIND REM, TD_IM_REMIND_RULE RL");
        sql.append(" WHERE REM.RULE_ID=RL.RULE_ID AND REM.REMIND_ID=:REMIND_ID");

        IDataset ds = queryList(sql.toString(), new String[] { remind_id });

        return ds != null && ds.size() >= 1 ? ds.getData(0) : null;
    }

    public IDataset queryRemindRules(IData param) throws Exception
    {
        SQLParser parser = new SQLParser(param);

        parser.addSQL("SELECT RL.* FROM TD_IM_REMIND_RULE RL WHERE 1=1");
        parser.addSQL(" AND RL.VALID_TAG = :VALID_TAG");

        return queryList(parser);
    }

    public IData queryPushBulletinByPK(String bulletin_id) throws Exception
    {
        // Converts a comma list into a quoted list: ',0531,0532,' loses its outer commas to become
        // '0531,0532', each comma becomes '","', and the whole is wrapped in quotes to give
        // "0531","0532".
        String sql = "SELECT BTN.BULLETIN_ID INFO_ID, '300' INFO_CLASS, '\"'||REPLACE(RTRIM(LTRIM(BTN.EPARCHY_CODES,','),','),',', '\",\"')||'\"' EPARCYS FROM TD_IM_BULLETIN BTN WHERE BTN.BULLETIN_ID=:BULLETIN_ID";
        IDataset ds = queryList(sql, new String[] { bulletin_id });
        return ds != null && ds.size() >= 1 ? ds.getData(0) : null;
    }

    public IData queryPushNewsByPK(String news_id) throws Exception
    {
        // Applies the same quoting to EPARCHY_CODES and to RECE_STAFF, returned as EPARCYS and
        // STAFFS.
        String sql = "SELECT NEWS.NEWS_ID INFO_ID, '200' INFO_CLASS, '\"'||REPLACE(RTRIM(LTRIM(NEWS.EPARCHY_CODES,','),','),',', '\",\"')||'\"' EPARCYS,  '\"'||REPLACE(RTRIM(LTRIM(NEWS.RECE_STAFF,','),','),',', '\",\"')||'\"' STAFFS FROM TD_IM_NEWS NEWS WHERE NEWS.NEWS_ID=:NEWS_ID";
        IDataset ds = queryList(sql, new String[] { news_id });
        return ds != null && ds.size() >= 1 ? ds.getData(0) : null;
    }

    public IData queryStaffInfo(String staff_id) throws Exception
    {
        // Returns the RSVALUE2 column of the staff's department, or null when the staff id has no
        // match.
        String sql = "SELECT DEPT.RSVALUE2 FROM TD_M_STAFF STAFF, TD_M_DEPART DEPT WHERE STAFF.DEPART_ID=DEPT.DEPART_ID AND STAFF.STAFF_ID=:STAFF_ID";
        IDataset ds = queryList(sql, new String[] { staff_id });
        return ds != null && ds.size() >= 1 ? ds.getData(0) : null;
    }
}
