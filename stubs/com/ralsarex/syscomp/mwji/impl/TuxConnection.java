/*
 * Stand-in for the middleware client's Tuxedo channel (Jolt or WTC): no Tuxedo server can be had
 * here; invoke answers from its input.
 */
package com.ralsarex.syscomp.mwji.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import com.ralsarex.syscomp.mwji.Connection;
import com.ralsarex.syscomp.mwji.Marshalling;
import com.ralsarex.syscomp.mwji.MarshallingFactory;

/**
 * 应答为请求的字段向量原样回送, 另加 X_RESULTCODE "0" 与 X_RESULTINFO "ok"(请求自带的
 * X_RESULTCODE / X_RESULTINFO 照样回送, 调用方以此得到错误应答);
 * 取记录数的请求(X_SELCOUNT "-1")在 X_SELCOUNT 中答以请求的行数。
 */
public class TuxConnection implements Connection
{
	public void invoke(String service, Marshalling in, Marshalling out) throws Exception
	{
		Map fields = MarshallingFactory.toVectors(in);
		int rows = 0;
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			Vector vector = (Vector) entry.getValue();
			rows = Math.max(rows, vector.size());
			out.set((String) entry.getKey(), vector);
		}
		if (in.get("X_RESULTCODE") == null)
			out.set("X_RESULTCODE", one("0"));
		if (in.get("X_RESULTINFO") == null)
			out.set("X_RESULTINFO", one("ok"));
		if ("-1".equals(in.get("X_SELCOUNT")))
			out.set("X_SELCOUNT", one(String.valueOf(rows)));
	}

	private static Vector one(String value)
	{
		Vector vector = new Vector();
		vector.add(value);
		return vector;
	}
}
