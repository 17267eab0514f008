/*
 * Evaluates a page-flow expression in two passes. The constructor splits the text into tagged
 * tokens. Then a recursive-descent parser made of expression, condition and value consumes those
 * tokens through next, accept and expect, which share the position index. Each evaluation builds a
 * new instance, every result is a string, and a leftover or missing token raises an error through
 * common.error.
 */
package com.ralsarex.appframework.flow.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 页面流程的表达式。表达式只做取值、比较和选择, 不调用任何方法:
 * <pre>
 *   表达式 := 条件 [ ? 表达式 : 表达式 ]
 *   条件   := 值 [ (== | != | &gt; | &lt; | &gt;= | &lt;=) 值 ]
 *   值     := '文字' | "文字" | 数字 | 数据项名 | ( 表达式 )
 * </pre>
 * 数据项名取 data 中的值, 没有时取请求参数, 都没有时为空串。比较的结果为 "true" / "false", 两边都是数字时按数值比较;
 * 选择的条件为非空且不是 "false"、"0" 时取 ? 后的表达式。例: <code>ROLE_LEVEL == '0' ? 'USER' : 'RIGHT'</code>。
 */
public class FlowHelper {

	/**
	 * Each match skips leading blanks and fills exactly one group: group 1 is quoted text, group 2
	 * a number with optional sign and decimal part, group 3 a name, and group 4 an operator or
	 * bracket.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:('[^']*'|\"[^\"]*\")|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_]*)|(==|!=|>=|<=|>|<|\\?|:|\\(|\\)))");

	private static final Common common = Common.getInstance();

	private final BaseData pd;
	private final IData data;
	private final List tokens = new ArrayList();
	/**
	 * Index of the next unread token in tokens.
	 */
	private int position;

	private FlowHelper(BaseData pd, IData data, String expression) {
		this.pd = pd;
		this.data = data;
		Matcher m = TOKEN.matcher(expression);
		int end = 0;
		// Each match must start exactly where the previous token ended. A gap means an
		// unrecognised character, and tokenising stops there.
		while (end < expression.length() && m.find(end) && m.start() == end) {
			// Numbers get a '#' prefix and names a '$' prefix, so value can tell them apart from
			// quoted text and operators. For example, A >= 10 gives $A, >= and #10.
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? "#" + m.group(2)
					: m.group(3) != null ? "$" + m.group(3) : m.group(4));
			end = m.end();
		}
		// Any unmatched text other than blanks, such as '&', makes the expression invalid.
		if (expression.substring(end).trim().length() > 0) {
			common.error("表达式 " + expression + " 不合法");
		}
	}

	/** 表达式的值; 表达式为空时为空串 */
	public static String getExpressionValue(BaseData pd, IData data, String expression) throws Exception {
		if (expression == null || "".equals(expression.trim())) {
			return "";
		}
		FlowHelper helper = new FlowHelper(pd, data, expression);
		String value = helper.expression();
		// Tokens left over after a complete expression are rejected; for example, 'a' 'b' fails.
		if (helper.position < helper.tokens.size()) {
			common.error("表达式 " + expression + " 不合法");
		}
		return value;
	}

	private String expression() throws Exception {
		String condition = condition();
		if (!accept("?")) {
			return condition;
		}
		// Both branches are evaluated before one is chosen, so names in the branch not taken are
		// still looked up.
		String yes = expression();
		expect(":");
		String no = expression();
		// For example, ROLE_LEVEL == '0' ? 'USER' : 'RIGHT' with ROLE_LEVEL set to 0 gives the
		// condition "true" and the result USER.
		return "".equals(condition) || "false".equals(condition) || "0".equals(condition) ? no : yes;
	}

	private String condition() throws Exception {
		String left = value();
		// The index i selects the test applied to the compare result: 0 is equal, 1 not equal, 2
		// and 3 the inclusive forms, 4 and 5 the strict ones. Only one operator is taken per
		// condition, so a == b == c leaves tokens behind and fails.
		String[] operators = { "==", "!=", ">=", "<=", ">", "<" };
		for (int i = 0; i < operators.length; i++) {
			if (accept(operators[i])) {
				int order = compare(left, value());
				boolean result = i == 0 ? order == 0 : i == 1 ? order != 0 : i == 2 ? order >= 0 : i == 3 ? order <= 0
						: i == 4 ? order > 0 : order < 0;
				return String.valueOf(result);
			}
		}
		return left;
	}

	private String value() throws Exception {
		String token = next();
		if ("(".equals(token)) {
			String value = expression();
			expect(")");
			return value;
		}
		// Quoted tokens lose their quotes; for example, 'USER' gives USER.
		char kind = token.charAt(0);
		if (kind == '\'' || kind == '"') {
			return token.substring(1, token.length() - 1);
		}
		if (kind == '#') {
			return token.substring(1);
		}
		if (kind == '$') {
			String name = token.substring(1);
			// A null data goes straight to the request parameter, and a null pd leaves the value
			// empty.
			Object value = data == null ? null : data.get(name);
			if (value == null && pd != null) {
				value = pd.getParameter(name);
			}
			return value == null ? "" : value.toString();
		}
		// An operator, ':' or ')' where a value is expected is an error. error throws, so the null
		// below is never returned.
		common.error("表达式中不应有 " + token);
		return null;
	}

	private static int compare(String left, String right) {
		try {
			// When both sides parse as decimals, they are compared numerically: "10" > "9" is
			// true, and "1.0" == "1" is true. Otherwise plain string order applies, where "10" <
			// "9".
			return new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim()));
		} catch (NumberFormatException e) {
			return left.compareTo(right);
		}
	}

	private String next() {
		if (position >= tokens.size()) {
			// Running out of tokens where a value is needed means the expression is incomplete.
			common.error("表达式不完整");
		}
		return (String) tokens.get(position++);
	}

	private boolean accept(String token) {
		if (position < tokens.size() && token.equals(tokens.get(position))) {
			position++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			common.error("表达式缺少 " + token);
		}
	}
}
