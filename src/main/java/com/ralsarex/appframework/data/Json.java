/*
 * Reads and writes the JSON-like text behind DataMap and DatasetList. write walks maps, lists and
 * scalars recursively, quoting every key and scalar as a string. parse uses one Json object as a
 * cursor: value looks at the next character and advances pos, building a DataMap for objects and a
 * DatasetList for arrays. The parsed value must cover the whole text.
 */
package com.ralsarex.appframework.data;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * IData/IDataset 的 JSON: {"K":"V",...} 与 [{...},...]; 标量一律写成字符串。
 */
class Json {

	private final String text;
	/**
	 * Index of the next unread character; every reader advances it, and fail reports it.
	 */
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json form = new Json(text);
		Object value = form.value();
		form.blank();
		// Non-blank text after the first value is rejected; for example, "{} x" fails.
		if (form.pos != text.length()) {
			throw form.fail();
		}
		return value;
	}

	static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Keys are written with String.valueOf, so a null key becomes the text "null".
				quote(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
				if (it.hasNext()) {
					out.append(',');
				}
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			for (Iterator it = ((List) value).iterator(); it.hasNext();) {
				write(it.next(), out);
				if (it.hasNext()) {
					out.append(',');
				}
			}
			out.append(']');
		} else {
			// Numbers and booleans are written as strings too, so 5 becomes "5" and reads back as
			// text.
			quote(value.toString(), out);
		}
	}

	private static void quote(String s, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		out.append('"');
	}

	private IllegalArgumentException fail() {
		return new IllegalArgumentException("bad data text at " + pos + ": " + text);
	}

	private void blank() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private Object value() {
		blank();
		if (pos >= text.length()) {
			throw fail();
		}
		char c = text.charAt(pos);
		if (c == '{') {
			pos++;
			DataMap map = new DataMap();
			blank();
			if (pos < text.length() && text.charAt(pos) == '}') {
				pos++;
				return map;
			}
			while (true) {
				blank();
				// Keys are read through value, so a key may be either a quoted string or a bare
				// word.
				Object key = value();
				blank();
				expect(':');
				map.put(key, value());
				blank();
				if (pos >= text.length()) {
					throw fail();
				}
				// The character after each member is consumed: '}' ends the object, and anything
				// other than ',' is an error.
				if (text.charAt(pos++) == '}') {
					return map;
				}
				if (text.charAt(pos - 1) != ',') {
					throw fail();
				}
			}
		}
		if (c == '[') {
			pos++;
			DatasetList list = new DatasetList();
			blank();
			if (pos < text.length() && text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(value());
				blank();
				if (pos >= text.length()) {
					throw fail();
				}
				if (text.charAt(pos++) == ']') {
					return list;
				}
				if (text.charAt(pos - 1) != ',') {
					throw fail();
				}
			}
		}
		if (c == '"') {
			return string();
		}
		// Any other token is read as a bare word up to the next ',', ':', '}' or ']' and then
		// trimmed. The word null becomes Java null; other words, such as 12 or true, stay strings.
		int start = pos;
		while (pos < text.length() && ",:}]".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		String word = text.substring(start, pos).trim();
		return "null".equals(word) ? null : word;
	}

	private void expect(char c) {
		if (pos >= text.length() || text.charAt(pos) != c) {
			throw fail();
		}
		pos++;
	}

	private String string() {
		expect('"');
		StringBuilder out = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return out.toString();
			}
			if (c == '\\') {
				char e = text.charAt(pos++);
				switch (e) {
				case 'n': out.append('\n'); break;
				case 'r': out.append('\r'); break;
				case 't': out.append('\t'); break;
				case 'b': out.append('\b'); break;
				case 'f': out.append('\f'); break;
				case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
				default: out.append(e);
				}
			} else {
				out.append(c);
			}
		}
		// Reached when the text ends before a closing quote.
		throw fail();
	}
}
