/*
 * Stand-in for the middleware client's connection factory: no middleware server can be had here,
 * so a factory holds no open connections.
 */
package com.ralsarex.syscomp.mwji;

public abstract class AbstractConnectionFactory
{
	/** 关闭本工厂打开的连接; 替身不持有连接, 无事可做 */
	public void closeAllConnections()
	{
	}
}
