package com.ralsarex.appframework.timer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 定时器工具。
 */
public class Util
{
	private static final String SQL_NEXT_ID = "SELECT SEQ_BATCH_ID.NEXTVAL FROM DUAL";

	private static final String SQL_ADD_BATCH = "INSERT INTO TD_M_BATCH"
			+ " (TASK_ID,CLASS_NAME,PARAMS,TASK_KIND,TASK_TYPE,PLAN_TIME,USE_TAG) VALUES (?,?,?,?,?,?,?)";

	/**
	 * 添加一个一次性批量任务: 在 TD_M_BATCH 中插入一行(task_kind 0, task_type 0, use_tag 1),
	 * 由 BatchJobLoader 扫描到后在 planTime 执行。
	 * <p>taskClass 不为 null 时, connOrClassName 是连接名, 任务类为 taskClass;
	 * taskClass 为 null 时, connOrClassName 是任务类名, 连接为 pd 的缺省连接。
	 * 例: addBatchTask(pd, "sdcen1", QueryTask.class, params, time) 与
	 * addBatchTask(pd, "x.y.RemindTask", null, params, time)。
	 * <p>参数存为 "k=v;k2=v2", 键和值中不能有 ';' 与 '='。插入在 pd 的连接上, 随 pd 提交。
	 * @return 任务号 TASK_ID (序列 SEQ_BATCH_ID)
	 */
	public static String addBatchTask(BaseData pd, String connOrClassName, Class taskClass, IData params,
			Date planTime) throws Exception
	{
		String connName = taskClass == null ? pd.getDefaultDBConnName() : connOrClassName;
		String className = taskClass == null ? connOrClassName : taskClass.getName();

		Connection conn = pd.getDBConn(connName);
		Long taskId;
		PreparedStatement stmt = conn.prepareStatement(SQL_NEXT_ID);
		try
		{
			ResultSet rs = stmt.executeQuery();
			rs.next();
			taskId = Long.valueOf(rs.getLong(1));
		}
		finally
		{
			stmt.close();
		}

		stmt = conn.prepareStatement(SQL_ADD_BATCH);
		try
		{
			stmt.setLong(1, taskId.longValue());
			stmt.setString(2, className);
			stmt.setString(3, encodeParams(params));
			stmt.setString(4, "0");
			stmt.setString(5, "0");
			stmt.setTimestamp(6, new Timestamp((planTime == null ? new Date() : planTime).getTime()));
			stmt.setString(7, "1");
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
		return taskId.toString();
	}

	/** IData 写为 "k=v;k2=v2" (加载器的 fillMap 读回), null 值写为空 */
	static String encodeParams(IData params)
	{
		if (params == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			String key = String.valueOf(e.getKey());
			String value = e.getValue() == null ? "" : e.getValue().toString();
			if ((key + value).indexOf(';') >= 0 || (key + value).indexOf('=') >= 0)
			{
				throw new IllegalArgumentException("batch task param may not hold ';' or '=': " + key);
			}
			if (sb.length() > 0)
			{
				sb.append(';');
			}
			sb.append(key).append('=').append(value);
		}
		return sb.toString();
	}
}
