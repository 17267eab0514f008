/*
 * Shared codes for criteria type and execution status, result and notification, plus static
 * helpers that turn encoded strings into data maps and build a half-hour schedule view.
 * getExecTimes rounds an execution time down to its half-hour slot and builds a window from
 * configured hours before and after it. It lists each slot in that window and takes the slot's
 * count from rows such as QueryDAO.queryTaskCount returns, using zero where no row matches.
 */
package com.ralsarex.component.bean.query;

import com.ralsarex.appframework.common.TimeUtil;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppFactory;

public class QueryFactory extends AppFactory
{
    //查询类型  1.实时查询  2.批量查询
    public static final String CRITERIA_TYPE_EXECUTE = "1";
    public static final String CRITERIA_TYPE_DELAY = "2";

    //查询条件执行表(TF_F_QRY_CRITERIA_EXEC)常量定义
    //查询条件执行状态 1.已创建  2.已执行
    public static final String CRITEXEC_STATUS_CREATED = "1";
    public static final String CRITEXEC_STATUS_EXECUTED = "2";
    //查询条件执行结果 0.失败  1.成功
    public static final String CRITEXEC_RESULT_FAIL = "0";
    public static final String CRITEXEC_RESULT_SUCC = "1";
    //查询条件执行是否需要通知 0.不需要  1.需要
    public static final String CRITEXEC_NEED_NOTNOTIFY = "0";
    public static final String CRITEXEC_NEED_NOTIFY = "1";

    //查询后模块时间间隔
    public static final int EXEC_TIMES = 3;

    public static IData getDataByParamStr(String paramstr) throws Exception
    {
        IData data = new DataMap();
        if (paramstr == null || "".equals(paramstr))
        {
            return data;
        }

        String[] params = paramstr.split(";");
        for (int i = 0; i < params.length; i++)
        {
            String param = params[i];
            // The -1 limit keeps an empty value, so "A=1;B=" gives A="1" and B=""; an entry
            // without "=" throws ArrayIndexOutOfBoundsException, and "X=a=b" keeps only "a".
            data.put(param.split("=", -1)[0], param.split("=", -1)[1]);
        }
        return data;
    }

    //第5-8位为行数，每行4个字段，每个字段为4位长度+内容，第1个字段为key，第3个字段为值
    public static IData getDataByEncodeStr(String encodestr) throws Exception
    {
        return getDataByEncodeStr(encodestr, null);
    }

    //第5-8位为行数，每行4个字段，每个字段为4位长度+内容，第1个字段为key，第3个字段为值
    public static IData getDataByEncodeStr(String encodestr, String group) throws Exception
    {
        IData data = new DataMap();
        if (encodestr == null || "".equals(encodestr))
        {
            return data;
        }

        if (group == null)
        {
            group = "";
        }

        // The first four characters are skipped; for example, with group "G", "HEAD0001" +
        // "0005G_AGE" + "0001x" + "000242" + "0000" holds one row with fields "G_AGE", "x", "42"
        // and "", giving AGE="42".
        int rowlen = Integer.parseInt(encodestr.substring(4, 8), 10);
        String content = encodestr.substring(8);

        for (int i = 0; i < rowlen; i++)
        {
            String key = null;
            String keyvalue = null;
            for (int j = 0; j < 4; j++)
            {
                // Each field is a four-digit decimal length followed by that many characters, and
                // the remaining text is cut after each one, so a short or malformed string throws.
                int namelen = Integer.parseInt(content.substring(0, 4), 10);
                content = content.substring(4);
                String value = content.substring(0, namelen);
                content = content.substring(namelen);
                if (j == 0)
                {
                    // The group plus "_" is removed by length only, without checking the key
                    // starts with it; with no group nothing is removed.
                    key = value.substring((group + ("".equals(group) ? "" : "_")).length());
                }
                if (j == 2)
                {
                    keyvalue = value;
                }
            }

            data.put(key, keyvalue);
        }

        return data;
    }

    public static IDataset getExecTimes(String exec_time, IDataset qrydata) throws Exception
    {
        IDataset dataset = new DatasetList();
        String before_times = common.getProperty("globar/query/beforehours", String.valueOf(EXEC_TIMES));
        String after_times = common.getProperty("globar/query/afterhours", String.valueOf(EXEC_TIMES));

        int exec_times = Integer.parseInt(before_times) + Integer.parseInt(after_times);
        exec_times = (exec_times == 0 ? EXEC_TIMES : exec_times);

        String start_time = "";
        String end_time = "";

        // exec_time must be non-null, with "" meaning none; otherwise minutes sit at index 14-15
        // as in "yyyy-MM-dd HH:mm:ss", so minute 47 gives HH:30:00 and minute 12 gives HH:00:00.
        if (!"".equals(exec_time)) //执行时间按30分钟向下取整
        {
            int min = Integer.parseInt(exec_time.substring(14, 16)) - 30;
            if (min >= 0)
            {
                exec_time = exec_time.substring(0, 14) + "30:00";
            }
            else
            {
                exec_time = exec_time.substring(0, 14) + "00:00";
            }
        }

        String sys_time = common.getSysTime().substring(0, 14) + "00:00"; //当前时间取整点
        String cfg_start_time = TimeUtil.getPreTime(common.getSysDate() + " 23:59:59", -Integer.parseInt(before_times) * 60 * 60 + 1, "yyyy-MM-dd HH:mm:ss"); //无执行时间时,将开始时间定义到未来时间
        if (!"".equals(exec_time))
        {
            cfg_start_time = TimeUtil.getPreTime(exec_time, -Integer.parseInt(before_times) * 60 * 60, "yyyy-MM-dd HH:mm:ss");
        }
        start_time = cfg_start_time;
        // start_time becomes the later of the current whole hour and the configured start, so
        // slots already past are left out.
        if (common.encodeTimestamp(sys_time).after(common.encodeTimestamp(cfg_start_time)))
        {
            start_time = sys_time;
        }

        String cfg_end_time = TimeUtil.getPreTime(common.getSysDate() + " 23:59:59", Integer.parseInt(after_times) * 60 * 60 + 1, "yyyy-MM-dd HH:mm:ss"); //无执行时间时,将结束时间定义到未来时间
        if (!"".equals(exec_time))
        {
            cfg_end_time = TimeUtil.getPreTime(exec_time, Integer.parseInt(after_times) * 60 * 60, "yyyy-MM-dd HH:mm:ss");
        }
        end_time = cfg_end_time;

        // 4 * exec_times half-hour steps span twice the configured hours from start_time, e.g. 24
        // steps or 12 hours with the defaults; steps outside the window are dropped below.
        for (int i = 0; i < 4 * exec_times; i++) //每30分钟作为一个分段
        {
            IData data = new DataMap();
            String time_interval = TimeUtil.getPreTime(start_time, i * 30 * 60, "yyyy-MM-dd HH:mm");

            if (common.encodeTimestamp(time_interval).before(common.encodeTimestamp(start_time)) //小于开始时间，跳过
                    || common.encodeTimestamp(time_interval).after(common.encodeTimestamp(end_time)) //大于结束时间，跳过
                    || end_time.equals(time_interval + ":00"))
            {
                continue;
            }

            data.put("TIME_INTERVAL", time_interval);
            data.put("EXEC_COUNT", getExecCount(qrydata, time_interval));
            dataset.add(data);
        }
        return dataset;
    }

    private static String getExecCount(IDataset qrydata, String time_interval) throws Exception
    {
        // The first row whose TIME_INTERVAL matches wins; "0" is used when none matches or its
        // EXEC_COUNT is missing.
        for (int i = 0; i < qrydata.size(); i++)
        {
            IData data = (IData) qrydata.get(i);
            if (time_interval.equals(data.getString("TIME_INTERVAL")))
            {
                return data.getString("EXEC_COUNT", "0");
            }
        }
        return "0";
    }
}
