package com.ralsarex.component.bean.timer;

import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;

public class InvalidDAO extends AppEntity {
	public InvalidDAO(PageData pd) throws Exception {
		super(pd);
	}
	/**
	 * @param tableName 表名
	 * @param endTimeField 截止时间列名
	 * @param validField 是否失效列名
	 * @param invalidTag 失效标记
	 * @throws Exception 异常
	 */
	public void invalidProcess(String tableName, String endTimeField, String validField, String invalidTag) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE " + tableName);
		sql.append(" SET " + validField + " = " + invalidTag);
		// Oracle's trunc(sysdate) is midnight today, so only rows whose end time falls before
		// today are flagged; rows ending any time today keep their flag until a later run.
		sql.append(" WHERE " + endTimeField + " < trunc(sysdate) ");
		executeUpdate(sql.toString());
	}
}
