package com.ralsarex.component.view;

import java.net.URLEncoder;

/** 测试用: 按客户端 Wade.coding.build 的格式拼 X_CODING_STR(行以 ';'、列以 ',' 分隔, 每个值 encodeURIComponent) */
public class CodingStr {

	/** rows: 每行的值以 '|' 分隔, X_TAG 在前 */
	public static String of(String... rows) throws Exception {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows.length; i++) {
			String[] values = rows[i].split("\\|", -1);
			for (int j = 0; j < values.length; j++) {
				out.append(j == 0 ? (i == 0 ? "" : ";") : ",").append(URLEncoder.encode(values[j], "UTF-8").replace("+", "%20"));
			}
		}
		return out.toString();
	}
}
