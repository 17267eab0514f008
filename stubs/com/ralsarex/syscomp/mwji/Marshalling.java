/*
 * Stand-in for the middleware client's request/reply holder: the middleware servers can't be
 * had here, but this holder is real (a view over a caller's map).
 */
package com.ralsarex.syscomp.mwji;

/**
 * 请求/应答的字段集合, 读写直达其背后的 Map。
 * <p>
 * 规则: get 原样返回 Map 中该字段的值, set 原样写入(覆盖旧值)。因此由 IData 构造的请求读出的是
 * 调用方放入的单值(String); Tuxedo/H2 通道的应答是字段向量形式, 每个字段为 java.util.Vector,
 * 每行一个元素(X_RESULTCODE 也是一元素的 Vector); HTTP/WS 通道的应答只有文本字段 X_RESULTOBJ(String)。
 * 字段向量与 IData 之间的转换见 MarshallingFactory.toVectors / toData。
 */
public interface Marshalling
{
	public Object get(String name);

	public void set(String name, Object value);
}
