/*
 * Gathers helpers shared through one Common instance: settings read from XML classpath files,
 * errors raised as unchecked exceptions, time text formatted and parsed, form values split, and
 * methods called by reflection. The configuration methods go through config, which parses each
 * file once and keeps the XMLConfig in a map shared by all callers. The error methods always
 * throw, so code after a call to them runs only when no error was raised.
 */
package com.ralsarex.appframework.common;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ralsarex.appframework.config.XMLConfig;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

/**
 * 公共功能: 配置(common.xml 与 wadeconfig.xml)、错误、时间、反射调用。
 */
public class Common {

	/** 系统配置文件 */
	public static final String SETTINGS_FILE = "common.xml";
	/** 应用配置文件, getConfig 读取 */
	public static final String CONFIG_FILE = "wadeconfig.xml";

	private static final Common instance = new Common();

	/**
	 * Maps a file name to its parsed XMLConfig; config fills it lazily under its lock.
	 */
	private final Map configs = new HashMap();

	public static Common getInstance() {
		return instance;
	}

	/**
	 * Parses a file on first request and reuses the result after that. It is synchronized so two
	 * threads cannot parse and store the same file twice. A parse failure stores nothing, so the
	 * next call tries again.
	 */
	private synchronized XMLConfig config(String file) throws Exception {
		XMLConfig config = (XMLConfig) configs.get(file);
		if (config == null) {
			config = new XMLConfig(file);
			configs.put(file, config);
		}
		return config;
	}

	// ---------------------------------------------------------------- 配置

	public String getProperty(String path) throws Exception {
		return config(SETTINGS_FILE).getProperty(path);
	}

	public String getProperty(String path, String defaultValue) throws Exception {
		String value = getProperty(path);
		// An empty value counts as absent, so both null and "" fall back to the default.
		return value == null || "".equals(value) ? defaultValue : value;
	}

	public String getProperty(String file, String path, String defaultValue) throws Exception {
		String value = config(file).getProperty(path);
		return value == null || "".equals(value) ? defaultValue : value;
	}

	/** 路径中含一级 "*": 该级各元素名 -> 其下路径的取值 */
	public IData getProperties(String path) throws Exception {
		return config(SETTINGS_FILE).getProperties(path);
	}

	public String getConfig(String path) throws Exception {
		return config(CONFIG_FILE).getProperty(path);
	}

	public String getConfig(String path, String defaultValue) throws Exception {
		String value = getConfig(path);
		return value == null || "".equals(value) ? defaultValue : value;
	}

	/** 页面的提示信息, 配置于 hint/&lt;页面名&gt; */
	public String getHintInfo(String pageName) throws Exception {
		// A page with no hint entry gets an empty string, not null.
		return getProperty("hint/" + pageName, "");
	}

	public InputStream getClassResourceStream(String name) throws Exception {
		// Names are made absolute so they resolve from the classpath root; for example, "a.xml"
		// becomes "/a.xml".
		InputStream in = Common.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
		if (in == null) {
			// error always throws, so a null stream is never returned.
			error("资源不存在: " + name);
		}
		return in;
	}

	// ---------------------------------------------------------------- 错误

	public void error(String message) {
		throw new RuntimeException(message);
	}

	public void error(Exception e) {
		// Unchecked exceptions are rethrown unchanged; checked ones are wrapped, keeping their
		// message and cause.
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		throw new RuntimeException(e.getMessage(), e);
	}

	public void error(String code, String message) {
		// The code and message are joined by a colon, so "E01" and "bad" give "E01:bad".
		throw new RuntimeException(code + ":" + message);
	}

	public void error(String message, Exception e) {
		throw new RuntimeException(message, e);
	}

	public static String getStackTrace(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	public static String getStackTrace(Throwable e, int maxLength) {
		String trace = getStackTrace(e);
		// A trace longer than maxLength is cut to its first maxLength characters.
		return trace.length() > maxLength ? trace.substring(0, maxLength) : trace;
	}

	// ---------------------------------------------------------------- 比较

	public static boolean equalsNVL(Object a, Object b) {
		// Two nulls are equal; a null and a non-null value are not.
		return a == null ? b == null : a.equals(b);
	}

	public static int hashCodeNVL(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	// ---------------------------------------------------------------- 时间

	public String getSysTime() {
		// Each call builds its own formatter, so no SimpleDateFormat instance is shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	public String getSysDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	/** 按长度识别 yyyy-MM-dd / yyyy-MM-dd HH:mm / yyyy-MM-dd HH:mm:ss(.S) 的时间文本 */
	public Timestamp encodeTimestamp(String value) throws Exception {
		// The trimmed length picks the pattern. Text of up to 10 characters uses the date form,
		// and up to 16 uses the date-and-minute form. Longer text is cut to 19 characters, so a
		// fractional-second suffix such as ".0" is dropped before parsing.
		String text = value.trim();
		if (text.length() <= 10) {
			return encodeTimestamp("yyyy-MM-dd", text);
		}
		if (text.length() <= 16) {
			return encodeTimestamp("yyyy-MM-dd HH:mm", text);
		}
		return encodeTimestamp("yyyy-MM-dd HH:mm:ss", text.length() > 19 ? text.substring(0, 19) : text);
	}

	public Timestamp encodeTimestamp(String format, String value) throws Exception {
		SimpleDateFormat parser = new SimpleDateFormat(format);
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them over
		// into the next year.
		parser.setLenient(false);
		return new Timestamp(parser.parse(value).getTime());
	}

	public String decodeTimestamp(String format, String value) throws Exception {
		// The text is parsed by its length first, then formatted with format.
		return decodeTimestamp(format, encodeTimestamp(value));
	}

	public String decodeTimestamp(String format, Timestamp value) {
		return new SimpleDateFormat(format).format(value);
	}

	/** 当月最后一天 yyyy-MM-dd */
	public String getLastDay() throws Exception {
		return getLastDay(getSysDate());
	}

	/** 所给日期所在月的最后一天 yyyy-MM-dd */
	public String getLastDay(String date) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(encodeTimestamp(date));
		// getActualMaximum gives the real length of that month, so February yields 28 or 29.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	// ---------------------------------------------------------------- 字符串

	/** 文件名等文本写入页面前转义 HTML 与脚本的特殊字符 */
	public String encodeCharset(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first. Replacing it later would turn the entities just written
		// into double-escaped text.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** 表单多值字段: String[] 原样, List 转数组, 单值为一个元素, null 为空数组 */
	public String[] getValues(Object value) {
		if (value == null) {
			return new String[0];
		}
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof List) {
			List list = (List) value;
			String[] values = new String[list.size()];
			for (int i = 0; i < values.length; i++) {
				// Null list entries stay null; other entries become their toString text.
				values[i] = list.get(i) == null ? null : list.get(i).toString();
			}
			return values;
		}
		return new String[] { value.toString() };
	}

	public String getStrByArray(String[] values) {
		return getStrByArray(values, ",");
	}

	public String getStrByArray(String[] values, String separator) {
		if (values == null) {
			return "";
		}
		// Null entries in the array are written as the text null.
		return String.join(separator, values);
	}

	/**
	 * 解析客户端编码的表格数据 X_CODING_STR: 行以 ';' 分隔, 列以 ',' 分隔,
	 * 每个值经 encodeURIComponent 编码; 列依次对应 names (逗号分隔)。
	 */
	public IDataset getArrayByCodingStr(String names, String codingStr) throws Exception {
		IDataset dataset = new DatasetList();
		if (codingStr == null || "".equals(codingStr)) {
			return dataset;
		}
		// Column names are split once, and each row's values map to them by position.
		String[] columns = names.split(",");
		String[] rows = codingStr.split(";");
		for (int i = 0; i < rows.length; i++) {
			// Empty rows, which come from consecutive separators such as ";;" or a leading ';',
			// are skipped.
			if ("".equals(rows[i])) {
				continue;
			}
			// The -1 limit keeps trailing empty values, so "a,," gives three values rather than
			// one.
			String[] values = rows[i].split(",", -1);
			IData row = new DataMap();
			for (int j = 0; j < columns.length; j++) {
				// Missing trailing values become empty strings. For example, names "A,B,C" with
				// the row "x%20y,1" give A="x y", B="1" and C="".
				row.put(columns[j].trim(), j < values.length ? URLDecoder.decode(values[j], "UTF-8") : "");
			}
			dataset.add(row);
		}
		return dataset;
	}

	// ---------------------------------------------------------------- 反射

	public Object callBean(String className, String methodName, Object[] args) throws Exception {
		// An array of nulls means no declared types, so every parameter is matched against the
		// runtime class of its argument.
		return callBean(className, methodName, args, new Class[args.length]);
	}

	/** 以无参构造创建 className 的实例并调用方法; types 中为 null 的位置接受任意参数类型 */
	public Object callBean(String className, String methodName, Object[] args, Class[] types) throws Exception {
		// The thread's context class loader is used, so classes visible to the running application
		// can be found.
		Class cls = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
		// getMethods lists public methods only, inherited ones included. The first method whose
		// name, parameter count and argument types fit is the one called.
		Method[] methods = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			Class[] params = method.getParameterTypes();
			if (!method.getName().equals(methodName) || params.length != args.length) {
				continue;
			}
			boolean match = true;
			for (int j = 0; j < params.length && match; j++) {
				// A declared type must be assignable to the parameter. Without one, a null
				// argument fits any parameter; otherwise the argument must be an instance of the
				// parameter type.
				Class type = types != null && j < types.length ? types[j] : null;
				match = type != null ? params[j].isAssignableFrom(type)
						: args[j] == null || params[j].isInstance(args[j]);
			}
			if (match) {
				// A static method needs no target. Otherwise a fresh instance is built with the
				// no-argument constructor on every call.
				Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
						: cls.getDeclaredConstructor().newInstance();
				try {
					return method.invoke(target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Unwraps the reflection wrapper so callers see the method's own exception. A
					// thrown Error is wrapped in a RuntimeException.
					Throwable cause = e.getTargetException();
					throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
				}
			}
		}
		// Reached when no public method fits by name, parameter count and types.
		throw new NoSuchMethodException(className + "." + methodName);
	}
}
