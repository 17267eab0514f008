/*
 * Stand-in for the middleware client's connection: no middleware server can be had here; the
 * connections in impl answer from their input.
 */
package com.ralsarex.syscomp.mwji;

public interface Connection
{
	/** 调用服务 service: 请求取自 in, 应答写入 out */
	public void invoke(String service, Marshalling in, Marshalling out) throws Exception;
}
