/*
 * Stand-in for the middleware client's Tuxedo (WTC) connection factory: no Tuxedo server can be
 * had here; its connections answer from their input.
 */
package com.ralsarex.syscomp.mwji.impl;

import java.util.Properties;

import com.ralsarex.syscomp.mwji.AbstractConnectionFactory;
import com.ralsarex.syscomp.mwji.Connection;

public class WTCConnectionFactory extends AbstractConnectionFactory
{
	public WTCConnectionFactory(Properties props)
	{
	}

	/** 服务 svcLogicName 在地市 eparchyCode 的连接; 替身不区分路由 */
	public Connection getConnection(String svcLogicName, String eparchyCode)
	{
		return new TuxConnection();
	}
}
