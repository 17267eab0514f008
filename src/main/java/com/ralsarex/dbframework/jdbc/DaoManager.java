/*
 * Runs SQL on one connection supplied by the caller. Every statement path parses the SQL with
 * DaoHelper.parse, prepares it, binds values through bind and setValue from either a named map or
 * a positional list, and turns result rows into upper-case text maps through read and getValue.
 * The table methods (insert, update, save, delete, queryByPK) read columns and primary keys once
 * per database URL and table into a static cache shared by all instances, then build positional
 * SQL and reuse executeUpdate, executeBatch or queryList. The class never commits or closes the
 * connection.
 */
package com.ralsarex.dbframework.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

/**
 * 在一个 JDBC 连接上执行 SQL。
 * <p>SQL 中的 :NAME 按名称从 IData 取值, 或与 ? 一起按出现顺序从参数列表取值;
 * 取值为 null 或 "" 时绑定 NULL。查询结果的每行为 DataMap: 列名大写, 值为文本
 * (日期 yyyy-MM-dd HH:mm:ss, 数字为普通写法, CLOB 为其文本), 空值为 null。
 * <p>insert/update/delete/queryByPK 的列与主键取自数据库元数据(按表缓存)。
 */
public class DaoManager {

	private static final Logger log = Logger.getLogger(DaoManager.class);

	/** 表结构缓存: 连接 URL/表名 -> Table */
	private static final Map tables = new Hashtable();

	private Connection conn;

	public DaoManager(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	// ------------------------------------------------------------- 查询与更新

	public IDataset queryList(String sql) throws Exception {
		return queryList(sql, null, null);
	}

	public IDataset queryList(String sql, List param) throws Exception {
		return queryList(sql, null, param);
	}

	public int executeUpdate(String sql, List param) throws Exception {
		return executeUpdate(sql, null, param);
	}

	/**
	 * 查询。named 不为 null 时按名称绑定, 否则按位置从 args 绑定。
	 */
	public IDataset queryList(String sql, IData named, List args) throws SQLException {
		List names = new ArrayList();
		String jdbcSql = DaoHelper.parse(sql, names);
		if (log.isDebugEnabled()) {
			log.debug("query: " + sql);
		}
		PreparedStatement stmt = conn.prepareStatement(jdbcSql);
		try {
			bind(stmt, names, named, args);
			ResultSet rs = stmt.executeQuery();
			try {
				return read(rs);
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}

	public int executeUpdate(String sql, IData named, List args) throws SQLException {
		List names = new ArrayList();
		String jdbcSql = DaoHelper.parse(sql, names);
		if (log.isDebugEnabled()) {
			log.debug("update: " + sql);
		}
		PreparedStatement stmt = conn.prepareStatement(jdbcSql);
		try {
			bind(stmt, names, named, args);
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}

	/** 批量执行: rows 的每个元素为一行参数, IData 按名称绑定, List 按位置绑定 */
	public int[] executeBatch(String sql, List rows) throws SQLException {
		// An empty or null row list returns an empty array without preparing a statement.
		if (rows == null || rows.isEmpty()) {
			return new int[0];
		}
		List names = new ArrayList();
		String jdbcSql = DaoHelper.parse(sql, names);
		if (log.isDebugEnabled()) {
			log.debug("batch(" + rows.size() + "): " + sql);
		}
		PreparedStatement stmt = conn.prepareStatement(jdbcSql);
		try {
			for (Iterator it = rows.iterator(); it.hasNext();) {
				Object row = it.next();
				// Each row picks its own binding mode, so IData and List rows may be mixed in one
				// batch.
				if (row instanceof IData) {
					bind(stmt, names, (IData) row, null);
				} else {
					bind(stmt, names, null, (List) row);
				}
				stmt.addBatch();
			}
			return stmt.executeBatch();
		} finally {
			stmt.close();
		}
	}

	/** 记录数: select count(1) from (sql) */
	public int getCount(String sql, IData named, List args) throws SQLException {
		// ROW_COUNT comes back as text through read, which upper-cases labels, so the upper-case
		// lookup matches.
		IDataset result = queryList("select count(1) ROW_COUNT from (" + sql + ")", named, args);
		return Integer.parseInt(result.getData(0).getString("ROW_COUNT"));
	}

	/** 取第 start+1 到第 end 行 */
	public IDataset queryPage(String sql, IData named, List args, int start, int end) throws SQLException {
		// The caller's named values are copied into a new map so getPagingSql's bound entries do
		// not land in the caller's IData.
		IData bounds = new DataMap();
		if (named != null) {
			bounds.putAll(named);
		}
		String pagingSql = DaoHelper.getPagingSql(sql, bounds, start, end);
		List pageArgs = null;
		if (named == null) {
			pageArgs = new ArrayList();
			if (args != null) {
				pageArgs.addAll(args);
			}
			// 内层语句之后依次是上界、下界
			int slots = countSlots(sql);
			// Args beyond the inner query's slots are dropped so the bounds land in the last two
			// positions.
			while (pageArgs.size() > slots) {
				pageArgs.remove(pageArgs.size() - 1);
			}
			pageArgs.add(bounds.get(DaoHelper.PAGING_MAX));
			pageArgs.add(bounds.get(DaoHelper.PAGING_MIN));
		}
		IDataset rows = queryList(pagingSql, named == null ? null : bounds, pageArgs);
		for (int i = 0; i < rows.size(); i++) {
			((Map) rows.get(i)).remove("ROWNUM_");
		}
		return rows;
	}

	private static int countSlots(String sql) {
		List names = new ArrayList();
		DaoHelper.parse(sql, names);
		return names.size();
	}

	// ------------------------------------------------------------- 绑定与读取

	private void bind(PreparedStatement stmt, List names, IData named, List args) throws SQLException {
		// Entry i of names binds to JDBC index i + 1.
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			Object value;
			if (named != null) {
				// In named mode a ? has no name to look up, so it fails instead of binding.
				if (name == null) {
					throw new SQLException("SQL 含有位置参数 ?, 但只给了命名参数");
				}
				value = named.get(name);
			} else {
				// In positional mode every slot, :NAME included, takes the argument at its
				// position; extra arguments are ignored.
				if (args == null || i >= args.size()) {
					throw new SQLException("SQL 参数不足: 需要 " + names.size() + " 个, 只给了 "
							+ (args == null ? 0 : args.size()) + " 个");
				}
				value = args.get(i);
			}
			setValue(stmt, i + 1, value);
		}
	}

	static void setValue(PreparedStatement stmt, int index, Object value) throws SQLException {
		// A String[] binds as one comma-joined string: {"a", "b"} becomes "a,b".
		if (value instanceof String[]) {
			value = String.join(",", (String[]) value);
		}
		// Null and the empty string both bind as SQL NULL.
		if (value == null || "".equals(value)) {
			stmt.setNull(index, Types.VARCHAR);
		} else if (value instanceof String) {
			stmt.setString(index, (String) value);
		} else if (value instanceof java.util.Date && !(value instanceof Timestamp)
				&& !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
			stmt.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else {
			stmt.setObject(index, value);
		}
	}

	private IDataset read(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		String[] labels = new String[n];
		int[] types = new int[n];
		for (int i = 0; i < n; i++) {
			// Labels are upper-cased, so callers look up columns in upper case whatever the driver
			// returns.
			labels[i] = md.getColumnLabel(i + 1).toUpperCase();
			types[i] = md.getColumnType(i + 1);
		}
		IDataset result = new DatasetList();
		// One formatter per call keeps this non-thread-safe class from being shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		while (rs.next()) {
			IData row = new DataMap();
			for (int i = 0; i < n; i++) {
				row.put(labels[i], getValue(rs, i + 1, types[i], format));
			}
			result.add(row);
		}
		return result;
	}

	private static String getValue(ResultSet rs, int index, int type, SimpleDateFormat format) throws SQLException {
		switch (type) {
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			// DATE columns are read as timestamps, so their time of day survives and prints as
			// yyyy-MM-dd HH:mm:ss.
			Timestamp time = rs.getTimestamp(index);
			return time == null ? null : format.format(time);
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			BigDecimal number = rs.getBigDecimal(index);
			if (number == null) {
				return null;
			}
			// Numbers lose trailing zeros and exponent notation: 12.500 gives "12.5", 1E+3 gives
			// "1000", and any zero gives "0".
			return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
		default:
			// All other types, such as character columns, come back through getString.
			return rs.getString(index);
		}
	}

	// ------------------------------------------------------------- 按表操作

	/** 表结构: 列(按顺序)、列类型、主键列 */
	public static class Table {
		public String name;
		public List columns = new ArrayList();
		public Map types = new Hashtable();
		public List keys = new ArrayList();

		public boolean hasColumn(String column) {
			return types.containsKey(column.toUpperCase());
		}
	}

	/** 表结构, 取自数据库元数据; 表名不分大小写 */
	public Table getTable(String table) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		String cacheKey = md.getURL() + "/" + table.toUpperCase();
		Table info = (Table) tables.get(cacheKey);
		if (info != null) {
			return info;
		}
		info = new Table();
		String escape = md.getSearchStringEscape();
		// The upper-case name is tried first, then the name as given, stopping at the first that
		// yields columns; "emp" tries "EMP" and then "emp".
		String[] candidates = { table.toUpperCase(), table };
		String schema = null;
		for (int c = 0; c < candidates.length && info.columns.isEmpty(); c++) {
			// getColumns takes a LIKE pattern, so _ and % are escaped to match them literally.
			String pattern = escape == null ? candidates[c]
					: candidates[c].replace("_", escape + "_").replace("%", escape + "%");
			ResultSet rs = md.getColumns(null, null, pattern, null);
			try {
				while (rs.next()) {
					// The pattern may still match other table names, so only an exact name match
					// is kept.
					if (!candidates[c].equals(rs.getString("TABLE_NAME"))) {
						continue;
					}
					String tableSchema = rs.getString("TABLE_SCHEM");
					// The first schema seen wins; same-named tables in other schemas are skipped,
					// and the primary key lookup below uses that schema and matched name.
					if (schema == null) {
						schema = tableSchema;
						info.name = candidates[c];
					} else if (!schema.equals(tableSchema)) {
						continue;
					}
					String column = rs.getString("COLUMN_NAME").toUpperCase();
					info.columns.add(column);
					info.types.put(column, Integer.valueOf(rs.getInt("DATA_TYPE")));
				}
			} finally {
				rs.close();
			}
		}
		if (info.columns.isEmpty()) {
			throw new SQLException("表不存在: " + table);
		}
		ResultSet rs = md.getPrimaryKeys(null, schema, info.name);
		try {
			// A TreeMap keyed by KEY_SEQ puts composite key columns in declared order.
			Map keys = new java.util.TreeMap();
			while (rs.next()) {
				keys.put(Integer.valueOf(rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME").toUpperCase());
			}
			info.keys.addAll(keys.values());
		} finally {
			rs.close();
		}
		// Only a table that was found is cached; a missing table throws above and is looked up
		// again next time.
		tables.put(cacheKey, info);
		return info;
	}

	/** 以大写键取值的视图; 键本身为大写者优先 */
	private static Map upper(Map data) {
		Map result = new java.util.HashMap();
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = String.valueOf(entry.getKey());
			String upperKey = key.toUpperCase();
			if (key.equals(upperKey) || !result.containsKey(upperKey)) {
				result.put(upperKey, entry.getValue());
			}
		}
		return result;
	}

	/** data 中属于表的列(按表的列顺序) */
	private static List dataColumns(Table table, Map values) {
		List columns = new ArrayList();
		for (Iterator it = table.columns.iterator(); it.hasNext();) {
			String column = (String) it.next();
			if (values.containsKey(column)) {
				columns.add(column);
			}
		}
		return columns;
	}

	/** 条件列: keys 为 null 时取主键 */
	private static String[] keyColumns(Table table, String[] keys) throws SQLException {
		if (keys == null) {
			if (table.keys.isEmpty()) {
				throw new SQLException("表 " + table.name + " 没有主键");
			}
			return (String[]) table.keys.toArray(new String[0]);
		}
		String[] result = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			result[i] = keys[i].toUpperCase();
		}
		return result;
	}

	private static String where(String[] keys) {
		StringBuilder sql = new StringBuilder(" where ");
		for (int i = 0; i < keys.length; i++) {
			sql.append(i == 0 ? "" : " and ").append(keys[i]).append(" = ?");
		}
		return sql.toString();
	}

	/** 条件值: values 为 null 时取自 data */
	private static List keyValues(String[] keys, String[] values, Map data) {
		List result = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			// When values is given it needs an entry for every key; otherwise each key's value
			// comes from data, which must use upper-case keys.
			result.add(values != null ? values[i] : data.get(keys[i]));
		}
		return result;
	}

	private static class SqlStatement {
		String sql;
		List args = new ArrayList();
	}

	private SqlStatement insertStatement(Table table, Map data) throws SQLException {
		List columns = dataColumns(table, data);
		if (columns.isEmpty()) {
			throw new SQLException("没有表 " + table.name + " 的列可插入");
		}
		SqlStatement stmt = new SqlStatement();
		StringBuilder sql = new StringBuilder("insert into ").append(table.name).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(columns.get(i));
			marks.append(i == 0 ? "?" : ", ?");
			// Arguments follow the same column order as the column list and the ? marks.
			stmt.args.add(data.get(columns.get(i)));
		}
		stmt.sql = sql.append(") values (").append(marks).append(")").toString();
		return stmt;
	}

	private SqlStatement deleteStatement(Table table, Map data, String[] keys, String[] values) throws SQLException {
		String[] keyColumns = keyColumns(table, keys);
		SqlStatement stmt = new SqlStatement();
		stmt.sql = "delete from " + table.name + where(keyColumns);
		stmt.args = keyValues(keyColumns, values, data);
		return stmt;
	}

	public int insert(String table, IData data) throws SQLException {
		SqlStatement stmt = insertStatement(getTable(table), upper(data));
		return executeUpdate(stmt.sql, null, stmt.args);
	}

	/** 逐行插入(批量); 列集合相同的行共用一条语句 */
	public void insert(String table, IDataset dataset) throws SQLException {
		Table info = getTable(table);
		Map batches = new java.util.LinkedHashMap();
		for (int i = 0; i < dataset.size(); i++) {
			SqlStatement stmt = insertStatement(info, upper(dataset.getData(i)));
			List rows = (List) batches.get(stmt.sql);
			if (rows == null) {
				rows = new ArrayList();
				batches.put(stmt.sql, rows);
			}
			rows.add(stmt.args);
		}
		for (Iterator it = batches.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			executeBatch((String) entry.getKey(), (List) entry.getValue());
		}
	}

	/**
	 * 更新 data 中属于表的列, 条件为 keys = values。
	 * keys 为 null 取主键; values 为 null 时条件值取自 data, 条件列不在 set 之中。
	 */
	public int update(String table, IData data, String[] keys, String[] values) throws SQLException {
		Table info = getTable(table);
		Map row = upper(data);
		String[] keyColumns = keyColumns(info, keys);
		List columns = dataColumns(info, row);
		if (values == null) {
			for (int i = 0; i < keyColumns.length; i++) {
				// With values null the key columns supply the where values, so they are left out
				// of the set list.
				columns.remove(keyColumns[i]);
			}
		}
		List args = new ArrayList();
		StringBuilder sql = new StringBuilder("update ").append(info.name).append(" set ");
		if (columns.isEmpty()) {
			// 没有可改的列: 条件列置为原值, 只为得到匹配的行数
			sql.append(keyColumns[0]).append(" = ").append(keyColumns[0]);
		}
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
			args.add(row.get(columns.get(i)));
		}
		sql.append(where(keyColumns));
		// Set values come first and key values after, matching the order of the ? marks.
		args.addAll(keyValues(keyColumns, values, row));
		return executeUpdate(sql.toString(), null, args);
	}

	/** 先按条件更新, 没有更新到行时插入(条件值写入插入的行) */
	public boolean save(String table, IData data, String[] keys, String[] values) throws SQLException {
		if (update(table, data, keys, values) > 0) {
			return true;
		}
		IData row = new DataMap(data);
		if (keys != null && values != null) {
			for (int i = 0; i < keys.length; i++) {
				// Keys are put in upper case so upper() takes them over any differently spelled
				// key of the same column already in data.
				row.put(keys[i].toUpperCase(), values[i]);
			}
		}
		return insert(table, row) > 0;
	}

	public int delete(String table, IData data, String[] keys, String[] values) throws SQLException {
		// data may be null only when values supplies every key value.
		SqlStatement stmt = deleteStatement(getTable(table), data == null ? new java.util.HashMap() : upper(data), keys,
				values);
		return executeUpdate(stmt.sql, null, stmt.args);
	}

	/** 逐行删除(批量), 条件取自每行 */
	public void delete(String table, IDataset dataset, String[] keys) throws SQLException {
		Table info = getTable(table);
		List rows = new ArrayList();
		String sql = null;
		for (int i = 0; i < dataset.size(); i++) {
			SqlStatement stmt = deleteStatement(info, upper(dataset.getData(i)), keys, null);
			sql = stmt.sql;
			rows.add(stmt.args);
		}
		if (sql != null) {
			executeBatch(sql, rows);
		}
	}

	/** 按条件查询一行, 没有时为 null */
	public IData queryByPK(String table, IData data, String[] keys, String[] values) throws SQLException {
		Table info = getTable(table);
		String[] keyColumns = keyColumns(info, keys);
		IDataset result = queryList("select * from " + info.name + where(keyColumns), null,
				keyValues(keyColumns, values, data == null ? new java.util.HashMap() : upper(data)));
		// Only the first matching row is returned.
		return result.isEmpty() ? null : result.getData(0);
	}
}
