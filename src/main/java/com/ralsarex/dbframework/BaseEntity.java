/*
 * Runs SQL for one BaseData on a connection chosen by name, building a new DaoManager for every
 * call. The entity therefore holds no connection of its own and uses whatever connection the page
 * data returns at call time. The many overloads only normalise arguments: named values go as an
 * IData with the positional list null, positional values go as a list with the IData null, and
 * null inputs become empty ones. Paged queries count and then fetch; the sequence and time helpers
 * build short queries on dual.
 */
package com.ralsarex.dbframework;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 数据访问基类: 在页面数据的数据库连接(pd.getDBConn(连接名))上执行 SQL。
 * <p>SQL 中的 :NAME 从 IData 按名称取值, ? 与 :NAME 也可按出现顺序从数组/Parameter 取值。
 * 按表操作(insert/save/update/delete/queryByPK)的列与主键取自数据库元数据,
 * 数据中不是表的列的键被忽略, 显式给出的条件列代替主键。
 */
public class BaseEntity {

	protected Common common = Common.getInstance();
	protected Logger log = Logger.getLogger(getClass());

	private BaseData baseData;
	/**
	 * Null or empty means the page data's default connection, resolved on each call rather than at
	 * construction.
	 */
	private String connName;

	/** 缺省连接 */
	public BaseEntity(BaseData pd) throws Exception {
		this(pd, (String) null);
	}

	public BaseEntity(BaseData pd, String connName) throws Exception {
		this.baseData = pd;
		this.connName = connName;
	}

	/** 多个连接名时用第一个 */
	public BaseEntity(BaseData pd, String[] names) throws Exception {
		// A null or empty array falls back to the default connection.
		this(pd, names == null || names.length == 0 ? null : names[0]);
	}

	public BaseEntity(BaseData pd, String connName, String connType) throws Exception {
		this(pd, connName);
	}

	public BaseEntity(BaseData pd, String[] names, String mode) throws Exception {
		this(pd, names);
	}

	public BaseEntity(BaseData pd, String[] names, String mode, String connColl) throws Exception {
		this(pd, names);
	}

	public BaseData getBaseData() {
		return baseData;
	}

	/** 本对象使用的连接, 未指定名称时为缺省连接 */
	protected Connection getConnection() throws Exception {
		String name = connName == null || "".equals(connName) ? baseData.getDefaultDBConnName() : connName;
		return baseData.getDBConn(name);
	}

	protected DaoManager getDao() throws Exception {
		return new DaoManager(getConnection());
	}

	private static List list(Object[] values) {
		// Null becomes an empty mutable list; otherwise Arrays.asList gives a fixed-size view of
		// the caller's array.
		return values == null ? new ArrayList() : Arrays.asList(values);
	}

	// ------------------------------------------------------------- 查询

	public IDataset queryList(String sql) throws Exception {
		return getDao().queryList(sql, null, new ArrayList());
	}

	public IDataset queryList(String sql, IData param) throws Exception {
		// A null IData is replaced by an empty DataMap so that named binding always has a map to
		// read.
		return getDao().queryList(sql, param == null ? new DataMap() : param, null);
	}

	public IDataset queryList(String sql, Object[] param) throws Exception {
		return getDao().queryList(sql, null, list(param));
	}

	public IDataset queryList(String sql, String[] param) throws Exception {
		return getDao().queryList(sql, null, list(param));
	}

	public IDataset queryList(String sql, Parameter param) throws Exception {
		return getDao().queryList(sql, null, param == null ? new ArrayList() : param);
	}

	public IDataset queryList(SQLParser parser) throws Exception {
		return queryList(parser.getSQL(), parser.getParam());
	}

	public IDataset queryList(SQLParser parser, Pagination pagination) throws Exception {
		return queryList(parser.getSQL(), parser.getParam(), pagination);
	}

	public IDataset queryList(String sql, IData param, Pagination pagination) throws Exception {
		return queryPage(sql, param == null ? new DataMap() : param, null, pagination);
	}

	public IDataset queryList(String sql, Object[] param, Pagination pagination) throws Exception {
		return queryPage(sql, null, list(param), pagination);
	}

	public IDataset queryList(String sql, String[] param, Pagination pagination) throws Exception {
		return queryPage(sql, null, list(param), pagination);
	}

	/**
	 * 分页查询: 分页参数设了范围时先计数(已知总数时不再计数), 总数记入结果与分页参数, 再取该页;
	 * 否则取全部。
	 */
	private IDataset queryPage(String sql, IData named, List args, Pagination pagination) throws Exception {
		DaoManager dao = getDao();
		// With no pagination, or no range set, the whole result is returned and no count is run.
		if (pagination == null || !pagination.isRange()) {
			return dao.queryList(sql, named, args);
		}
		// When isNeedCount is false, the count already held by the pagination is reused, so later
		// pages skip recounting; either way the count is written back.
		int count = pagination.isNeedCount() ? dao.getCount(sql, named, args) : pagination.getCount();
		pagination.setCount(count);
		int start = pagination.getStart();
		// The bounds are start and start + size: for start 20 and size 10, the DAO is asked for 20
		// to 30.
		IDataset result = dao.queryPage(sql, named, args, start, start + pagination.getSize());
		// The total is also set on the page result, for callers that do not keep the pagination
		// object.
		result.setCount(count);
		return result;
	}

	public int getCount(String sql) throws Exception {
		return getDao().getCount(sql, null, new ArrayList());
	}

	public int getCount(String sql, IData param) throws Exception {
		return getDao().getCount(sql, param == null ? new DataMap() : param, null);
	}

	/**
	 * 执行存放的 SQL: 配置 sqlstore/&lt;ref&gt; 中的语句, 每行按 SQLParser 的规则取舍, 按名称绑定 param。
	 */
	public IDataset queryListBySqlstore(String ref, IData param) throws Exception {
		// The statement text comes from configuration under sqlstore/<ref>; a null ref or a blank
		// entry is reported through common.error.
		String sql = ref == null ? null : common.getProperty("sqlstore/" + ref);
		if (sql == null || "".equals(sql.trim())) {
			common.error("未配置的 SQL: " + ref);
		}
		SQLParser parser = new SQLParser(param);
		// Splitting on \r?\n handles both Windows and Unix line ends, and each line reaches the
		// parser separately.
		String[] lines = sql.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			parser.addSQL(lines[i]);
		}
		return queryList(parser);
	}

	// ------------------------------------------------------------- 更新

	public void executeUpdate(String sql) throws Exception {
		getDao().executeUpdate(sql, null, new ArrayList());
	}

	public int executeUpdate(String sql, IData param) throws Exception {
		return getDao().executeUpdate(sql, param == null ? new DataMap() : param, null);
	}

	public int executeUpdate(String sql, Object[] param) throws Exception {
		return getDao().executeUpdate(sql, null, list(param));
	}

	public int executeUpdate(String sql, String[] param) throws Exception {
		return getDao().executeUpdate(sql, null, list(param));
	}

	public int executeUpdate(String sql, Parameter param) throws Exception {
		return getDao().executeUpdate(sql, null, param == null ? new ArrayList() : param);
	}

	public int executeUpdate(SQLParser parser) throws Exception {
		return executeUpdate(parser.getSQL(), parser.getParam());
	}

	/** 每个 Parameter 为一行, 按位置绑定 */
	public void executeBatch(String sql, Parameter[] params) throws Exception {
		// A null array becomes an empty batch list.
		getDao().executeBatch(sql, params == null ? new ArrayList() : Arrays.asList(params));
	}

	/** 每个 IData 为一行, 按名称绑定 */
	public void executeBatch(String sql, IDataset params) throws Exception {
		getDao().executeBatch(sql, params);
	}

	// ------------------------------------------------------------- 按表操作

	public boolean insert(String table, IData data) throws Exception {
		// True when the DAO reports at least one row inserted.
		return getDao().insert(table, data) > 0;
	}

	public void insert(String table, IDataset dataset) throws Exception {
		getDao().insert(table, dataset);
	}

	/** 按主键更新 */
	public boolean update(String table, IData data) throws Exception {
		// Null keys and values make the DAO use the table's primary key, with the key values taken
		// from data.
		return getDao().update(table, data, null, null) > 0;
	}

	/** 按 keys = values 更新 data 中的列; values 为 null 时条件值取自 data */
	public boolean update(String table, IData data, String[] keys, String[] values) throws Exception {
		return getDao().update(table, data, keys, values) > 0;
	}

	/** 按主键更新, 没有更新到行时插入 */
	public boolean save(String table, IData data) throws Exception {
		return getDao().save(table, data, null, null);
	}

	/** 按 keys(值取自 data)更新, 没有更新到行时插入 */
	public boolean save(String table, IData data, String[] keys) throws Exception {
		return getDao().save(table, data, keys, null);
	}

	/** 按 keys = values 更新, 没有更新到行时插入(keys 的值一并插入) */
	public boolean save(String table, IData data, String[] keys, String[] values) throws Exception {
		return getDao().save(table, data, keys, values);
	}

	/** 按主键删除, 删除了行时为 true */
	public boolean delete(String table, IData data) throws Exception {
		return getDao().delete(table, data, null, null) > 0;
	}

	/** 按 keys(值取自 data)删除 */
	public boolean delete(String table, IData data, String[] keys) throws Exception {
		return getDao().delete(table, data, keys, null) > 0;
	}

	/** 按 keys = values 删除 */
	public void delete(String table, String[] keys, String[] values) throws Exception {
		getDao().delete(table, null, keys, values);
	}

	/** 逐行按主键删除 */
	public void delete(String table, IDataset dataset) throws Exception {
		getDao().delete(table, dataset, null);
	}

	/** 逐行按 keys 删除 */
	public void delete(String table, IDataset dataset, String[] keys) throws Exception {
		getDao().delete(table, dataset, keys);
	}

	/** 按主键(值取自 data)查一行, 没有时为 null */
	public IData queryByPK(String table, IData data) throws Exception {
		return getDao().queryByPK(table, data, null, null);
	}

	/** 按 keys(值取自 data)查一行 */
	public IData queryByPK(String table, IData data, String[] keys) throws Exception {
		return getDao().queryByPK(table, data, keys, null);
	}

	/** 按 keys = values 查一行 */
	public IData queryByPK(String table, String[] keys, String[] values) throws Exception {
		return getDao().queryByPK(table, null, keys, values);
	}

	// ------------------------------------------------------------- 序列与时间

	private static String checkName(String name) {
		// The name is concatenated into the SQL because a bind variable cannot name a sequence, so
		// it must look like an identifier: "SEQ_FILE_ID" or "OWNER.SEQ_X" pass, while anything
		// with spaces, quotes or semicolons raises IllegalArgumentException.
		if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_$#.]*")) {
			throw new IllegalArgumentException("invalid sequence name: " + name);
		}
		return name;
	}

	/** 序列的下一个值 */
	public String getSequence(String seqName) throws Exception {
		IDataset result = queryList("select " + checkName(seqName) + ".nextval SEQ_VALUE from dual");
		// The dual query returns exactly one row, read through the SEQ_VALUE alias.
		return result.getData(0).getString("SEQ_VALUE");
	}

	/** 地州的序列的下一个值(各地州共用一个库) */
	public String getSequence(String eparchyCode, String seqName) throws Exception {
		return getSequence(seqName);
	}

	/**
	 * 当前时间(按 format, Oracle 格式)接上左补齐到 length 位的序列值,
	 * 如 yyyyMMddHH24miss + 12 位: 20240501103000000000000042。
	 */
	public String getSequenceBySysDate(String eparchyCode, String seqName, String format, String length,
			String fill) throws Exception {
		// Format, length and fill are bound; length must parse as an integer, or
		// NumberFormatException is thrown before the query runs. With length 12, fill "0" and next
		// value 42, the tail is "000000000042"; Oracle's lpad cuts a longer value to its first 12
		// characters.
		IDataset result = queryList("select to_char(sysdate, ?) || lpad(" + checkName(seqName)
				+ ".nextval, ?, ?) SEQ_VALUE from dual", new Object[] { format, Integer.valueOf(length), fill });
		return result.getData(0).getString("SEQ_VALUE");
	}

	/** 数据库当前时间 yyyy-MM-dd HH:mm:ss */
	public String getSysTime() throws Exception {
		// Uses the database clock, not the application server's.
		IDataset result = queryList("select to_char(sysdate, 'yyyy-mm-dd hh24:mi:ss') SYS_TIME from dual");
		return result.getData(0).getString("SYS_TIME");
	}
}
