package com.ralsarex.webframework.tapestry.components.util;

import java.net.URLDecoder;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

/**
 * 页面输出与参数文本的公共功能。
 */
public class UtilFactory {

	/**
	 * 参数文本 "名=值&名=值" 转成数据, 值按 UTF-8 作 URL 解码; 开头的 & 与无 = 的段忽略。
	 * 例如 "&A=1&B=x%20y" 得 {A=1, B=x y}。
	 */
	public static IData getDataByStr(String str) throws Exception {
		IData data = new DataMap();
		if (str == null) {
			return data;
		}
		String[] items = str.split("&");
		for (int i = 0; i < items.length; i++) {
			int eq = items[i].indexOf('=');
			if (eq > 0) {
				data.put(items[i].substring(0, eq).trim(), URLDecoder.decode(items[i].substring(eq + 1), "UTF-8"));
			}
		}
		return data;
	}

	/** 访问上下文的属性文本(BaseContext.toString 已是 名="值" 的形式), 用在 &lt;meta id="pagecontext" .../&gt; 中 */
	public static String getVisitStr(String visit) {
		return visit == null ? "" : visit;
	}

	/** 脚本文件地址, 带发布号以免浏览器用旧的缓存: "a.js" 与 "3" 得 "a.js?v=3"; 无发布号时原样 */
	public static String getScriptFile(String file, String releaseNo) {
		return releaseNo == null || "".equals(releaseNo) ? file : file + "?v=" + releaseNo;
	}
}
