/*
 * Runs the checks a staff login goes through, along with the side tasks around it. The checks
 * cover failed-password counting with automatic locking, login date and time windows, password age
 * and initial-password rules, lock and inactivity records, mobile number format and IP
 * restrictions. The side tasks are issuing an authentication certificate and writing SMS notices
 * and verification codes. Each method builds its own ValidDAO from the PageData, mostly with the
 * "sdcen1" argument, and reports a refusal by passing a message to common.error; validStaffPasswd
 * instead returns a code and message pair for softer notices. Failed-attempt counters live in
 * pd.getContext() attributes and SMS verification data lives in the session: generateRandomCode
 * must run before smsVerifyLogin, which reads what it stores, and cleanupVerify removes those
 * values again.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;
import com.ralsarex.component.util.Utility;

import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;

/**
 * Declares no fields of its own; whatever must survive between calls is kept in context or session
 * attributes or in database rows.
 */
public class ValidBean extends AppBean
{
	/**
     * 重复尝试登陆，如尝试满规定次数，系统将自动锁定该工号并禁止登陆
     * 
     * @param pd
     * @param staff_id
     * @param isValidStaff
     * @throws Exception
     */
    public void validStaffPasswdTry(PageData pd, String staff_id, boolean isValidStaff) throws Exception
    {
        /************************************************************************************************************
         * 5.重复尝试登陆，如尝试满规定次数，系统将自动锁定该工号并禁止登陆
         ***********************************************************************************************************/
        String ip_addr = pd.getRequest().getRemoteAddr();
        // The counter is kept as a decimal string; a missing attribute means no earlier failure,
        // so counting starts at 1.
        String pwdRealTryCount = (String) pd.getContext().getAttribute("pwdRealTryCount");
        // Holds the staff id of the last failed attempt, so a change of account can be detected
        // below.
        String tryStaffId = (String) pd.getContext().getAttribute("tryStaffId");
        if (pwdRealTryCount == null)
        {
            pwdRealTryCount = "1";
        }

        // The match ignores case; a different staff id than the last failure restarts the count at
        // 1, so failures on one account never count toward another.
        if (tryStaffId != null && !tryStaffId.equalsIgnoreCase(staff_id))
        {
            // 更换了工号重新尝试
            pwdRealTryCount = "1";
        }

        // Only this method writes the attribute, always from String.valueOf of an int, so the
        // parse sees plain digits.
        int realTrycount = Integer.parseInt(pwdRealTryCount);

        // The counter is at least 1 here, so the lock check runs on every call and before the
        // password outcome is looked at. Example with a limit of 5: four failures store "2", "3",
        // "4" and "5", and the fifth call passes 5 to privateStaffSysLock, which locks because 5
        // >= 5, even if that attempt's password is right.
        if (realTrycount > 0)
        {
            String message = this.privateStaffSysLock(pd, realTrycount, staff_id, ip_addr);

            if (message != null)
            {
                // Both attributes are cleared once a lock message comes back; the lock itself was
                // already written by dao.privateStaffSysLock, so the next attempt counts from 1
                // again.
                pd.getContext().removeAttribute("pwdRealTryCount");
                pd.getContext().removeAttribute("tryStaffId");
                common.error(message);
            }
        }

        if (!isValidStaff)
        {
            // The stored value is the count the next call will check. Example: the first failure
            // turns 1 into "2".
            realTrycount = realTrycount + 1;
            pd.getContext().setAttribute("pwdRealTryCount", String.valueOf(realTrycount));
            // Saving the staff id lets the next call tell whether the same account is being
            // retried.
            pd.getContext().setAttribute("tryStaffId", staff_id);
            common.error(new StringBuffer().append("员工：").append(staff_id).append("不合法，或者口令不正确").toString());
        }
        else
        {
            // 清除重复尝试变量信息
            pd.getContext().removeAttribute("pwdRealTryCount");
            // A valid login drops both attributes, so earlier failures no longer count toward a
            // lock.
            pd.getContext().removeAttribute("tryStaffId");
        }
    }

    /**
     * 2.查看登陆工号登陆时间,有时间长管理
     * 
     * @param staff_id
     * @throws Exception
     */
    public void validStaffLoginDate(PageData pd, String staff_id) throws Exception
    {
        // A null result from getStaffLoginDate means no window is set, and no check is made.
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        IData data = dao.getStaffLoginDate(staff_id);

        if (data != null)
        {
            // SYSDT is read as date digits followed by time digits: the first 8 characters in
            // yyyyMMdd form and the rest in HHmmss form, the same layout STARTDT, ENDDT, STARTTM
            // and ENDTM are cut into below.
            String temsysdate = (String) data.get("SYSDT");
            String temstartdate = (String) data.get("STARTDT");
            String temenddate = (String) data.get("ENDDT");
            String temstarttime = (String) data.get("STARTTM");
            String temendtime = (String) data.get("ENDTM");

            // The comparisons are plain string comparisons, which order fixed-width digit strings
            // correctly. The date must lie within the start and end dates, and separately the time
            // of day must lie within the start and end times. Example: times "080000" to "180000"
            // reject a login at "190000" even on a date inside the range.
            boolean result = temsysdate.substring(0, 8).compareTo(temstartdate.substring(0, 8)) >= 0 && temsysdate.substring(0, 8).compareTo(temenddate.substring(0, 8)) <= 0 && temsysdate.substring(8).compareTo(temstarttime) >= 0 && temsysdate.substring(8).compareTo(temendtime) <= 0;

            if (!result)
            {
                // The message slices the dates as yyyyMMdd and the times as HHmmss, so it needs at
                // least 8 and 6 characters respectively.
                String errinfo = new StringBuffer().append("您的工号已被限制在以下时间内登陆：").append(temstartdate.substring(0, 4)).append("年").append(temstartdate.substring(4, 6)).append("月").append(temstartdate.substring(6, 8)).append("日").append(temstarttime.substring(0, 2)).append("时").append(temstarttime.substring(2, 4)).append("分").append(temstarttime.substring(4, 6)).append("秒至").append(temenddate.substring(0, 4)).append("年").append(temenddate.substring(4, 6)).append("月").append(temenddate.substring(6, 8)).append("日").append(temendtime.substring(0, 2)).append("时").append(temendtime.substring(2, 4)).append("分").append(temendtime.substring(4, 6)).append("秒。请与系统管理员联系！").toString();
                common.error(errinfo);
            }
        }
    }

    /**
     * 1.查看登陆密码有效期 2.查看系统管理人员属性，是否必须根据某个打印按钮或者功能打印出来的密码才能登陆
     * 3.判断密码是否初始状态，和是否初始状态需要修改密码两个条件
     * 
     * @param staff_id
     * @throws Exception
     */
    public String[] validStaffPasswd(PageData pd, String staff_id) throws Exception
    {

        /************************************************************************************************************
         * 10.查看登陆密码有效期
         ***********************************************************************************************************/
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        // 获取密码有效周期，密码提示天数
        IData pwdterm = dao.getStaffLoginPasswdTerm(staff_id);
        // Defaults apply when no term row exists or a field is blank: a password lasts 90 days,
        // with a warning in the last 3.
        int iStaffPasswdDayCount = 90;
        int iStaffHintDayCount = 3;
        // The string forms are kept separately because the expiry messages quote the configured
        // term text.
        String strStaffPasswdDayCount = "90";
        String strStaffHintDayCount = "3";

        if (pwdterm != null)
        {
            strStaffPasswdDayCount = pwdterm.getString("PASSWD_TERM");

            strStaffHintDayCount = pwdterm.getString("PASSWD_NOTIFY");

            // Blank values leave the default; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            if (strStaffPasswdDayCount != null && strStaffPasswdDayCount.trim().length() > 0)
            {
                iStaffPasswdDayCount = Integer.parseInt(strStaffPasswdDayCount);
            }

            if (strStaffHintDayCount != null && strStaffHintDayCount.trim().length() > 0)
            {
                iStaffHintDayCount = Integer.parseInt(strStaffHintDayCount);
            }
        }

        // 当前密码的修改时间天数
        IData staffpwd = dao.getStaffPasswdModifyTerm(staff_id);
        // Without a modification record the age checks in the else branch are skipped, and only
        // the initial-password check further down can still return a notice.
        if (staffpwd == null)
        {
            common.error("获取不到登陆员工的密码！");
        }
        else
        {
            // 判断所有使用随机密码登录的大前提：确定用户密码与初始密码不一样
            String dafaultPasswd = dao.getStaffDefaultPasswd(staff_id);

            /************************************************************************************************************
             * 3.查看系统管理人员属性，是否必须根据某个打印按钮或者功能打印出来的密码才能登陆
             ***********************************************************************************************************/
            IData staffPasswdSBS = dao.getStaffPasswdSBS(staff_id);
            // PARA_VALUE2 of "1" turns on random-password mode; a missing row or value counts as
            // "0".
            String logRamPasswdFlag = "0";
            if (staffPasswdSBS != null)
            {
                logRamPasswdFlag = staffPasswdSBS.getString("PARA_VALUE2", "0");
            }
            String loginStaffPasswd = "";
            // With no PASSWORD parameter the stored password is fetched instead, so the comparison
            // with the default password below uses the stored value.
            if ("".equals(pd.getParameter("PASSWORD", "")))
            {
                // 不需要输入工号密码
                loginStaffPasswd = getStaffPasswd(pd, staff_id);
            }
            else
            {
                // The submitted password is decoded first and then encrypted, so it can be
                // compared with the encrypted default password from getStaffDefaultPasswd.
                String staffPasswd = Utility.decodePasswd(pd.getParameter("PASSWORD"));
                // 要查询的随机密码(与登录 SecurityBean.queryStaff 同一密钥, 才能与 TF_M_STAFFPASSWD 中的口令比较)
                loginStaffPasswd = Encryption.encrypt(staffPasswd, "ENCRYPT_KEY_PLACEHOLDER");
            }

            // 如果随机密码功能业务标识是开的且使用初始密码,系统必须弹出提示,并取消登陆
            if (dafaultPasswd != null && dafaultPasswd.equals(loginStaffPasswd) && logRamPasswdFlag != null && "1".equals(logRamPasswdFlag))
            {
                // This fires only when random-password mode is on and the password equals the
                // initial default; a null default never matches.
                common.error("用户初次登陆系统，请使用“随机密码”功能获取员工密码！");
            }

            // The "1" is overwritten at once; a null from the DAO counts as not "0", which means
            // the expired-password path ends in an error instead of PWD40.
            String isStaffPasswdExplock = "1";
            isStaffPasswdExplock = dao.getIsStaffPasswdExplock(staff_id);

            // 获取密码修改时间和当前系统时间差值（切记：以天计算）
            String strRealPasswdDay = staffpwd.getString("UPDATE_TIME");

            int iRealStaffPasswdDayCount = 0;

            // UPDATE_TIME holds the number of days since the password was last set; a null or
            // non-numeric value makes parseInt throw.
            iRealStaffPasswdDayCount = Integer.parseInt(strRealPasswdDay);

            // The check uses strictly greater than, so the password is still valid on its last
            // day. Example with a term of 90: 90 days old is not expired, 91 days old is.
            if (iRealStaffPasswdDayCount > iStaffPasswdDayCount)
            {
                // 密码已经过期
                if (logRamPasswdFlag != null && "1".equals(logRamPasswdFlag))
                {
                    common.error(new StringBuffer().append("用户设置密码超过[").append(strStaffPasswdDayCount).append("]天未更新，已经过期，使用“随机密码”功能获取新密码！").toString());
                }
                else
                {
                    // Outside random-password mode, a lock flag of "0" turns expiry into a PWD40
                    // notice the caller can act on, such as requiring a password change, instead
                    // of a refusal.
                    if (isStaffPasswdExplock != null && "0".equals(isStaffPasswdExplock.trim()))
                    {
                        return new String[]
                        { "PWD40", new StringBuffer().append("用户设置密码超过[").append(strStaffPasswdDayCount).append("]天未更新，已经过期，请先修改密码，再进系统！").toString() };
                    }
                    // Reached when expiry locks the account: the flag is anything other than "0",
                    // including null.
                    common.error(new StringBuffer().append("用户设置密码超过[").append(strStaffPasswdDayCount).append("]天未更新，已经过期，不能登录，请与管理员联系！").toString());
                }
            }
            else if (iStaffPasswdDayCount - iRealStaffPasswdDayCount <= iStaffHintDayCount)
            {
                // 如果是未过期情况给出警告性提示
                int iRange = iStaffPasswdDayCount - iRealStaffPasswdDayCount;
                // A difference of 0 means the password has reached its last valid day, hence the
                // "expires tomorrow" text. Example: term 90, hint 3, age 90 gives 0 and PWD10; age
                // 88 gives 2 and PWD20; age 86 gives 4, which is above 3, so no warning is shown.
                if (iRange == 0)
                {
                    return new String[]
                    { "PWD10", "您的密码明天过期，请尽快设置新密码，以免影响正常的登录系统！" };
                }
                // Returning a warning here skips the initial-password check below.
                return new String[]
                { "PWD20", new StringBuffer().append("您的密码还有[").append(iRange).append("]天即将过期，请尽快设置新密码，以免影响正常的登录系统！").toString() };
            }
        }

        // Defaults to "0", off, when the setting is missing or blank.
        String str_StaffPasswd_Init_Modify = "0"; // 初次登录修改密码
        String isStaffPasswdInitMod = dao.getIsStaffPasswdInitMod(staff_id);
        /************************************************************************************************************
         * 7.查看系统管理人员属性，是否必须初次登录系统时修改密码
         ***********************************************************************************************************/
        if (isStaffPasswdInitMod != null && isStaffPasswdInitMod.trim().length() > 0)
        {
            str_StaffPasswd_Init_Modify = isStaffPasswdInitMod;
        }

        // Only a trimmed "1" makes the initial-password check run.
        if (str_StaffPasswd_Init_Modify != null && str_StaffPasswd_Init_Modify.trim().equals("1"))
        {

            // Any age warning or expiry notice has already returned before this point, so PWD30 is
            // produced only when the password age gave no notice.
            boolean isINitPasswd = dao.isStaffInitPasswd(staff_id);

            if (isINitPasswd)
            {
                // 如果是初始密码，应该联系系统修改密码,其余的不在判断

                return new String[]
                { "PWD30", "您的密码为初始化密码，请修改您的密码后，再办理相关业务。" };
            }
        }

        // Null means nothing needs to be shown; each non-null result is a two-element array of
        // notice code and message text.
        return null;
    }

    /**
     * 判断密码登陆限制
     * 
     * @param staff_id
     * @throws Exception
     */
    public void validStaffPasswdLimit(PageData pd, String staff_id) throws Exception
    {

        /************************************************************************************************************
         * 8.判断该工号密码登陆限制是否允许,如果在排他之中禁止输入
         ***********************************************************************************************************/

        ValidDAO dao = new ValidDAO(pd, "sdcen1");

        // Any lock record at all refuses the login; this method does not look at the record's
        // contents.
        IData staffSysLockLogs = dao.getStaffSysLockLogs(staff_id);
        if (staffSysLockLogs != null)
        {
            common.error("该工号已被系统锁定，不能登录，请与管理员联系！");
        }
    }

    /**
     * 6.查看员工资料中手机号码是否符合要求，目前要求是11位手机号码，第一位必须是1
     * 
     * @param staff_id
     * @throws Exception
     */
    public void validStaffSerialNum(PageData pd, String staff_id) throws Exception
    {
        ValidDAO dao = new ValidDAO(pd, "sdcen1");

        String logSerialNumberFlag = "0";

        // This reads the same parameter row as validStaffPasswd, but here PARA_VALUE1 is the
        // switch; with no row the number is not checked.
        IData staffPasswdSBS = dao.getStaffPasswdSBS(staff_id);
        if (staffPasswdSBS != null)
        {
            logSerialNumberFlag = staffPasswdSBS.getString("PARA_VALUE1");
            if (logSerialNumberFlag != null && "1".equals(logSerialNumberFlag))
            {
                // 必须先验证员工资料中手机号码是否符合要求
                String serialNum = dao.getStaffSerialNum(staff_id);
                // Null and whitespace-only numbers are both treated as unregistered.
                if (serialNum == null || ((serialNum != null && "".equals(serialNum.trim()))))
                {
                    common.error("该工号的资料信息中未登记手机号码，系统拒绝登录！");
                }
                else if (serialNum.length() != 11 || !"1".equals(serialNum.substring(0, 1)))
                {
                    // The length is taken on the untrimmed value and only the first digit is
                    // checked. Example: an 11-character value starting with "1" passes, while a
                    // 10-character one or one starting with "2" is refused.
                    common.error("该工号资料信息中登记的手机号码不合法，系统拒绝登录！");
                }
            }
        }
    }

    /**
     * 工号自动锁定处理
     * 
     * @param pd
     * @param realTrycount
     * @param staff_id
     * @param ip
     * @return
     * @throws Exception
     */
    public String privateStaffSysLock(PageData pd, int realTrycount, String staff_id, String ip) throws Exception
    {
        // With no parameter row, or the switch not "1", the method returns null and nothing is
        // locked, whatever the count.
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        String isLimit = "0";
        int tryCount = 5;

        IData staffPasswdTryCountLimit = dao.getStaffPasswdTryCountLimit(staff_id);
        if (staffPasswdTryCountLimit != null)
        {
            isLimit = staffPasswdTryCountLimit.getString("PARA_VALUE1");

            if (isLimit != null && isLimit.trim().equals("1"))
            {
                // The limit comes from PARA_VALUE9, which must then be numeric or parseInt throws;
                // the default of 5 is never used once the switch is on.
                tryCount = Integer.parseInt(staffPasswdTryCountLimit.getString("PARA_VALUE9"));

                // The count passed in already includes earlier failures, so with a limit of 5 the
                // lock happens on the call that carries 5.
                if (realTrycount >= tryCount)
                {
                    String eparchyCode = dao.getStaffEparchyCode(staff_id);
                    // The page data is routed to the staff's eparchy before the lock record is
                    // written.
                    pd.setRouteEparchy(eparchyCode);
                    dao.privateStaffSysLock(staff_id, eparchyCode, ip, null);
                    // A non-null message tells validStaffPasswdTry to clear its counters and
                    // report the lock.
                    return new StringBuffer().append("系统登录：您的密码尝试[").append(realTrycount).append("]次失败，该工号已被系统自动锁定，不能再次登录，请与管理员联系！").toString();
                }
            }
        }
        return null;
    }

    /**
     * 工号指定天数没有登录
     * 
     * @param pd
     * @param staff_id
     * @throws Exception
     */
    public void validStaffNotLoginDays(PageData pd, String staff_id) throws Exception
    {
        // Defaults are used only when the parameter row is missing; once the switch is "1",
        // PARA_VALUE9 must parse as a number.
        String isLimit = "0";// 是否限制工号指定时间段没有登录，被系统自动锁定
        int days = 30;// 限制登录天数
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        IData staffUnLoginDaysLimitParam = dao.getStaffUnLoginDaysLimitParam(staff_id);
        if (staffUnLoginDaysLimitParam != null)
        {
            isLimit = staffUnLoginDaysLimitParam.getString("PARA_VALUE1");
            if (isLimit != null && isLimit.trim().equals("1"))
            {
                days = Integer.parseInt(staffUnLoginDaysLimitParam.getString("PARA_VALUE9"));
                // This second DAO is built without the "sdcen1" argument, unlike the one that read
                // the parameter.
                ValidDAO dao1 = new ValidDAO(pd);
                IData staffLoginLogs = dao1.getStaffUnLoginDaysLog(staff_id, days);
                // Any non-null log result is taken to mean the staff has been inactive for the
                // configured number of days.
                if (staffLoginLogs != null)
                {
                    common.error(new StringBuffer().append("该工号已有").append(days).append("天未登录系统，已被锁定，请与管理员联系！").toString());
                }
            }
        }
    }

    /**
     * 生成随机数认证码，并插入到认证码表中
     * 
     * @param pd
     * @throws Exception
     */
    public String createAuthCert(PageData pd, String staffId) throws Exception
    {
        // 认证码 = 前16位随机id编码 + 后4位随机数
        String authCert = "";
        // The database returns a whole number from 1 to 9999 left-padded to four digits. Example:
        // 7 becomes "0007".
        String strReturnRamValue = "";
        String sql = "SELECT lpad(TRUNC(dbms_random.value(1,10000)),4,'0') RAM_VALUE FROM dual ";
        // 先生成随机数
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        IDataset dataset = dao.queryList(sql);

        if (dataset.size() > 0 && dataset != null)
        {
            IData data = (IData) dataset.get(0);
            strReturnRamValue = (String) data.get("RAM_VALUE");
        }
        else
        {
            common.error("获取随机数发生异常！");
        }
        // 生成认证id
        String strRamId = "";
        // The id from f_sys_getseqid is stored unencrypted as LOG_ID, and its encrypted form
        // becomes the front of the certificate.
        String sql1 = "select f_sys_getseqid('ZZZZ','SEQ_LOG_ID') RAM_ID from dual";
        dataset = dao.queryList(sql1);
        if (dataset.size() > 0 && dataset != null)
        {
            IData data = (IData) dataset.get(0);
            strRamId = (String) data.get("RAM_ID");
        }
        else
        {
            common.error("生成认证ID出错！");
        }
        // 对认证id进行加密处理
        String strRamIdEncrypt = "";
        // Only the first 16 encrypted characters are kept; a shorter result is used whole, so the
        // certificate can be shorter than 20 characters.
        strRamIdEncrypt = Encryption.encrypt(strRamId, "PLACEHOLDER_KEY");
        if (strRamIdEncrypt != null && strRamIdEncrypt.length() > 0)
        {
            if (strRamIdEncrypt.length() >= 16)
            {
                strRamIdEncrypt = strRamIdEncrypt.substring(0, 16);
            }
        }
        else
        {
            common.error("认证码加密失败！");
        }

        // The certificate is the encrypted prefix followed by the four random digits, for example
        // 16 characters plus "0007", giving 20.
        authCert = new StringBuffer().append(strRamIdEncrypt).append(strReturnRamValue).toString();
        // 插入数据
        this.createStaffAuthCert(pd, authCert, staffId, strRamId, "BOSS登录生成", "0");
        // The certificate is returned only after createStaffAuthCert has inserted it with remark
        // "BOSS登录生成" and RSRV_TAG1 "0".
        return authCert;
    }

    /**
     * 往TL_M_STAFF_CERT表中插入数据
     * 
     * @param pd
     * @param authCert
     * @param staffId
     * @throws Exception
     */
    public void createStaffAuthCert(PageData pd, String authCert, String staffId, String logId, String remark, String rsrvTag1) throws Exception
    {
        // SYSDATE + n/(24*60) adds n minutes, so END_DATE and FIRST_STOP_TIME both fall n minutes
        // after START_DATE. Example: a range of 30 adds 30/1440 of a day, which is 30 minutes.
        String sql = "INSERT INTO TL_M_STAFF_CERT(AUTH_CERT, STAFF_ID, START_DATE, END_DATE,FIRST_STOP_TIME, OUT_TIME, LOG_ID,  REMARK,UPDATE_TIME, UPDATE_STAFF_ID, UPDATE_DEPART_ID, RSRV_TAG1, RSRV_TAG2,  RSRV_TAG3,RSRV_NUM1, RSRV_NUM2, RSRV_NUM3, RSRV_DATE1, RSRV_DATE2, RSRV_DATE3,  RSRV_STR1, RSRV_STR2, RSRV_STR3, RSRV_STR4, RSRV_STR5)  VALUES(?,?, SYSDATE, SYSDATE+?/(24*60), SYSDATE+?/(24*60), NULL, ?, ?,  SYSDATE, ?,'',?, '','','0', '0','0','','','','','','','','') ";
        ValidDAO dao = new ValidDAO(pd);
        String iAuthCertRange = "30";
        // The validity range is looked up with the staff id of the logged-in context, not the
        // staffId argument; a missing or blank value keeps 30 minutes.
        String authRange = dao.getAuthCertRange(pd.getContext().getStaffId());
        if (authRange != null && authRange.trim().length() > 0)
        {
            iAuthCertRange = authRange.trim();
        }

        // The eight values must follow the order of the ? marks: certificate, staff, range twice,
        // log id, remark, staff again as UPDATE_STAFF_ID, and the reserved tag.
        dao.executeUpdate(sql, new Object[]
        { authCert, staffId, iAuthCertRange, iAuthCertRange, logId, remark, staffId, rsrvTag1 });
    }

    /**
     * 判断是否需要生成随机数认证码
     * 
     * @param pd
     * @param staff_id
     * @return
     * @throws Exception
     */
    public String getIsCreateAuthCert(PageData pd, String staff_id) throws Exception
    {
        // The result is "1" only when the stored flag trims to "1"; every other value, including
        // null, gives "0".
        String isCreateAuthCert = "0";
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        // Like createStaffAuthCert, this looks up the context's staff id; the staff_id argument is
        // not used.
        String isCreateAuthCertKF = dao.getIsCreateAuthCert(pd.getContext().getStaffId());
        if (isCreateAuthCertKF != null)
        {
            if ("1".equals(isCreateAuthCertKF.trim()))
            {
                isCreateAuthCert = isCreateAuthCertKF.trim();
            }
        }
        return isCreateAuthCert;
    }

    /**
     * 知会手机
     * 
     * @param pd
     * @param staff_id
     * @throws Exception
     */
    public void sendSms(PageData pd, String staff_id) throws Exception
    {
        String isSendSms = "0";
        String serialNum = "";
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        isSendSms = dao.getIsSendSms(staff_id);
        // SMS notice is sent only when the staff's flag trims to "1".
        if (isSendSms != null && isSendSms.trim().equals("1"))
        {
            serialNum = dao.getStaffSerialNum(staff_id);
            // The number must be exactly 11 characters after trimming, but it is passed on
            // untrimmed.
            if (serialNum != null && serialNum.trim().length() > 0 && serialNum.trim().length() == 11)
            {
                // A context version starting with "BSS" writes the notice row directly, with a
                // null eparchy that sendSMSMessage replaces with the context's. Other versions go
                // through InfoBean.sendSms with the staff's eparchy code, and their message also
                // names the client address.
                if (pd.getContext().getVersion().startsWith("BSS"))
                {
                    String message = new StringBuffer().append("尊敬的用户，您好！ 您的工号").append(staff_id).append(" 已于").append(String.valueOf(common.decodeTimestamp("yyyy-MM-dd HH:mm:ss", new Timestamp(System.currentTimeMillis())))).append("成功登录示例电信公司BSS系统！").toString();
                    this.sendSMSMessage(pd, null, serialNum, message, "员工登录系统，发短信通知。", "3");
                }
                else
                {
                    String message = new StringBuffer().append("尊敬的用户，您好！ 您的工号").append(staff_id).append(" 已于").append(String.valueOf(common.decodeTimestamp("yyyy-MM-dd HH:mm:ss", new Timestamp(System.currentTimeMillis())))).append("在终端").append(pd.getRemoteAddr()).append("成功登录样例运营商NGBOSS系统！").toString();
                    String eparchyCode = dao.getStaffEparchyCode(staff_id);
                    InfoBean bean = new InfoBean();
                    bean.sendSms(pd, new String[]
                    { eparchyCode }, new String[]
                    { serialNum }, new String[]
                    { message });
                }
            }
        }
    }

    /**
     * 发短信
     * 
     * @param pd
     * @param eparchyCode
     * @param telephone
     * @param messsage
     * @param remark
     * @param sendTimeCode
     * @throws Exception
     */
    public void sendSMSMessage(PageData pd, String eparchyCode, String telephone, String messsage, String remark, String sendTimeCode) throws Exception
    {
        // Only eight values are bound; channel, type and priority codes are fixed in the
        // statement, and the refer and deal times both take SYSDATE.
        String sql = "INSERT INTO ti_o_sms(sms_notice_id,eparchy_code,in_mode_code,sms_channel_code,recv_object_type,recv_object,id,sms_type_code,sms_kind_code,notice_content_type,notice_content,force_refer_count,sms_priority,refer_time,refer_staff_id,refer_depart_id,deal_time,deal_state,remark,send_time_code,send_object_code) values(?,?,'0','11','00',?,'0','20','02','0',?,1,'50',SYSDATE,?,?,SYSDATE,'0',?,?,1)";
        ValidDAO dao = new ValidDAO(pd);
        // The notice id is the current yyyymmdd digits followed by the next seq_smssend_id value
        // padded to 8 digits. Example: sequence value 123 adds "00000123" after the eight date
        // digits.
        String sql1 = "select to_number(to_char(sysdate,'yyyymmdd')||lpad(seq_smssend_id.nextval,8,'0')) SQL_ID from dual";
        String smsNoticeId = "";
        IDataset dataset = dao.queryList(sql1);
        if (dataset.size() > 0 && dataset != null)
        {
            IData data = (IData) dataset.get(0);
            smsNoticeId = (String) data.get("SQL_ID");
        }
        else
        {
            common.error("获取短信通知工单流水号失败！");
        }
        String staffId = pd.getContext().getStaffId();
        // A null eparchy code falls back to the context's eparchy.
        eparchyCode = eparchyCode != null ? eparchyCode : pd.getContext().getEpachyId();
        String departId = pd.getContext().getDeptId();
        // The values follow the order of the ? marks: id, eparchy, recipient, content, staff,
        // department, remark, send time code.
        dao.executeUpdate(sql, new Object[]
        { smsNoticeId, eparchyCode, telephone, messsage, staffId, departId, remark, sendTimeCode });
    }

    /**
     * 判断是否需要发送短信校验码
     * 
     * @param pd
     * @param staff_id
     * @throws Exception
     */
    public IData getIsSendSmsValidateCode(PageData pd, String staff_id) throws Exception
    {
        // Each level defaults to "1", requiring a code, and the timeout defaults to "3" minutes.
        String isSendSmsValidateCodeP = "1";
        String isSendSmsValidateCodeE = "1";
        String time = "3";
        IData data = new DataMap();
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        // 判断全省是否为不需要短信？
        IData isSendSmsValidateCodePData = dao.getISSendSmsValidateCode(staff_id, true);
        if (isSendSmsValidateCodePData != null)
        {
            isSendSmsValidateCodeP = isSendSmsValidateCodePData.getString("PARA_VALUE1");
        }
        if (isSendSmsValidateCodeP != null && isSendSmsValidateCodeP.trim().equals("0"))
        {
            data.put("IS_SEND_VALIDATECODE", "0");
            data.put("TIME_OUT", time);
        }
        else
        {
            // 判断地市是否为不需要短信
            IData isSendSmsValidateCodeEData = dao.getISSendSmsValidateCode(staff_id, false);
            if (isSendSmsValidateCodeEData != null)
            {
                isSendSmsValidateCodeE = isSendSmsValidateCodeEData.getString("PARA_VALUE1");
                // The city row supplies both the switch and the timeout, so a row without
                // PARA_VALUE9 leaves TIME_OUT null.
                time = isSendSmsValidateCodeEData.getString("PARA_VALUE9");
            }
            if (isSendSmsValidateCodeE != null && isSendSmsValidateCodeE.trim().equals("0"))
            {
                data.put("IS_SEND_VALIDATECODE", "0");
                data.put("TIME_OUT", time);
            }
            else
            {
                // Even when both levels require a code, holding the SMS_NOT_SEND_VALIDATECODE
                // right exempts the staff.
                boolean hasPrivNotValidate = dao.checkStaffFuncright(staff_id, "SMS_NOT_SEND_VALIDATECODE");
                // 判断员工有无权限不需要发送校验码
                if (hasPrivNotValidate)
                {
                    data.put("IS_SEND_VALIDATECODE", "0");
                    data.put("TIME_OUT", time);
                }
                else
                {
                    data.put("IS_SEND_VALIDATECODE", "1");
                    data.put("TIME_OUT", time);
                }
            }
        }
        return data;
    }

    /**
     * 生成短信验证码
     * 
     * @param pd
     * @param staffId
     * @param staffPasswd
     * @param verity_code
     * @param time_out
     * @return Message 空没错,非空异常信息
     * @throws Exception
     */
    public IData generateRandomCode(PageData pd, String staffId, String staffPasswd, String verity_code, String time_out) throws Exception
    {
        // "Message" is null on success and carries the refusal text otherwise; no SMS is written
        // on any refusal.
        IData data = new DataMap();
        // 验证密码
        // 与登录 SecurityBean.queryStaff 同一密钥
        String passwd = (staffPasswd == null ? null : Encryption.encrypt(staffPasswd, "ENCRYPT_KEY_PLACEHOLDER"));
        SecurityDAO dao = new SecurityDAO(pd, "sdcen1");
        IData staff = dao.queryStaff(staffId, passwd);
        if (staff == null)
        {
            data.put("Message", new StringBuffer().append("员工：").append(staffId).append("不合法，或者口令不正确, 不能进行验证").toString());
            return data;
        }
        ValidDAO dao1 = new ValidDAO(pd, "sdcen1");
        String searialNum = dao1.getStaffSerialNum(staffId);
        String epachyCode = staff.getString("EPARCHY_CODE");
        // The number must be present and exactly 11 characters after trimming.
        if (searialNum == null || "".equals(searialNum) || searialNum.trim().length() != 11)
        {
            data.put("Message", "该用户的手机号码为空或不正确, 不能进行验证");
            return data;
        }
        if (epachyCode == null || "".equals(epachyCode))
        {
            data.put("Message", "该用户的地市编码为空, 不能进行验证");
            return data;
        }
        // The code itself is supplied by the caller as verity_code; a null time_out falls back to
        // 3 minutes, and the same value goes into the text and into the session.
        String timeOut = "3";
        if (time_out != null)
        {
            timeOut = time_out;
        }
        String smsContent = new StringBuffer().append(" 尊敬的用户").append(staffId).append("，您好！您登录示例电信公司BSS系统的附加码是").append(verity_code).append(" .有效时间为").append(timeOut).append("分钟,请勿将附件验证码告知他人。").toString();

        InfoBean bean = new InfoBean();
        this.sendSMSMessage(pd, epachyCode, searialNum, smsContent, "员工登录系统短信校验码。", "3");
        // The commit makes the SMS row persist at once, independently of whatever the rest of the
        // request does.
        pd.getDBConn().commit();
        // 校验信息生成的时间写入session中
        pd.getSession().setAttribute("GENERATE_TIME", common.getSysTime());
        // 校验码有效时间写入session中
        pd.getSession().setAttribute("TIME_OUT", timeOut);
        // 校验码存储到session中
        pd.getSession().setAttribute("SMS_VERIFY_CODE", verity_code);
        data.put("Message", null);
        return data;
    }

    /**
     * 登陆页面登陆按钮事件
     * 
     * @param cycle
     * @throws Exception
     */
    public void smsVerifyLogin(IRequestCycle cycle) throws Exception
    {
        PageData pd = new PageData(cycle);
        // A missing generation time means no code was requested in this session.
        String generateTime = (String) pd.getSession().getAttribute("GENERATE_TIME");
        if (generateTime == null)
        {
            common.error("请获取附加码后,再次登录");
        }
        // Both times are parsed with the same pattern, so the expiry comparison below sees two
        // values of the same form.
        Timestamp sendTime = common.encodeTimestamp("yyyy-MM-dd HH:mm:ss", generateTime);
        Timestamp receiveTime = common.encodeTimestamp("yyyy-MM-dd HH:mm:ss", common.getSysTime());
        int timecount = 3;
        String time = (String) pd.getSession().getAttribute("TIME_OUT");
        if (time != null && time.trim().length() > 0)
        {
            // The stored timeout is a number of minutes; a missing or blank value keeps 3.
            timecount = Integer.parseInt(time.trim());
        }
        // Date.setMinutes is lenient and carries overflow into the hour. Example: a code sent at
        // 10:58:00 with a timeout of 3 expires at 11:01:00, and a submission at 11:01:01 is too
        // late.
        sendTime.setMinutes(sendTime.getMinutes() + timecount);
        // 判断发送验证时间有没有超过
        if (sendTime.compareTo(receiveTime) < 0)
        {
            common.error("附加码已经过期,请重新获取");
        }

        // 验证时的输入
        String verify_code = pd.getParameter("SMS_VERIFY_CODE");
        // 验证码验证时在session中存储的短信信息
        String verify_code_session = (String) pd.getSession().getAttribute("SMS_VERIFY_CODE");
        // The stored code is absent after three wrong entries, since it is removed below, or when
        // none was ever stored.
        if (verify_code_session == null)
        {
            common.error("附加码已经输入错误3次,请重新获取");
        }
        // The comparison ignores case; a missing input counts as a wrong entry.
        if (verify_code == null || !verify_code.toUpperCase().equals(verify_code_session.toUpperCase()))
        {
            String smsCount = (String) pd.getSession().getAttribute("SMS_COUNT");
            if (smsCount == null || "".equals(smsCount))
            {
                smsCount = "0";
            }
            // The wrong-entry count is kept as a string in the session. Example: it goes "1", "2",
            // and on the third miss both the count and the code are removed, so the next try gets
            // the "3 times" message.
            pd.getSession().setAttribute("SMS_COUNT", String.valueOf(Integer.parseInt(smsCount) + 1));
            if (Integer.parseInt(smsCount) + 1 == 3)
            {
                pd.getSession().removeAttribute("SMS_VERIFY_CODE");
                pd.getSession().removeAttribute("SMS_COUNT");
            }
            common.error("附加码不正确");
        }
    }

    /**
     * 判断工号是否应该被锁定
     * 
     * @param pd
     * @throws Exception
     */
    public void validStaffForBusiness(PageData pd, String staffId, String deptId) throws Exception
    {
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        // A locked result is only marked in the context as FOR_BUSINESS = "LOCK"; the login is not
        // refused here, and nothing is set otherwise.
        boolean islock = dao.queryStaffDayEndState(staffId, deptId);
        if (islock)
        {
            pd.getContext().setAttribute("FOR_BUSINESS", "LOCK");
        }
    }

    /**
     * 判断工号是否调取二次认证接口
     * 
     * @param pd
     * @param staffId
     */
    public boolean getIsStaffCallSecIntf(PageData pd, String staffId) throws Exception
    {
        ValidDAO dao = new ValidDAO(pd, "sdcen1");

        // The answer comes from the DAO unchanged.
        return dao.getIsStaffCallSecIntf(staffId);

    }

    /**
     * 判断不需要调取二次认证的员工工号
     * 
     * @param pd
     * @param staffId
     * @throws Exception
     */
    public boolean getNotCallSecIntfStaffs(PageData pd, String staffId) throws Exception
    {
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        // The answer comes from the DAO unchanged.
        return dao.getNotCallSecIntfStaffs(staffId);
    }

    /**
     * 登录结束清除session 的记录数据
     * 
     * @param cycle
     * @throws Exception
     */
    public void cleanupVerify(IRequestCycle cycle) throws Exception
    {
        // Removes all four session values the SMS verification uses, so a later login must request
        // a new code and starts with a zero wrong-entry count.
        PageData pd = new PageData(cycle);
        pd.getSession().removeAttribute("GENERATE_TIME");
        pd.getSession().removeAttribute("TIME_OUT");
        pd.getSession().removeAttribute("SMS_VERIFY_CODE");
        pd.getSession().removeAttribute("SMS_COUNT");
    }

    /**
     * 根据电话号码获得地市信息
     * 
     * @param pd
     * @param serial_number
     * @return
     * @throws Exception
     */
    public String getEparchyBySN(PageData pd, String serial_number) throws Exception
    {
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        // validAgentUser treats an empty string from this lookup as an unknown number.
        return dao.getEparchyBySN(serial_number);
    }

    /**
     * 根据部门编码取主账权关系
     * 
     * @param pd
     * @param depart_id
     * @return
     * @throws Exception
     */
    public IData getAgentMainSN(PageData pd, String depart_id) throws Exception
    {
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        return dao.getAgentMainSN(depart_id);
    }

    /**
     * 根据电话号码获得主账权员工信息
     * 
     * @param pd
     * @param serial_number
     * @return
     * @throws Exception
     */
    public IData getStaffIdBySN(PageData pd, String serial_number) throws Exception
    {
        ValidDAO dao = new ValidDAO(pd, "sdcen1");
        return dao.getStaffIdBySN(serial_number);
    }

    /**
     * 根据电话号码地市编码获得用户信息
     * 
     * @param pd
     * @param serial_number
     * @param eparchy_code
     * @return
     * @throws Exception
     */
    public IData getUserInfo(PageData pd, String serial_number, String eparchy_code) throws Exception
    {
        // The route is set to the given eparchy before the DAO is built without the "sdcen1"
        // argument, so the user lookup runs against that routing.
        pd.setRouteEparchy(eparchy_code);
        ValidDAO dao = new ValidDAO(pd);
        return dao.getUserInfo(serial_number);
    }

    /**
     * 代理商有效工号用户检验
     * 
     * @param pd
     * @param serial_number
     * @param password
     * @return
     * @throws Exception
     */
    public IData validAgentUser(PageData pd, String serial_number, String password) throws Exception
    {
        // VALID_CODE runs from "0" (valid) to "5", each failing step setting its own code and
        // message and returning at once.
        IData result = new DataMap();
        result.put("SERIAL_NUMBER", serial_number);

        String eparchy_code = getEparchyBySN(pd, serial_number);
        // Only an exact empty string is refused at this step.
        if ("".equals(eparchy_code))
        {
            result.put("VALID_CODE", "1");
            result.put("VALID_INFO", "找不到该手机号码的归属地州");
            return result;
        }

        IData user = getUserInfo(pd, serial_number, eparchy_code);
        // A user with no USER_ID is treated the same as a missing one.
        if (user == null || user.isEmpty() || "".equals(user.getString("USER_ID", "")))
        {
            result.put("VALID_CODE", "2");
            result.put("VALID_INFO", "用户不存在");
            return result;
        }

        String user_id = user.getString("USER_ID", "");
        // The key is the last 9 characters of the user id after left-padding with zeros to 9.
        // Example: "12345" becomes "000012345"; "1234567890" keeps length 10 and is cut to
        // "234567890".
        String parampwd = StringUtils.leftPad(user_id, 9, "0");
        parampwd = parampwd.substring(parampwd.length() - 9);

        String passwd = (password == null ? null : Encryption.encrypt(password, parampwd));
        // The typed password, encrypted with that key, must equal USER_PASSWD exactly; a null
        // password fails.
        if (passwd == null || !passwd.equals(user.getString("USER_PASSWD")))
        {
            result.put("VALID_CODE", "3");
            result.put("VALID_INFO", "密码错误");
            return result;
        }

        IData staff = getStaffIdBySN(pd, serial_number);
        if (staff == null || staff.isEmpty())
        {
            result.put("VALID_CODE", "4");
            result.put("VALID_INFO", "员工不存在");
            return result;
        }

        // The agent's main account is found by the staff's department and must carry a linkman
        // phone.
        IData account = getAgentMainSN(pd, staff.getString("DEPART_ID"));
        if (account == null || account.isEmpty() || "".equals(account.getString("LINKMAN_PHONE", "")))
        {
            result.put("VALID_CODE", "5");
            result.put("VALID_INFO", "代理商主账号不存在");
            return result;
        }

        // Only the success result carries staff, department, eparchy and linkman phone.
        result.put("STAFF_ID", staff.getString("STAFF_ID"));
        result.put("DEPART_ID", staff.getString("DEPART_ID"));
        result.put("EPARCHY_CODE", staff.getString("EPARCHY_CODE", ""));
        result.put("SERIAL_NUMBER", serial_number);
        result.put("LINKMAN_PHONE", account.getString("LINKMAN_PHONE"));
        result.put("VALID_CODE", "0");
        result.put("VALID_INFO", "OK");

        return result;
    }
    
    /**
     * 登录端限制
     * 
     * @param staff_id
     * @throws Exception
     */
    public void validStaffLoginIpaddr(PageData pd, String staff_id, String ip_addr) throws Exception
    {
    	ValidDAO dao = new ValidDAO(pd, "sdcen1");
        // "1" means one staff id may not be logged in from several addresses at once; that is the
        // default when no parameter row exists or the value is empty.
        String str_StaffId_Limit = "1"; //一个工号不允许同时登录多个IP
        IDataset paramData = dao.getStaffLoginStaffIdLimit(staff_id);
        if (paramData != null && paramData.size() != 0)
        {
            // Only the first parameter row counts.
            str_StaffId_Limit = paramData.getData(0).getString("PARA_VALUE1");
        }
        else
        {
            str_StaffId_Limit = "1";
        }
        // Only an empty value falls back to "1"; a null PARA_VALUE1 stays null and turns the
        // single-address rule off.
        if ("".equals(str_StaffId_Limit))
        {
            str_StaffId_Limit = "1";
        }

        /********************************************************************************************************************
         * 登陆IP限制
         *******************************************************************************************************************/
        // 如果为SHXI,代理商工号跳过IP限制
        String ipAddrLimit = dao.getIsIPAddrLimit(staff_id);
        // The address whitelist applies only when the staff's flag trims to "1".
        if (ipAddrLimit != null && ipAddrLimit.trim().equals("1"))
        {
            boolean check_addr = true;
            // When the project/province property is "SHXI", agent staff skip the whitelist.
            if ("SHXI".equals(common.getProperty("project/province", "")))
            {
                check_addr = !dao.isAgentByStaffId(staff_id);
            }
            if (check_addr)
            {
                IData data = dao.getStaffLoginIpaddr(ip_addr);

                if (data == null)
                {
                    // An address with no whitelist entry is refused, and so is one whose LOG_TAG
                    // is not "1".
                    common.error("非法登陆IP！");
                }
                else if (!"1".equals(data.get("LOG_TAG")))
                {
                    common.error("当前登陆IP不允许登陆！");
                }
            }
        }

        /***************************************************************************************************
         * 校验指定员工登录IP地址（以系统管理中添加的员工地址资料为准）
         **************************************************************************************************/

        IDataset saddrs = dao.getStaffStaffTermIpAddrs(staff_id);

        // The per-staff ranges are checked only if any exist; SYS_TAG "0" marks a denied range,
        // "1" an allowed one, and other values are ignored.
        if (saddrs != null && saddrs.size() > 0)
        {
            // count is how many allowed ranges contain the address, and flag is whether any
            // allowed range exists at all.
            int count = 0;
            boolean flag = false;
            for (int i = 0; i < saddrs.size(); i++)
            {
                IData saddr = saddrs.getData(i);
                String ip_start = (String) saddr.get("IP_START");
                String ip_end = (String) saddr.get("IP_END");
                String sys_tag = (String) saddr.get("SYS_TAG");

                // Splitting on dots expects four-part dotted addresses on both the ranges and the
                // client address.
                String[] ipStartValues = ip_start.split("\\.");
                String[] ipEndValues = ip_end.split("\\.");
                String[] ipAddrValues = ip_addr.split("\\.");

                // An address inside a denied range is logged as a failed login and refused.
                if (sys_tag != null && sys_tag.trim().equals("0"))
                {
                    if (ipAddrValues[0].trim().equals(ipStartValues[0].trim()) && ipAddrValues[1].trim().equals(ipStartValues[1].trim()) && ipAddrValues[2].trim().equals(ipStartValues[2].trim()) && ipAddrValues[0].trim().equals(ipEndValues[0].trim()) && ipAddrValues[1].trim().equals(ipEndValues[1].trim()) && ipAddrValues[2].trim().equals(ipEndValues[2].trim()) && Integer.parseInt(ipAddrValues[3].trim()) >= Integer.parseInt(ipStartValues[3].trim()) && Integer.parseInt(ipAddrValues[3].trim()) <= Integer.parseInt(ipEndValues[3].trim()))
                    {
                        dao.createStaffFailLoginLog(staff_id, ip_addr, null);
                        common.error(new StringBuffer().append("该工号已设定必须以指定的IP登录，您当前IP[").append(ip_addr).append("]无权登陆系统，请与管理员联系！").toString());
                    }
                }
                else if (sys_tag != null && sys_tag.trim().equals("1"))
                {
                    flag = true;
                    if (ipAddrValues[0].trim().equals(ipStartValues[0].trim()) && ipAddrValues[1].trim().equals(ipStartValues[1].trim()) && ipAddrValues[2].trim().equals(ipStartValues[2].trim()) && ipAddrValues[0].trim().equals(ipEndValues[0].trim()) && ipAddrValues[1].trim().equals(ipEndValues[1].trim()) && ipAddrValues[2].trim().equals(ipEndValues[2].trim()) && Integer.parseInt(ipAddrValues[3].trim()) >= Integer.parseInt(ipStartValues[3].trim()) && Integer.parseInt(ipAddrValues[3].trim()) <= Integer.parseInt(ipEndValues[3].trim()) == true)
                    {
                        count++;
                    }
                }
            }

            // Refusal happens when allowed ranges exist and none contains the address; with only
            // denied ranges, any address outside them passes.
            if (count <= 0 && flag)
            {
                dao.createStaffFailLoginLog(staff_id, ip_addr, null);
                common.error(new StringBuffer().append("该工号已设定必须以指定的IP登录，您当前IP[").append(ip_addr).append("]无权登陆系统，请与管理员联系！").toString());
            }
        }

        /**********************************************************************************
         * 一个工号不允许同时登录多个IP
         *********************************************************************************/
        if ("1".equals(str_StaffId_Limit))
        {
        	ValidDAO dao1 = new ValidDAO(pd);
            // Any row returned is treated as a live login from another address, and only the first
            // row's IN_IP is quoted in the message.
            IDataset staffLogData = dao1.getStaffInTimeStafflog(staff_id, ip_addr);
            if (staffLogData != null && staffLogData.size() > 0)
            {
                IData data = staffLogData.getData(0);
                String strOtherIp = data.getString("IN_IP");
                common.error(new StringBuffer().append("该工号已经由[").append(strOtherIp).append("]终端IP使用，不允许多个机器同时登录，请与管理员联系！").toString());
            }
        }
    }
    
    /**
	 * 返回密码
	 * 
	 * @param pd
	 * @param staff_id
	 * @return
	 * @throws Exception
	 */
	public String getStaffPasswd(PageData pd, String staff_id) throws Exception
	{
		ValidDAO dao = new ValidDAO(pd, "sdcen1");
		// validStaffPasswd uses this stored value in place of a typed password when the PASSWORD
		// parameter is empty.
		return dao.getStaffPasswd(staff_id);
	}

}
