/*
 * Stand-in for the middleware client's "H2" packet channel factory: no such server can be had
 * here; its connections answer from their input.
 */
package com.ralsarex.syscomp.mwji.impl;

import java.util.Properties;

import com.ralsarex.syscomp.mwji.AbstractConnectionFactory;
import com.ralsarex.syscomp.mwji.Connection;

public class H2ConnectionFactory extends AbstractConnectionFactory
{
	public H2ConnectionFactory(Properties props)
	{
	}

	public Connection getConnection()
	{
		return new H2Connection();
	}
}
