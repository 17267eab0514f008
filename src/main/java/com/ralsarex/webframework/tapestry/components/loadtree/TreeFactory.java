package com.ralsarex.webframework.tapestry.components.loadtree;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ognl.Ognl;

import org.apache.tapestry.util.prop.OgnlUtils;

import com.ralsarex.appframework.data.IData;

/**
 * 树与模板文本的公共功能。
 */
public class TreeFactory {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\(([^)]*)\\)");

	/**
	 * 树页面的属性 root(根结点): OGNL 2.6 不能把 root 当表达式解析, 而 Tapestry 以属性名为表达式初始化和复位
	 * 页面属性。预先把等价的 ['root'] 放入 Tapestry 的表达式缓存(TreeParam 载入时执行); 模板中写 ognl:['root']。
	 */
	static void registerRootProperty() {
		try {
			Field field = OgnlUtils.class.getDeclaredField("_cache");
			field.setAccessible(true);
			synchronized (OgnlUtils.class) {
				((Map) field.get(null)).put("root", Ognl.parseExpression("['root']"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot register the page property root", e);
		}
	}

	/**
	 * 把文本中的 $(名) 换成 data 中该名的值, 无此值时换成空串; 例如 "编号$(ID)" 与 {ID=7} 得 "编号7"。
	 * str 为 null 时返回 null。
	 */
	public static String getStrByReplace(String str, IData data) {
		if (str == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(str);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Object value = data == null ? null : data.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
		}
		m.appendTail(out);
		return out.toString();
	}
}
