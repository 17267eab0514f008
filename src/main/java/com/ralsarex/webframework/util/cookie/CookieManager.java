/*
 * Reads the named cookie from the request once, in the constructor, into an ordered map.
 * getAttribute, setAttribute and removeAttribute work only on that map. Nothing reaches the
 * browser until store() adds a new cookie to the response. Reading undoes the two layers of URL
 * encoding that store() applies, outer text first and then each name and value.
 */
package com.ralsarex.webframework.util.cookie;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 以一个 cookie 保存若干属性。cookie 值为 "名=值&名=值"(名与值各经 URL 编码)整体再经 URL 编码;
 * store() 把当前属性写回响应, 没有属性时删除该 cookie。
 */
public class CookieManager {

	private static final String ENCODING = "UTF-8";

	/** 保存一年 */
	private static final int MAX_AGE = 365 * 24 * 3600;

	private BaseData pd;
	private String name;
	private Map attributes = new LinkedHashMap();

	public CookieManager(BaseData pd, String name) throws Exception {
		this.pd = pd;
		this.name = name;
		Cookie[] cookies = pd.getRequest().getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			// If the request carries several cookies with this name, each is read, and later ones
			// overwrite keys from earlier ones.
			if (name.equals(cookies[i].getName()) && cookies[i].getValue() != null) {
				String[] pairs = URLDecoder.decode(cookies[i].getValue(), ENCODING).split("&");
				for (int j = 0; j < pairs.length; j++) {
					int eq = pairs[j].indexOf('=');
					// Pairs without = or with an empty name are ignored; a value may contain =,
					// since only the first one splits the pair.
					if (eq > 0) {
						attributes.put(URLDecoder.decode(pairs[j].substring(0, eq), ENCODING),
								URLDecoder.decode(pairs[j].substring(eq + 1), ENCODING));
					}
				}
			}
		}
	}

	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public void store() throws Exception {
		StringBuilder text = new StringBuilder();
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(URLEncoder.encode((String) entry.getKey(), ENCODING)).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : (String) entry.getValue(), ENCODING));
		}
		HttpServletRequest request = pd.getRequest();
		Cookie cookie = new Cookie(name, URLEncoder.encode(text.toString(), ENCODING));
		String path = request.getContextPath();
		// An empty context path, as for the root application, becomes /, so the cookie covers the
		// whole application either way.
		cookie.setPath(path == null || "".equals(path) ? "/" : path);
		// Max age 0 tells the browser to delete the cookie, which happens once every attribute has
		// been removed.
		cookie.setMaxAge(attributes.isEmpty() ? 0 : MAX_AGE);
		pd.getResponse().addCookie(cookie);
	}
}
