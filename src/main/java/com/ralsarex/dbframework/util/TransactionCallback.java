/*
 * One unit of work that TransactionManager.execute runs on a connection with auto-commit turned
 * off.
 */
package com.ralsarex.dbframework.util;

import java.sql.Connection;

/**
 * 在一个事务内执行的操作, 见 TransactionManager.execute。
 */
public interface TransactionCallback {

	Object execute(Connection conn) throws Exception;
}
