/*
 * Runs the database reads and log writes that a staff login check relies on: IP-binding rules,
 * login date and time windows, password age, retry and default settings, unclosed sessions on
 * other addresses, functional rights, day-end state and agent status. Each method builds its SQL
 * as text and runs it through the inherited queryList or executeUpdate. It then reduces the rows
 * to one IData, a string flag, a boolean or null, and each method has its own default. Most
 * configuration reads find the staff's area code by going from td_m_staff to td_m_depart.rsvalue2,
 * and they also accept rows stored under 'ZZZZ'. The lock methods chain other methods here: a log
 * id from getStaffLogId, an insert into tl_m_rightlog, commits, then getStaffPasswdSBS,
 * getStaffName and getStaffSerialNum to decide on an SMS sent through InfoBean.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import java.sql.Timestamp;

/**
 * Keeps no state of its own; the connections, pd and common it uses all come from AppEntity, and
 * the constructors only pass their arguments up to it.
 */
public class ValidDAO extends AppEntity
{
    public ValidDAO(PageData pd) throws Exception
    {
        super(pd);
    }

    public ValidDAO(PageData pd, String connName) throws Exception
    {
        super(pd, connName);
    }

    public ValidDAO(PageData pd, String[] names, String mode, String connColl) throws Exception
    {
        super(pd, names, mode, connColl);
    }

    /**
     * 获取IP绑定策略
     */
    public IData getStaffLoginIpaddr(String ip_addr) throws Exception
    {

        // The one named bind IP_ADDR is used at every :IP_ADDR occurrence in the statement below,
        // so the address is supplied once.
        IData param = new DataMap();

        param.put("IP_ADDR", ip_addr);

        StringBuffer sql = new StringBuffer();
        // Finds at most one binding rule that covers the address, by splitting the dotted address
        // with INSTR, which gives the position of the n-th '.'.
        sql. append("SELECT log_tag,force_tag,area_code,depart_id FROM tf_m_termipaddr");

        // 按IP的第三段匹配网段，第四段匹配地址区间
        sql. append(" WHERE net_seg =SUBSTR(:IP_ADDR,INSTR(:IP_ADDR,'.',1,2)+1,INSTR(:IP_ADDR,'.',1,3)-INSTR(:IP_ADDR,'.',1,2)-1)");

        sql. append(" AND addr_start <=TO_NUMBER(SUBSTR(:IP_ADDR,INSTR(:IP_ADDR,'.',1,3)+1,20))");
        sql. append(" AND addr_end >= TO_NUMBER(SUBSTR(:IP_ADDR,INSTR(:IP_ADDR,'.',1,3)+1,20))");

        // Only rules whose ip_start and ip_end share the same first two octets, including the
        // trailing dot, are considered. This keeps the net_seg and address range checks within a
        // single two-octet prefix.
        sql. append(" AND SUBSTR(ip_start, 1, INSTR(ip_start,'.',1,2)) = SUBSTR(ip_end, 1, INSTR(ip_end,'.',1,2))");
        sql. append(" AND SUBSTR(ip_start, 1, INSTR(ip_start,'.',1,2)-1) = SUBSTR(:IP_ADDR, 1, INSTR(:IP_ADDR,'.',1,2)-1)");

        // There is no ORDER BY, so when several rules match, which one is returned is left to the
        // database.
        sql. append(" AND ROWNUM < 2");

        IDataset dataset = super.queryList(sql.toString(), param);
        // Returns null when no rule covers the address, so callers must tell "no binding" apart
        // from a row whose log_tag or force_tag values they then inspect.
        return dataset.size() == 0 ? null : (IData) dataset.get(0);

    }

    /**
     * 获取员工登录日期时间限制
     */
    public IData getStaffLoginDate(String staff_id) throws Exception
    {

        // Returns a single row of strings: SYSDT is the current time as yyyymmddhh24miss, and the
        // allowed window comes from the staff's TF_M_STAFFDATETIME rows.
        StringBuffer sql = new StringBuffer();

        sql. append("select TO_CHAR(sysdate, 'yyyymmddhh24miss') SYSDT,");
        // Uses the latest START_DATE and the earliest END_DATE, so when several rows exist the
        // window is their overlap. NVL substitutes fixed outer bounds when no row supplies a
        // value.
        sql. append("TO_CHAR(NVL(max(START_DATE), TO_DATE('19900101', 'yyyymmdd')), 'yyyymmddhh24miss') STARTDT,");
        sql. append("TO_CHAR(NVL(min(END_DATE), TO_DATE('20201231', 'yyyymmdd')), 'yyyymmddhh24miss') ENDDT,");
        // The time-of-day bounds use the same rule but as hh24miss only. With no rows the defaults
        // 000000 and 235959 allow the whole day.
        sql. append("TO_CHAR(NVL(max(START_TIME), TO_DATE('000000', 'hh24miss')), 'hh24miss') STARTTM,");
        sql. append("TO_CHAR(NVL(min(END_TIME), TO_DATE('235959', 'hh24miss')), 'hh24miss') ENDTM");
        sql. append(" from TF_M_STAFFDATETIME");
        sql. append(" where STAFF_ID = ? and SYS_TAG = '0' or SYS_TAG ='1'");

        // An aggregate with no GROUP BY always yields one row, so the null branch below is reached
        // only if queryList itself returns nothing.
        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        return dataset.size() == 0 ? null : (IData) dataset.get(0);

    }

    /**
     * 获取口令使用时间限制、到期提前提醒天数
     */
    public IData getStaffLoginPasswdTerm(String staff_id) throws Exception
    {

        StringBuffer sql = new StringBuffer();

        // Reads the password term, reminder days and length settings from PARA_VALUE9..11 for the
        // staff's own area code only. Unlike the neighbouring lookups, there is no 'ZZZZ'
        // fallback, so a staff member whose area has no row gets null.
        sql. append("select EPARCHY_CODE, PARA_VALUE9 PASSWD_TERM, PARA_VALUE10 PASSWD_NOTIFY, PARA_VALUE11 PASSWD_LENGTH");
        sql. append(" from TD_S_SYSPARA_DEFLIST");
        sql. append(" WHERE PARA_ATTR = '1000'");
        sql. append(" AND PARA_CODE1 = 'STAFF_PASSWD_OLDDAY_COUNT'");
        sql. append(" AND PARA_CODE2 = '0'");
        sql. append(" AND EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?))");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        return dataset.size() == 0 ? null : (IData) dataset.get(0);
    }

    /**
     * 获取口令修改时间限制
     */
    public IData getStaffPasswdModifyTerm(String staff_id) throws Exception
    {

        StringBuffer sql = new StringBuffer();

        // UPDATE_TIME is the number of whole days since the password was last changed. For
        // example, an update 10.7 days ago gives 10. A null update_time is measured from a fixed
        // early date and so produces a very large day count.
        sql. append("SELECT STAFF_PASSWD, TRUNC(SYSDATE - NVL(update_time, to_date('1900-01-01','yyyy-mm-dd hh24:mi:ss'))) UPDATE_TIME");
        sql. append("  FROM TF_M_STAFFPASSWD WHERE STAFF_ID = ?");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        // Returns null when the staff member has no password row at all.
        return dataset.size() == 0 ? null : (IData) dataset.get(0);
    }

    /**
     * 员工登陆帐户限制，同时受理限制
     */
    public IDataset getStaffLoginStaffIdLimit(String staff_id) throws Exception
    {

        StringBuffer sql = new StringBuffer();

        // NVL makes a row with an empty PARA_VALUE1 read as '1'.
        sql. append("SELECT NVL(PARA_VALUE1, '1') PARA_VALUE1 FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                      WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND PARA_ATTR = '1000'");
        sql. append(" AND PARA_CODE1 = 'STAFF_LOGIN_STAFFID_LIMIT'");
        sql. append(" AND PARA_CODE2 = '0'");

        // Returns every matching row, so the caller may see both the staff's area row and the
        // 'ZZZZ' row and must choose between them.
        return super.queryList(sql.toString(), new Object[]
        { staff_id });

    }

    /**
     * 获取员工在其他IP上未退出的登录记录
     */
    public IDataset getStaffInTimeStafflog(String staff_id, String ip_addr) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        // The optimizer hint asks for the IDX_TL_M_STAFFLOG_INTIME index; it does not change the
        // result.
        sql. append("SELECT /*+INDEX(a IDX_TL_M_STAFFLOG_INTIME)*/ STAFF_ID, IN_IP ");
        sql. append(" FROM tl_m_stafflog a ");
        sql. append(" WHERE staff_id =? ");
        sql. append(" AND SUBSTR(IN_IP, 1, DECODE(INSTR(IN_IP,'|'), 0, LENGTH(TRIM(IN_IP)), INSTR(IN_IP,'|')-1)) !=? ");
        // OUT_TIME IS NULL selects sessions that have not been logged out, so the result lists
        // this staff member's open sessions from any other address.
        sql. append(" AND OUT_TIME  IS NULL ");

        return super.queryList(sql.toString(), new Object[]
        { staff_id, ip_addr });

    }

    /**
     * 获取员工日志流水号
     */
    public String getStaffLogId() throws Exception
    {
        // The id is the current day as yyyymmdd followed by the next SEQ_LOG_ID value left-padded
        // to 8 digits. For example, sequence 42 gives the day prefix plus "00000042", 16
        // characters in all.
        String sql = "SELECT to_char(trunc(SYSDATE),'yyyymmdd')||LPAD(SEQ_LOG_ID.nextval,8,'0') LOG_ID FROM DUAL";
        IDataset ds = super.queryList(sql);
        // If the query returns nothing, the raw sequence value from getSequence is used, without
        // the date prefix.
        if (ds == null || ds.isEmpty())
            return super.getSequence("SEQ_LOG_ID");
        return ((IData)ds.get(0)).getString("LOG_ID");
    }
    
    /**
     * 取得密码错误次数
     * 
     * @param staffId
     *            登陆工号
     */
    public String getTimes(String staffId) throws Exception
    {
        // Takes the highest retry count recorded for the staff member's password-count rows. NVL
        // turns "no rows" into 0.
        String sql = new StringBuffer(100).append("select nvl(max(times),0) TIMES from ")
                .append("TL_M_RIGHTLOG where right_code='STAFF_PASSWD_COUNT' and right_attr='S' ").append(
                        "and right_type='6000' and opered_staff_id=?").toString();
        IDataset dataset = queryList(sql, new Object[]
        { staffId });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("TIMES");
        }
        // Returns "0" when the dataset is null or empty, so callers always get a numeric string.
        return "0";

    }
    
    /**
     * 判断相应工号当前密码是否与最近一次密码记录一致，一致返回false，否则返回true
     * 
     * @param staffId
     *            登陆工号
     * @throws Exception
     * @return boolean
     */
    public boolean isStaffInitPasswd(String staffId) throws Exception
    {
        // Joins the staff member's latest password-count log row (the one with the highest times,
        // or times 0 when none exist) to the current password. A row is found only when the stored
        // password equals rsrv_str1 of that log row.
        String sql = new StringBuffer(100).append("SELECT  b.opered_staff_id,b.rsrv_str1,c.staff_passwd,b.times ").append(
                "FROM tl_m_rightlog b,tf_m_staffpasswd c WHERE ").append(
                "b.right_code='STAFF_PASSWD_COUNT' AND ").append("b.right_attr='S'  AND ").append(
                "b.right_type='6000' AND ").append("b.opered_staff_id=?").append(
                " AND b.times=(SELECT nvl(max(a.times),0) TIMES").append("                 FROM tl_m_rightlog a").append(
                "                 WHERE a.right_code='STAFF_PASSWD_COUNT'").append("                 AND a.right_attr='S' ")
                .append("                 AND a.right_type='6000'").append("                 AND a.opered_staff_id=?")
                .append(")").append(" AND c.staff_id=?").append(
                        " AND c.staff_passwd=b.rsrv_str1").toString();
        // The statement has three positional binds, all the same staff id: the outer log row, the
        // max subquery and the password row.
        IDataset dataset = queryList(sql, new Object[]
        { staffId, staffId, staffId });
        // A match means the current password is the one recorded in the latest log row, so the
        // method returns false; no match, including no log rows at all, returns true.
        if (dataset != null && dataset.size() > 0)
        {
            return false;
        }
        return true;
    }

    /**
     * 获取员工初始密码登陆系统是否要修该密码
     * 
     * @param staff_id
     * @throws Exception
     */
    public String getIsStaffPasswdInitMod(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // NVL makes an empty PARA_VALUE1 read as '0'. The method also returns "0" when no row
        // exists, so "0" is the default either way.
        sql. append("SELECT NVL(PARA_VALUE1, '0') PARA_VALUE1 FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND PARA_ATTR = '1000'");
        sql. append(" AND PARA_CODE1 = 'STAFF_INIT_PASSWD_MODFILE'");
        sql. append(" AND PARA_CODE2 = '0'");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("PARA_VALUE1");
        }
        return "0";
    }
    
    
    /*
     * 员工系统锁定
     */
    public void privateStaffSysLock(String staffId, String eparchyCode, String ipAddr, String mac)
            throws Exception
    {
        // Writes a lock record and, when configured, texts the staff member. This variant takes
        // the area code from the caller; the three-argument overload looks it up.
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO tl_m_rightlog(right_code,opered_staff_id,");
        sql
                .append("right_attr,log_id,oper_type,right_type,role_code,area_code,oper_staff_id,oper_depart_id,oper_date,right_class,oper_special,extend_value1,extend_value2,rsvalue1,rsvalue2,use_tag,times,start_date,end_date,rsrv_str1,rsrv_str2,rsrv_str3,rsrv_str4,rsrv_str5,remark) ");
        // There are 25 placeholders: 10 before SYSDATE, 3 before the literal 0 for extend_value2,
        // and 12 after it. They match the 25 values given in order below.
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,SYSDATE,?,?,?,0,?,?,?,?,?,?,?,?,?,?,?,?)");
        // An empty staff id is reported through common.error before any log id is drawn or any row
        // is written.
        if (staffId == null || staffId.trim().length() == 0)
        {
            common.error("员工登录锁定：传入员工编码不能为空！");
        }

        String logId = getStaffLogId();
        // right_type "7000", use_tag "2" and right_code STAFF_UNLOG_FLAG are exactly what
        // getStaffSysLockLogs filters on, so this row is what later marks the staff member as
        // locked. ipAddr goes to rsrv_str1 and mac to rsrv_str3.
        int iResult = executeUpdate(
                sql.toString(),
                new Object[]
                { "STAFF_UNLOG_FLAG", staffId, "S", logId, "0", "7000", null, eparchyCode, staffId, "", "", "", "",
                        "", "", "2", "1", null, null, ipAddr, "", mac, "", "", "[员工登录锁定]" });
        // The insert is committed on the "sdcen1" connection before the SMS work starts, so the
        // lock record persists even if sending the message fails.
        pd.getDBConn("sdcen1").commit();

        // 员工被锁定时,按配置向员工发送短信通知
        String strCallSendMessage = "0";

        IData staffPasswdSBS = getStaffPasswdSBS(staffId);
        if (staffPasswdSBS != null)
        {
            // PARA_VALUE4 of the STAFF_PASSWD_SOX configuration decides whether to notify. Only
            // the exact string "1" enables it; a missing row leaves the default "0".
            strCallSendMessage = staffPasswdSBS.getString("PARA_VALUE4");
        }
        if (strCallSendMessage != null && "1".equals(strCallSendMessage))
        {
            String staffName = this.getStaffName(staffId);
            // The terminal address in the text comes from pd.getRemoteAddr(), not from the ipAddr
            // argument, and the time is the current server time.
            String message = new StringBuffer()
                    .append(
                            "尊敬的用户您好!您的NGBOSS工号:")
                    .append(staffName).append("(").append(staffId).append("),")
                    .append("已于").append(
                            common.decodeTimestamp("yyyy-MM-dd HH:mm:ss", new Timestamp(System.currentTimeMillis())))
                    .append("在终端").append(pd.getRemoteAddr()).append("登录时,尝试密码过多被锁定。").toString();

            String serialNum = getStaffSerialNum(staffId);
            // Only a number whose trimmed length is exactly 11 is texted; other or missing numbers
            // skip the SMS silently.
            if (serialNum != null && serialNum.trim().length() > 0 && serialNum.trim().length() == 11)
            {
                InfoBean bean = new InfoBean();
                bean.sendSms(pd, new String[]
                { eparchyCode }, new String[]
                { serialNum }, new String[]
                { message });
            }
        }
        // The default connection is committed next. The zero-row check below runs only after both
        // commits.
        pd.getDBConn().commit();

        if (iResult == 0)
        {
            common.error("员工登录锁定：记录日志插入0条！");
        }

    }
    
    /**
     * 获取员工登录口令时限制了错误次数的宽限次
     * 
     * @param staffId
     * @return IData
     */
    public IData getStaffPasswdTryCountLimit(String staffId) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // PARA_VALUE1 defaults to '0' and PARA_VALUE9 to '5' when they are empty. If both the area
        // row and the 'ZZZZ' row exist, which one is returned is left to the database, since there
        // is no ORDER BY.
        sql. append("SELECT NVL(PARA_VALUE1, '0') PARA_VALUE1,NVL(PARA_VALUE9, '5') PARA_VALUE9 FROM td_s_syspara_deflist  ");
        sql. append(" WHERE (EPARCHY_CODE =(SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE ='ZZZZ')");
        sql. append(" AND PARA_ATTR ='1000' ");
        sql. append(" AND PARA_CODE1 ='STAFF_PASSWD_TRY_COUNT_LIMIT' ");
        sql. append(" AND PARA_CODE2 ='0' ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId });
        return dataset.size() == 0 ? null : (IData) dataset.get(0);
        
        

    }
    
    /**
     * 获取员工登录锁定记录
     */
    public IData getStaffSysLockLogs(String staffId) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Finds lock rows written by privateStaffSysLock, using the same right_code, right_attr,
        // right_type and use_tag values. A non-null result therefore means a lock record exists.
        sql. append("SELECT OPERED_STAFF_ID, REMARK FROM tl_m_rightlog  ");
        sql. append(" WHERE right_code ='STAFF_UNLOG_FLAG' AND opered_staff_id=? ");
        sql. append(" AND right_attr='S' AND right_type='7000' AND use_tag='2' ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId });
        return dataset.size() == 0 ? null : (IData) dataset.get(0);
        
    }

    /**
     * 获取IP地址限制开关
     */
    public String getIsIPAddrLimit(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Both an empty PARA_VALUE1 and a missing row read as "1".
        sql. append("SELECT NVL(PARA_VALUE1, '1') PARA_VALUE1 FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND PARA_ATTR = '1000'");
        sql. append(" AND PARA_CODE1 = 'IP_ADDR_LIMIT'");
        sql. append(" AND PARA_CODE2 = '0'");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("PARA_VALUE1");
        }
        return "1";
    }

    /**
     * 获取员工所属地州编码
     */
    public String getStaffEparchyCode(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Resolves the area code through the staff member's department. Returns an empty string,
        // not null, when the staff member or department is missing.
        sql. append("SELECT rsvalue2 FROM td_m_depart ");
        sql. append("WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("RSVALUE2");
        }
        return "";
    }
    
    /**
     * 员工系统锁定
     */
    public void privateStaffSysLock(String staffId, String ipAddr, String mac)
            throws Exception
    {
        // Same flow as the four-argument overload, except that the area code comes from
        // getStaffEparchyCode, so it may be an empty string.
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO tl_m_rightlog(right_code,opered_staff_id,");
        sql
                .append("right_attr,log_id,oper_type,right_type,role_code,area_code,oper_staff_id,oper_depart_id,oper_date,right_class,oper_special,extend_value1,extend_value2,rsvalue1,rsvalue2,use_tag,times,start_date,end_date,rsrv_str1,rsrv_str2,rsrv_str3,rsrv_str4,rsrv_str5,remark) ");
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,SYSDATE,?,?,?,0,?,?,?,?,?,?,?,?,?,?,?,?)");
        if (staffId == null || staffId.trim().length() == 0)
        {
            common.error("员工登录锁定：传入员工编码不能为空！");
        }

        String logId = getStaffLogId();
        // The area code is resolved after the log id is drawn and is used both in the area_code
        // column and as the SMS area argument.
        String eparchyCode = this.getStaffEparchyCode(staffId);
        int iResult = executeUpdate(
                sql.toString(),
                new Object[]
                { "STAFF_UNLOG_FLAG", staffId, "S", logId, "0", "7000", null, eparchyCode, staffId, "", "", "", "",
                        "", "", "2", "1", null, null, ipAddr, "", mac, "", "", "[员工登录锁定]" });
        // The insert is committed on "sdcen1" before any notification is attempted.
        pd.getDBConn("sdcen1").commit();

        // 员工被锁定时,按配置向员工发送短信通知
        String strCallSendMessage = "0";

        IData staffPasswdSBS = getStaffPasswdSBS(staffId);
        if (staffPasswdSBS != null)
        {
            strCallSendMessage = staffPasswdSBS.getString("PARA_VALUE4");
        }
        // The SMS is sent only when PARA_VALUE4 is exactly "1".
        if (strCallSendMessage != null && "1".equals(strCallSendMessage))
        {
            String staffName = this.getStaffName(staffId);
            String message = new StringBuffer()
                    .append(
                            "尊敬的用户您好!您的NGBOSS工号:")
                    .append(staffName).append("(").append(staffId).append("),")
                    .append("已于").append(
                            common.decodeTimestamp("yyyy-MM-dd HH:mm:ss", new Timestamp(System.currentTimeMillis())))
                    .append("在终端").append(pd.getRemoteAddr()).append("登录时,尝试密码过多被锁定。").toString();

            String serialNum = getStaffSerialNum(staffId);
            // Only an 11-character trimmed number receives the message.
            if (serialNum != null && serialNum.trim().length() > 0 && serialNum.trim().length() == 11)
            {
                InfoBean bean = new InfoBean();
                bean.sendSms(pd, new String[]
                { eparchyCode }, new String[]
                { serialNum }, new String[]
                { message });
            }
        }
        // The default connection is committed before the inserted-row count is checked.
        pd.getDBConn().commit();

        if (iResult == 0)
        {
            common.error("员工登录锁定：记录日志插入0条！");
        }

    }
    
    /**
     * 获取员工不登陆做限制的天数
     * 
     * @param staffId
     * @return IData
     */
    public IData getStaffUnLoginDaysLimitParam(String staffId) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // PARA_VALUE9 defaults to '30' and PARA_VALUE1 to '0' when they are empty; the row may be
        // the staff's area row or the 'ZZZZ' row.
        sql. append("SELECT NVL(PARA_VALUE1, '0') PARA_VALUE1,NVL(PARA_VALUE9, '30') PARA_VALUE9 FROM td_s_syspara_deflist  ");
        sql. append(" WHERE (EPARCHY_CODE =(SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND PARA_ATTR ='1000' ");
        sql. append(" AND PARA_CODE1 ='STAFF_UNLOGIN_DAYS_LIMIT' ");
        sql. append(" AND PARA_CODE2 ='0' ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId });
        return dataset.size() == 0 ? null : (IData) dataset.get(0);

    }

    /**
     * 判断用户多少天无登陆系统日志数据
     * 
     * @param staff_id
     * @param days
     * @throws Exception
     */
    public IData getStaffUnLoginDaysLog(String staff_id, int days) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Oracle date subtraction gives days as a fraction, so aa is the time since the latest
        // logout. For example, 45.5 days ago with days 30 returns one row with AA 45.5.
        sql. append("select * from ( select sysdate-max(out_time) aa ");
        sql. append("\t              from tl_m_stafflog ");
        sql. append("\t              where staff_id=? ");
        // With no logged-out sessions, max(out_time) is null, so aa is null. The filter below then
        // drops the row and the method returns null.
        sql. append("\t              and out_time is not null)");
        sql. append("\t    where aa>=? ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id, days });

        return dataset.size() == 0 ? null : (IData) dataset.get(0);
    }
    
    /**
     * 获取登录是否发送短信开关
     * 
     * @param staffId
     * @return String
     */
    public String getIsSendSms(String staffId) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Returns null when no row exists, and '0' when the row's PARA_VALUE1 is empty.
        sql.append("SELECT NVL(PARA_VALUE1, '0') PARA_VALUE1 FROM td_s_syspara_deflist  ");
        sql.append(" WHERE (EPARCHY_CODE =(SELECT rsvalue2 FROM td_m_depart ");
        sql.append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql.append(" AND PARA_ATTR ='1000' ");
        sql.append(" AND PARA_CODE1 ='LOGIN_IS_SEND_SMS' ");
        sql.append(" AND PARA_CODE2 ='0' ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId });
        return dataset.size() > 0 ? (String) dataset.get(0, "PARA_VALUE1") : null;

    }
    
    /**
     * 获取员工姓名
     * 
     * @param staffId
     * @return String
     */
    public String getStaffName(String staffId) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql. append("SELECT  STAFF_NAME FROM td_m_staff ");
        sql. append(" WHERE  staff_id =?");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId });
        // Returns null when the staff id is unknown; the lock methods put this value straight into
        // the SMS text.
        return dataset.size() > 0 ? (String) dataset.get(0, "STAFF_NAME") : null;

    }
    
    /**
     * 获取员工密码SOX相关参数配置
     * 
     * @param staff_id
     * @throws Exception
     */
    public IData getStaffPasswdSBS(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Returns PARA_VALUE1, PARA_VALUE2 and PARA_VALUE4 without NVL defaults, so callers see
        // nulls as they are stored. The lock methods use only PARA_VALUE4.
        sql. append("SELECT PARA_VALUE1,PARA_VALUE2,PARA_VALUE4  FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND PARA_ATTR=2000");
        sql. append(" AND PARA_CODE1='STAFF_PASSWD_SOX'");
        sql. append(" AND PARA_CODE2='0'");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        return dataset.size() > 0 ? (IData) dataset.get(0) : null;
    }
    
    /*
     * 获取员工联系方式
     */
    public String getStaffSerialNum(String staffId) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT  SERIAL_NUMBER FROM td_m_staff ");
        sql.append(" WHERE  staff_id =?");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId });
        // Returns null for an unknown staff id; the lock methods then skip the SMS.
        return dataset.size() > 0 ? (String) dataset.get(0, "SERIAL_NUMBER") : null;

    }
    
    /**
     * 获取是否需要短信验证码
     * 
     * @param staffId
     * @param isProvince
     *            true：是省中心调用 false：分公司
     * @throws Exception
     */
    public IData getISSendSmsValidateCode(String staffId, boolean isProvince) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // In province mode the area code comes from TD_M_AREA: the level '10' area that is valid
        // now (validflag '0' and sysdate inside its start/end dates, with a null end meaning
        // open). No staff bind is used. Otherwise the staff member's own area is used, with no
        // 'ZZZZ' fallback.
        if (isProvince)
        {
            sql. append("SELECT NVL(PARA_VALUE1, '1') PARA_VALUE1,NVL(PARA_VALUE9, '5') PARA_VALUE9 FROM td_s_syspara_deflist  ");
            sql. append(" WHERE EPARCHY_CODE =( SELECT AREA_CODE FROM TD_M_AREA  WHERE AREA_LEVEL='10' and (validflag='0' and (sysdate>=start_date) and (end_date is null or sysdate<=end_date)))");
            sql. append(" AND PARA_ATTR ='1000' ");
            sql. append(" AND PARA_CODE1 ='LOGIN_IS_SEND_SMS_VALIDATECODE' ");
            sql. append(" AND PARA_CODE2 ='0' ");

            // This branch's statement has no placeholders, so it is run without parameters;
            // staffId is ignored.
            IDataset dataset = super.queryList(sql.toString());
            return dataset.size() == 0 ? null : (IData) dataset.get(0);
        }
        else
        {
            sql. append("SELECT NVL(PARA_VALUE1, '1') PARA_VALUE1,NVL(PARA_VALUE9, '5') PARA_VALUE9 FROM td_s_syspara_deflist  ");
            sql. append(" WHERE EPARCHY_CODE =(SELECT rsvalue2 FROM td_m_depart ");
            sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?))");
            sql. append(" AND PARA_ATTR ='1000' ");
            sql. append(" AND PARA_CODE1 ='LOGIN_IS_SEND_SMS_VALIDATECODE' ");
            sql. append(" AND PARA_CODE2 ='0' ");

            IDataset dataset = super.queryList(sql.toString(), new Object[]
            { staffId });
            return dataset.size() == 0 ? null : (IData) dataset.get(0);
        }

    }
    
    /*
     * 判断用户是否有执行参数功能权限
     * 
     * @param staffId
     * @param rightCode
     * @return boolean
     * @throws Exception
     */
    public boolean checkStaffFuncright(String staffId, String rightCode) throws Exception
    {
        // "SUPERUSR" is granted every right without a query.
        if ("SUPERUSR".equals(staffId))
        {
            return true;
        }
        StringBuffer sql = new StringBuffer();
        // The first branch covers rights granted directly (right_attr '0', right_tag '1'); rows
        // whose rsvalue1 is '1' are excluded in every branch.
        sql. append(" select a.staff_id,a.right_code,b.right_name,a.right_attr ");
        sql. append(" from tf_m_stafffuncright a,td_m_funcright b ");
        sql. append(" where a.staff_id=? ");
        sql. append(" and a.right_code=? ");
        sql. append(" and a.right_attr='0'");
        sql. append(" and a.right_tag='1' ");
        sql. append(" and (a.rsvalue1 IS NULL OR a.rsvalue1 != '1') ");
        sql. append(" and a.right_code=b.right_code ");
        sql. append(" union ");
        // The second branch covers rights reached through a role: the staff member's right_attr
        // '1' entry names a role code, and tf_m_rolefuncright must give that role the requested
        // right.
        sql. append(" select a.staff_id ,a.right_code,b.role_name,a.right_attr ");
        sql. append(" from tf_m_stafffuncright a,td_m_role b,tf_m_rolefuncright c ");
        sql. append(" where a.staff_id=? ");
        sql. append(" and c.right_code=? ");
        sql. append(" and a.right_code=c.role_code ");
        sql. append(" and c.role_code=b.role_code ");
        sql. append(" and  a.right_attr='1' ");
        sql. append(" and a.right_tag='1'");
        sql. append(" and (a.rsvalue1 IS NULL OR a.rsvalue1 != '1')");
        sql. append(" union ");
        // The third branch covers temporary rights. A use_tag '1' grant is valid while sysdate
        // lies within start_date..end_date; a use_tag '0' grant is valid while used_times is below
        // times.
        sql. append(" select a.staff_id,a.right_code,b.right_name,'T' right_attr ");
        sql. append(" from tf_m_stafftempfuncright a,td_m_funcright b ");
        sql. append(" where a.staff_id=? ");
        sql. append(" and b.right_code=? ");
        sql. append(" and (a.rsvalue1 IS NULL OR a.rsvalue1 != '1')");
        sql. append(" and ((a.use_tag = '1' and sysdate >= a.start_date and sysdate <= a.end_date)");
        sql. append("      or (a.use_tag = '0' and a.used_times < a.times))");
        // The six binds alternate staff id and right code, one pair per branch, in the branch
        // order above.
        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId, rightCode, staffId, rightCode, staffId, rightCode });
        return dataset.size() > 0;
    }
    
    /**
     * 获取集中认证范围
     * 
     * @param staff_id
     * @throws Exception
     */
    public String getAuthCertRange(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Both an empty value and a missing row give "30"; the setting sits under para_attr 9300
        // with the code in para_code2.
        sql. append("SELECT NVL(PARA_VALUE1, '30') PARA_VALUE1 FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND para_attr=9300 ");
        sql. append(" AND para_code1='BOSS_PARA_CFG' AND para_code2='LOGIN_AUTH_CERT_RANGE' ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("PARA_VALUE1");
        }
        return "30";
    }

    /**
     * 获取登录是否生成认证证书
     * 
     * @param staff_id
     * @throws Exception
     */
    public String getIsCreateAuthCert(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql. append("SELECT NVL(PARA_VALUE1, '0') PARA_VALUE1 FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND para_attr=9300 ");
        sql. append(" AND para_code1='BOSS_CSS_PARA_CFG' AND para_code2='LOGIN_AUTH_CERT_FLAG' ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("PARA_VALUE1");
        }
        // Unlike most flags here, a missing row gives null rather than a default, while an empty
        // value in an existing row gives '0'.
        return null;
    }

    /*
     * 判断员工日结状态
     */
    public boolean queryStaffDayEndState(String staffId, String deptId) throws Exception
    {
        StringBuffer sql = new StringBuffer();

        // The first branch is true when a level '0' collection log exists for this staff member
        // for today's YYYYMMDD.
        sql. append(" select 1 from tl_sta_clctlog a ");
        sql. append(" where a.clct_day = to_char(sysdate, 'YYYYMMDD') ");
        sql. append(" and a.staff_id = ? ");
        sql. append(" and a.clct_level = '0' ");
        sql. append(" union ");
        // The second branch is true when the department's last collection day is earlier than
        // today minus the staff member's lock deadline in days (null deadline counts as 0). For
        // example, with deadline 2 and a last collection three days ago, 3 > 2 and a row is
        // returned.
        sql. append(" select 1 from tl_sta_status a ");
        sql. append(" where a.depart_id = ? ");
        sql. append(" and exists ");
        sql. append(" (select 1 from td_sta_lock b ");
        sql. append(" where b.staff_id = ? ");
        sql. append(" and to_date(a.last_clct_day, 'YYYYMMDD') < trunc(sysdate) - nvl(b.deadline, 0)) ");
        // The binds are staffId, deptId, staffId, matching the first branch, the department filter
        // and the td_sta_lock subquery.
        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staffId, deptId, staffId });
        return dataset.size() > 0;
    }

    /**
     * 判断员工登录是否调安全接口
     * 
     * @param staff_id
     * @throws Exception
     */
    public boolean getIsStaffCallSecIntf(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql. append("SELECT NVL(PARA_VALUE1, '0') PARA_VALUE1 FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND PARA_ATTR = '1000'");
        sql. append(" AND PARA_CODE1 = 'STAFF_CALL_SEC_INTF'");
        sql. append(" AND PARA_CODE2 = '0'");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });
        if (dataset != null && dataset.size() > 0)
        {
            IData data = (IData) dataset.get(0);
            String flag = (String) data.get("PARA_VALUE1");
            // Only the exact string "1" turns the call on; an empty value (NVL gives '0'), any
            // other value or a missing row gives false.
            if ("1".equals(flag))
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * 判断员工是否在不调安全接口的工号名单中
     * 
     * @param staff_id
     * @throws Exception
     */
    public boolean getNotCallSecIntfStaffs(String staff_id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // Here the staff id is looked up as PARA_CODE1 under PARA_ATTR '1500'. Any matching row,
        // for the staff member's area or 'ZZZZ', puts the staff member on the list.
        sql. append("SELECT PARA_CODE1  FROM td_s_syspara_deflist ");
        sql. append(" WHERE (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart ");
        sql. append("                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ')");
        sql. append(" AND PARA_ATTR = '1500'");
        sql. append(" AND PARA_CODE2 = '0'");
        sql. append(" AND PARA_CODE1 = ?");

        // The same staff id fills both placeholders: the department lookup and the PARA_CODE1
        // match.
        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id, staff_id });
        return dataset.size() > 0;
    }

    /*
     * 非法登录IP地址登陆系统日志。
     */
    public void createStaffFailLoginLog(String staffId, String ipAddr, String mac) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO tl_m_rightlog(right_code,opered_staff_id,");
        sql
                .append("right_attr,log_id,oper_type,right_type,role_code,area_code,oper_staff_id,oper_depart_id,oper_date,right_class,oper_special,extend_value1,extend_value2,rsvalue1,rsvalue2,use_tag,times,start_date,end_date,rsrv_str1,rsrv_str2,rsrv_str3,rsrv_str4,rsrv_str5,remark) ");
        // This statement places the literal 0 in extend_value1, one column earlier than in the
        // lock insert, so only 12 placeholders follow it. The values below shift by one column
        // accordingly.
        sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,SYSDATE,?,?,0,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        if (staffId == null || staffId.trim().length() == 0)
        {
            common.error("员工违反IP绑定登录锁定：传入员工编码不能为空！");
        }

        String logId = getStaffLogId();
        String eparchyCode = getStaffEparchyCode(staffId);
        // The row is tagged right_type "9900" with right_code SYS_LOGIN_FAIL_LOG. ipAddr goes to
        // rsrv_str1 and mac to rsrv_str2 (not rsrv_str3 as in the lock record), and the reason
        // text goes to rsrv_str4.
        int iResult = executeUpdate(
                sql.toString(),
                new Object[]
                { "SYS_LOGIN_FAIL_LOG", staffId, "S", logId, "0", "9900", null, eparchyCode, staffId, "", "", "", "",
                        "", "", "", "1", null, null, ipAddr, mac, "", "非法登陆IP！", "", "登录失败记录日志成功！" });

        // No commit is issued in this method, unlike the lock methods; the write depends on the
        // surrounding transaction handling.
        if (iResult == 0)
        {
            common.error("员工违反IP绑定登录锁定：记录日志插入0条！");
        }
    }

    /**
     * 获取员工初始默认密码
     * 
     * @param staffId
     * @return String
     * @throws Exception
     */
    public String getStaffDefaultPasswd(String staffId) throws Exception
    {
        // The default password is stored in para_name rather than in a PARA_VALUE column. If both
        // the area row and the 'ZZZZ' row exist, which one is returned is left to the database.
        String sql = "select para_name from td_s_syspara_deflist where (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart "
                + "                      WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ') and  para_attr='1000' "
                + "and para_code1='STAFF_DEFAULT_PASSWD' and para_code2='0'";
        IDataset dataset = super.queryList(sql, new Object[]
        { staffId });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("PARA_NAME");
        }
        return null;
    }

    /**
     * 根据serial_number获取eparchycode
     * 
     * @param serial_number
     * @throws Exception
     */
    public String getEparchyBySN(String serial_number) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        sql. append("select EPARCHY_CODE");
        sql. append(" from TD_M_MOFFICE ");
        // Finds the area whose serial-number range contains the given number. The named parameter
        // appears twice and the array supplies one value per occurrence.
        sql. append(" where SERIALNUMBER_S <= :SERIAL_NUMBER");
        sql. append(" and SERIALNUMBER_E >= :SERIAL_NUMBER");

        IDataset dataset = super.queryList(sql.toString(), new String[]
        { serial_number, serial_number });
        
        // Returns an empty string when no range matches.
        return dataset.size() > 0 ? (String) dataset.get(0,"EPARCHY_CODE") : "";

    }

    public IData getUserInfo(String serial_number) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        // Only users with REMOVE_TAG 0 are matched; returns USER_ID and USER_PASSWD of the first
        // matching row, or null.
        sql. append("select USER_ID, USER_PASSWD from tf_f_user where REMOVE_TAG = 0 and SERIAL_NUMBER = :SERIAL_NUMBER");

        IDataset dataset =  super.queryList(sql.toString(), new String[]
        { serial_number });

        return dataset.size() > 0 ? dataset.getData(0) : null;

    }

    
    /**
     * 根据serial_number获取staff_id
     * 
     * @param serial_number
     * @throws Exception
     */
    public IData getStaffIdBySN(String serial_number) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        // Only staff ids starting with AGT are matched.
        sql. append("select STAFF_ID, DEPART_ID, EPARCHY_CODE from TD_M_STAFF where SERIAL_NUMBER = :SERIAL_NUMBER and STAFF_ID like 'AGT' || '%' ");

        IDataset dataset = super.queryList(sql.toString(), new String[]
        { serial_number });
        
        // More than one AGT staff row for the same number is reported through common.error before
        // the first row is returned.
        if(dataset.size() > 1){
        	common.error("代理商员工配置重复");
        }

        return dataset.size() > 0 ? dataset.getData(0) : null;

    }
    
    public IData getAgentMainSN(String depart_id) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        // The department id is matched against CHNL_ID in tf_chl_archive; returns the
        // LINKMAN_PHONE row or null.
        sql. append("select LINKMAN_PHONE from tf_chl_archive where CHNL_ID = :DEPART_ID");

        IDataset dataset = super.queryList(sql.toString(), new String[]
        { depart_id });
        
        return dataset.size() > 0 ? dataset.getData(0) : null;

    }
    
    public boolean isTjinAgent(String staff_id) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        // The property value is put into the SQL as literal text inside IN (...), so it must
        // already be a comma-separated list of quoted codes, like the default.
        String depart_kind_code = common.getProperty("agent/kind_code", "'101', '203'");
        sql. append("select d.depart_id ");
        sql. append(" from td_m_staff s, td_m_depart d ");
        sql. append("  where s.depart_id = d.depart_id ");
        sql. append(new StringBuffer().append("  and d.depart_kind_code in (").append(depart_kind_code).append(") ").toString());
        sql. append("  and s.staff_id = :STAFF_ID ");
        // ROWNUM < 2 stops after one hit, since only existence matters.
        sql. append("  and rownum < 2 ");

        IDataset dataset = super.queryList(sql.toString(), new String[]
        { staff_id });

        return dataset.size() > 0;
    }
    
    /**
     * 获取员工IP绑定策略
     */
    public IDataset getStaffStaffTermIpAddrs(String staff_id) throws Exception
    {

        StringBuffer sql = new StringBuffer();

        sql. append("SELECT IP_START,IP_END,SYS_TAG");
        // RSRV_TAG1 is selected only when the project/province property is not "YUNN", so callers
        // reading that column must allow for it to be absent.
        if (!"YUNN".equals(common.getProperty("project/province", "")))
        {
            sql. append(",RSRV_TAG1");
        }
        sql. append(" FROM tf_m_stafftermipaddr where staff_id=? ");

        IDataset dataset = super.queryList(sql.toString(), new Object[]
        { staff_id });

        return dataset;
    }

    public String getStaffPasswd(String staff_id) throws Exception
    {

        
        // Returns the stored password, or an empty string when the staff member has no row.
        String sql = "select staff_passwd from tf_m_staffpasswd where staff_id = :STAFF_ID";

        IDataset ds = queryList(sql.toString(), new Object[]
        { staff_id });

        if (ds != null && ds.size() > 0)
        {
            return ds.getData(0).getString("STAFF_PASSWD");
        }

        return "";
    }

    public boolean isAgentByStaffId(String staff_id) throws Exception
    {

        // "SUPERUSR" is never treated as an agent.
        if ("SUPERUSR".equals(staff_id))
        {
            return false;
        }
        StringBuffer sql = new StringBuffer();
        // Each branch counts one kind of grant of the right SYSAGENTROLEMGR with rsvalue1 '0' or
        // '2': a direct grant (right_attr '0') or a role grant (right_attr '1'). FLAG is the
        // larger count. UNION may merge equal counts, but that does not change the max.
        sql. append(" select max(num) as FLAG from (");
        sql. append(" select count(1) num from tf_m_stafffuncright");
        sql. append(" where right_code='SYSAGENTROLEMGR'");
        sql. append(" and right_attr='0'");
        sql. append(" and right_tag='1'");
        sql. append(" and rsvalue1 in('0','2')");
        sql. append(" and staff_id=:STAFF_ID");
        sql. append(" union ");
        sql. append(" select count(1) num from tf_m_stafffuncright");
        sql. append(" where right_code in(select role_code from tf_m_rolefuncright");
        sql. append(" where right_code='SYSAGENTROLEMGR'");
        sql. append(" and rsvalue1 in('0','2'))");
        sql. append(" and staff_id=:STAFF_ID");
        sql. append(" and right_attr='1'");
        sql. append(" and right_tag='1')");
        
        // Both :STAFF_ID occurrences are supplied in order, one per branch.
        IDataset ds = queryList(sql.toString(), new Object[]
        { staff_id, staff_id });

        if (ds != null && ds.size() > 0)
        {
            // A FLAG of 1 or more from either branch makes the staff member an agent; a missing
            // FLAG defaults to "0".
            if (Integer.parseInt(ds.getData(0).getString("FLAG", "0")) >= 1)
            {
                return true;
            }
        }
        return false;
    }

    public String getIsStaffPasswdExplock(String staffId) throws Exception
    {
        // An empty value reads as '1', but a missing row returns null, so callers must handle
        // three outcomes.
        String sql = "select NVL(PARA_VALUE1, '1') para_value1 from td_s_syspara_deflist where (EPARCHY_CODE= (SELECT rsvalue2 FROM td_m_depart "
                + "                       WHERE depart_id=(SELECT depart_id FROM  td_m_staff WHERE staff_id =?)) OR EPARCHY_CODE='ZZZZ') and  para_attr='1000' "
                + "and para_code1='IS_STAFF_PASSWD_EXPLOCK' and para_code2='0'";
        IDataset dataset = super.queryList(sql, new Object[]
        { staffId });
        if (dataset != null && dataset.size() > 0)
        {
            return dataset.getData(0).getString("PARA_VALUE1");
        }
        return null;
    }
}
