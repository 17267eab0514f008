/*
 * Gathers what one request needs in a page: parameters merged from three layers, transfer values
 * handed to later pages, an AJAX reply, the visit context and lazily opened JDBC connections.
 * getParameters looks first at values from setParameter, then at the request-scoped transfer map,
 * then at the request itself. The request is read through the Tapestry cycle when one is present,
 * or through commons-fileupload for a plain multipart servlet request. getData snapshots all of
 * this once per instance, and setParameter keeps that snapshot in step afterwards. Connections are
 * cached by name and are ended through cleanupConnections or rollbackConnections.
 */
package com.ralsarex.webframework.tapestry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.multipart.DefaultMultipartDecoder;
import org.apache.tapestry.multipart.ValuePart;
import org.apache.tapestry.request.IUploadFile;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.syscomp.mwji.impl.HttpConnection;
import com.ralsarex.syscomp.mwji.impl.WSConnection;

/**
 * 页面数据: 一次请求的参数、传递值、AJAX 应答、访问上下文和数据库连接。
 * <p>连接按名称取自系统配置 database/&lt;name&gt;/url|user|password, 不自动提交;
 * cleanupConnections 提交并关闭, rollbackConnections 回滚。
 * <p>传递值(setTransfer*)存放在请求属性中, 同一请求中后续页面的 getParameter 先读到它们,
 * 模板以隐藏域把它们带入下一次请求(getTransfers)。
 */
public class BaseData {

	/** 请求属性: 传递值 */
	public static final String TRANSFER_ATTRIBUTE = "$pagedata$transfer";
	/** 分页参数名: 当前页 */
	public static final String PAGE_PARAM = "X_PAGE";
	/** 分页参数名: 总记录数(翻页时由页面带回, 不再重新计数) */
	public static final String COUNT_PARAM = "X_PAGE_COUNT";

	private static final Common common = Common.getInstance();

	private IRequestCycle cycle;
	private HttpServletRequest request;
	private BaseContext context;
	/**
	 * Connection cache keyed by configured name; an entry may hold a closed connection, which
	 * getDBConn replaces on next use.
	 */
	private Map dbConns = new HashMap();
	private String defaultLoginEparchy;
	private String routeEparchy;
	/**
	 * Values from setParameter. When there is no request, this map also serves as the transfer
	 * map, so the two layers merge in that case.
	 */
	private Map parameters = new HashMap();
	/**
	 * Null until first use; once built, even as an empty map, the upload body is not parsed again,
	 * since a servlet request body can be read only once.
	 */
	private Map multipart;
	/**
	 * Cached result of getData; null means it has not been built yet.
	 */
	private IData data;
	/**
	 * Holds either an IData or an IDataset; ProtectPage writes its toString as the whole response
	 * whenever it is non-null.
	 */
	private Object ajax;

	public BaseData() throws Exception {
	}

	public BaseData(IRequestCycle cycle) throws Exception {
		this.cycle = cycle;
		this.request = cycle.getRequestContext().getRequest();
	}

	public BaseData(HttpServletRequest request) throws Exception {
		this.request = request;
	}

	// ------------------------------------------------------------- 上下文

	public BaseContext getContext() {
		return context;
	}

	public void setContext(BaseContext context) {
		this.context = context;
	}

	public String getRouteEparchy() {
		return routeEparchy;
	}

	public void setRouteEparchy(String routeEparchy) {
		this.routeEparchy = routeEparchy;
	}

	public void setDefaultLoginEparchy(String eparchyCode) {
		this.defaultLoginEparchy = eparchyCode;
	}

	// ------------------------------------------------------------- 请求

	public HttpServletRequest getRequest() {
		return request;
	}

	/** Tapestry 请求的响应; 非 Tapestry 请求为 null */
	public HttpServletResponse getResponse() {
		return cycle == null ? null : cycle.getRequestContext().getResponse();
	}

	public HttpSession getSession() {
		return request.getSession();
	}

	public String getRemoteAddr() {
		return request == null ? null : request.getRemoteAddr();
	}

	private Map transfers() {
		// The map lives in a request attribute rather than a field, so every BaseData for the same
		// request and the page templates share one map. LinkedHashMap keeps insertion order for
		// the hidden fields written from it later.
		if (request == null) {
			return parameters;
		}
		Map transfers = (Map) request.getAttribute(TRANSFER_ATTRIBUTE);
		if (transfers == null) {
			transfers = new LinkedHashMap();
			request.setAttribute(TRANSFER_ATTRIBUTE, transfers);
		}
		return transfers;
	}

	/** 上传表单(非 Tapestry 请求)的各字段, 由 commons-fileupload 解析一次 */
	private Map multipart() throws Exception {
		if (multipart == null) {
			multipart = new LinkedHashMap();
			// Parsed only when there is no Tapestry cycle; Tapestry requests are read through the
			// cycle in requestValues instead.
			if (request != null && cycle == null && ServletFileUpload.isMultipartContent(request)) {
				ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
				upload.setHeaderEncoding(request.getCharacterEncoding());
				// Items are grouped per field name in arrival order, so a repeated field, or
				// several files under one name, gives a list with several entries.
				for (Iterator it = upload.parseRequest(request).iterator(); it.hasNext();) {
					FileItem item = (FileItem) it.next();
					List items = (List) multipart.get(item.getFieldName());
					if (items == null) {
						items = new ArrayList();
						multipart.put(item.getFieldName(), items);
					}
					items.add(item);
				}
			}
		}
		return multipart;
	}

	/**
	 * Returns null when there is no request or no value, never an empty array. In the multipart
	 * case file parts are skipped, so a name that has only file parts gives null rather than
	 * falling through to getParameterValues.
	 */
	private String[] requestValues(String name) throws Exception {
		if (request == null) {
			return null;
		}
		if (cycle != null) {
			return cycle.getRequestContext().getParameters(name);
		}
		List items = (List) multipart().get(name);
		if (items != null) {
			List values = new ArrayList();
			for (Iterator it = items.iterator(); it.hasNext();) {
				FileItem item = (FileItem) it.next();
				if (item.isFormField()) {
					// Form fields are decoded with the request's character encoding when it is
					// set; otherwise FileItem's own default decoding is used.
					String encoding = request.getCharacterEncoding();
					values.add(encoding == null ? item.getString() : item.getString(encoding));
				}
			}
			return values.isEmpty() ? null : (String[]) values.toArray(new String[0]);
		}
		return request.getParameterValues(name);
	}

	private List requestNames() throws Exception {
		List names = new ArrayList();
		if (request != null) {
			// A parsed multipart body replaces the servlet parameter names entirely. For a
			// non-multipart request, multipart() is empty and the servlet names are used.
			if (cycle == null && !multipart().isEmpty()) {
				names.addAll(multipart().keySet());
			} else {
				for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
					names.add(e.nextElement());
				}
				// Tapestry 解析的上传表单中的普通字段
				Map parts = (Map) request.getAttribute(DefaultMultipartDecoder.PART_MAP_ATTRIBUTE_NAME);
				// The iterator is null when Tapestry stored no part map, which ends the loop at
				// once. Only value parts are added, so uploaded files never appear as parameter
				// names, and names already listed are skipped.
				for (Iterator it = parts == null ? null : parts.entrySet().iterator(); it != null && it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					if (entry.getValue() instanceof ValuePart && !names.contains(entry.getKey())) {
						names.add(entry.getKey());
					}
				}
			}
		}
		return names;
	}

	/** 取值顺序: setParameter 设的值、本请求中的传递值、请求参数 */
	public String[] getParameters(String name) throws Exception {
		// A setParameter value hides a transfer of the same name, which in turn hides the request
		// value, even when the higher layer holds an empty string.
		Object value = parameters.get(name);
		if (value == null) {
			value = transfers().get(name);
		}
		if (value == null) {
			return requestValues(name);
		}
		// A single string is wrapped, so callers always get an array: a transfer of "7" returns
		// {"7"}.
		return value instanceof String[] ? (String[]) value : new String[] { (String) value };
	}

	public String getParameter(String name) throws Exception {
		String[] values = getParameters(name);
		// Only the first of several values is returned. A missing value or an empty array, such as
		// a transfer set to new String[0], gives null.
		return values == null || values.length == 0 ? null : values[0];
	}

	public String getParameter(String name, String defaultValue) throws Exception {
		String value = getParameter(name);
		// An empty string counts as missing: for X_PAGE="" the default is returned.
		return value == null || "".equals(value) ? defaultValue : value;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
		// Keeps an already built getData snapshot current; without this, a later getData would
		// still show the old value.
		if (data != null) {
			data.put(name, value);
		}
	}

	/** 全部参数: 单值为 String, 多值为 String[]; 同一请求内为同一对象 */
	public IData getData() throws Exception {
		// Built once and then reused, so transfers set after the first call do not appear in it,
		// unlike values from setParameter. A name can occur in more than one of the three lists,
		// but each occurrence writes the same resolved value. Names whose resolved value is null
		// or empty are left out.
		if (data == null) {
			data = new DataMap();
			List names = requestNames();
			names.addAll(transfers().keySet());
			names.addAll(parameters.keySet());
			for (Iterator it = names.iterator(); it.hasNext();) {
				String name = (String) it.next();
				String[] values = getParameters(name);
				if (values != null && values.length > 0) {
					// One value is stored as a String and several as a String[], so readers must
					// check the type.
					data.put(name, values.length == 1 ? values[0] : values);
				}
			}
		}
		return data;
	}

	/** 以 prefix_ 开头的参数, 名称不变(如 cond_X) */
	public IData getData(String prefix) throws Exception {
		return getData(prefix, false);
	}

	/** 以 prefix_ 开头的参数; trimPrefix 为真时去掉前缀 */
	public IData getData(String prefix, boolean trimPrefix) throws Exception {
		IData result = new DataMap();
		// The underscore is added here: prefix cond matches cond_X but not condX or cond itself.
		// With trimPrefix, cond_X is stored as X.
		String head = prefix + "_";
		for (Iterator it = getData().entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			if (name.startsWith(head)) {
				result.put(trimPrefix ? name.substring(head.length()) : name, entry.getValue());
			}
		}
		return result;
	}

	/** 收到的全部数据(参数与传递值) */
	public IData getReceiveData() throws Exception {
		// A new map on each call, so adding or removing entries here does not touch the cached
		// getData snapshot.
		IData result = new DataMap();
		result.putAll(getData());
		return result;
	}

	public FileItem getFileItem(String name) throws Exception {
		List items = (List) multipart().get(name);
		// Returns the first non-form part under name. Under a Tapestry request multipart() stays
		// empty, so the result is always null there.
		for (int i = 0; items != null && i < items.size(); i++) {
			FileItem item = (FileItem) items.get(i);
			if (!item.isFormField()) {
				return item;
			}
		}
		return null;
	}

	public IUploadFile getUploadFile(String name) {
		return cycle.getRequestContext().getUploadFile(name);
	}

	// ------------------------------------------------------------- 传递值

	public Map getTransfers() {
		return transfers();
	}

	public void setTransfer(String name, String value) {
		// Null becomes an empty string, so later pages see the name as present and getParameters
		// no longer falls back to the request value.
		transfers().put(name, value == null ? "" : value);
	}

	/** values 为 null 时传递空数组 */
	public void setTransfers(String name, String[] values) {
		transfers().put(name, values == null ? new String[0] : values);
	}

	/** 把本请求的参数 name 原样传递 */
	public void setTransfer(String name) throws Exception {
		// Copies the currently resolved value, including any setParameter or transfer override. An
		// absent parameter is not transferred at all, and a single value is stored as a plain
		// string.
		String[] values = getParameters(name);
		if (values != null) {
			transfers().put(name, values.length == 1 ? values[0] : values);
		}
	}

	public void setTransferData(IData values) {
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			// Only strings, string arrays and nulls are transferred, with null stored as an empty
			// string; other values, such as a nested IData, are skipped.
			if (value == null || value instanceof String || value instanceof String[]) {
				transfers().put(entry.getKey(), value == null ? "" : value);
			}
		}
	}

	/** 把本请求中以 prefix_ 开头的参数原样传递 */
	public void setTransferData(String prefix) throws Exception {
		setTransferData(getData(prefix, false));
	}

	// ------------------------------------------------------------- AJAX 应答

	public Object getAjax() {
		return ajax;
	}

	public void setAjaxString(String name, String value) {
		// Adds to an existing IData reply. If the current reply is absent or a dataset, a new map
		// is started and any dataset reply is dropped.
		IData reply = ajax instanceof IData ? (IData) ajax : new DataMap();
		reply.put(name, value);
		ajax = reply;
	}

	public void setAjaxData(IData value) {
		ajax = value;
	}

	public void setAjaxDataset(IDataset value) {
		ajax = value;
	}

	// ------------------------------------------------------------- 分页

	/** 由请求参数 X_PAGE(当前页, 默认 1)和 X_PAGE_COUNT(已知总数)得到的分页, 每页 size 行 */
	public Pagination getPagination(int size) throws Exception {
		// For X_PAGE=3 and X_PAGE_COUNT=250 the pagination starts at page 3 with count 250. On
		// page 1 the sent count is not set, and a value of 0 or below is raised to page 1. A
		// non-numeric X_PAGE throws NumberFormatException.
		int page = Integer.parseInt(getParameter(PAGE_PARAM, "1"));
		Pagination pagination = new Pagination(page < 1 ? 1 : page, size);
		String count = getParameter(COUNT_PARAM);
		if (count != null && !"".equals(count) && page > 1) {
			pagination.setCount(Integer.parseInt(count));
		}
		return pagination;
	}

	public Pagination getPagination() throws Exception {
		// Page size comes from project/pagesize, or 20 when it is unset.
		return getPagination(Integer.parseInt(common.getProperty("project/pagesize", "20")));
	}

	// ------------------------------------------------------------- 服务通道

	public com.ralsarex.syscomp.mwji.Connection getHttpConn(String svcLogicName, String eparchyCode) {
		return new HttpConnection();
	}

	public com.ralsarex.syscomp.mwji.Connection getWSConn(String svcLogicName, String eparchyCode) {
		return new WSConnection();
	}

	// ------------------------------------------------------------- 数据库连接

	public Map getDBConns() {
		return dbConns;
	}

	public void setDBConns(Map dbConns) {
		this.dbConns = dbConns;
	}

	/** 缺省连接名: database/route/&lt;登录地州&gt;, 否则 database/default */
	public String getDefaultDBConnName() throws Exception {
		// With login eparchy 0871 and database/route/0871 set to cen1, the name is cen1. A missing
		// or empty route, or no login eparchy, falls back to database/default.
		String name = defaultLoginEparchy == null ? null
				: common.getProperty("database/route/" + defaultLoginEparchy);
		return name == null || "".equals(name) ? common.getProperty("database/default") : name;
	}

	public Connection getDBConn() throws Exception {
		return getDBConn(getDefaultDBConnName());
	}

	public Connection getDBConn(String name) throws Exception {
		Connection conn = (Connection) dbConns.get(name);
		// A cached connection that has been closed is replaced by a new one under the same name.
		if (conn == null || conn.isClosed()) {
			Class.forName(common.getProperty("database/driver", "oracle.jdbc.OracleDriver"));
			String url = common.getProperty("database/" + name + "/url");
			if (url == null) {
				common.error("未配置数据库连接: " + name);
			}
			conn = DriverManager.getConnection(url, common.getProperty("database/" + name + "/user"),
					common.getProperty("database/" + name + "/password"));
			// Auto-commit is off, so all work on this connection forms one transaction, which ends
			// in cleanupConnections or rollbackConnections.
			conn.setAutoCommit(false);
			dbConns.put(name, conn);
		}
		return conn;
	}

	/** 提交并关闭全部连接 */
	public void cleanupConnections() throws Exception {
		// Every connection is attempted even after a failure, and one whose commit or close fails
		// is rolled back and closed where possible. The map is emptied either way, and the last
		// exception seen is rethrown once all connections have been handled.
		Exception failure = null;
		for (Iterator it = dbConns.values().iterator(); it.hasNext();) {
			Connection conn = (Connection) it.next();
			try {
				if (!conn.isClosed()) {
					conn.commit();
					conn.close();
				}
			} catch (Exception e) {
				failure = e;
				try {
					conn.rollback();
					conn.close();
				} catch (Exception ignored) {
					// 已记下首个错误, 继续关闭其余连接
				}
			}
		}
		dbConns.clear();
		if (failure != null) {
			throw failure;
		}
	}

	/** 回滚全部连接 */
	public void rollbackConnections() throws Exception {
		// Connections stay open and cached after rollback, so ProtectPage.detach later calls
		// cleanupConnections, which commits the now empty transaction and closes them.
		for (Iterator it = dbConns.values().iterator(); it.hasNext();) {
			Connection conn = (Connection) it.next();
			if (!conn.isClosed()) {
				conn.rollback();
			}
		}
	}
}
