/*
 * Opens a JDBC connection from configuration keys and runs a callback in one transaction: execute
 * turns auto-commit off, commits after the callback returns, rolls back and rethrows on any
 * exception, and closes the connection in every case. The singleton's only state is the Common
 * instance used to read configuration.
 */
package com.ralsarex.dbframework.util;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.log4j.Logger;

import com.ralsarex.appframework.common.Common;

/**
 * 在一个事务内执行操作: 按连接名(配置 database/&lt;name&gt;/url|user|password)打开连接,
 * 执行回调后提交, 出错时回滚并抛出, 最后关闭连接。
 */
public class TransactionManager {

	private static final Logger log = Logger.getLogger(TransactionManager.class);

	private static final TransactionManager instance = new TransactionManager();

	private Common common = Common.getInstance();

	public static TransactionManager getInstance() {
		return instance;
	}

	public Connection getConnection(String connName) throws Exception {
		// The driver class comes from database/driver, defaulting to the Oracle driver.
		Class.forName(common.getProperty("database/driver", "oracle.jdbc.OracleDriver"));
		String url = common.getProperty("database/" + connName + "/url");
		if (url == null) {
			// A missing URL is reported through common.error before the connection attempt.
			common.error("未配置数据库连接: " + connName);
		}
		return DriverManager.getConnection(url, common.getProperty("database/" + connName + "/user"),
				common.getProperty("database/" + connName + "/password"));
	}

	public Object execute(String connName, TransactionCallback callback) throws Exception {
		Connection conn = getConnection(connName);
		try {
			conn.setAutoCommit(false);
			Object result = callback.execute(conn);
			conn.commit();
			return result;
		} catch (Exception e) {
			try {
				// A failed rollback is only logged, so the callback's original exception is the
				// one rethrown.
				conn.rollback();
			} catch (Exception re) {
				log.error("rollback failed: " + connName, re);
			}
			throw e;
		} finally {
			// Closing happens after commit or rollback, so every path returns the connection
			// closed.
			conn.close();
		}
	}
}
