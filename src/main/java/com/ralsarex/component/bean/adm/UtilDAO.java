/*
 * Data access helpers over the static parameter tables, user files, export settings and a system
 * parameter list, built on AppEntity queries. Each method either binds positional values into
 * fixed SQL or fills named :PARAMS through SQLParser from an IData map, and returns the rows, or
 * the first row, with null when empty, for single lookups. The tree methods compute NODE_COUNT
 * with HASNODE or DATA_TYPE columns so a caller can tell branch nodes from leaves.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

public class UtilDAO extends AppEntity{

	public UtilDAO(PageData pd) throws Exception {
		super(pd);
	}

	public UtilDAO(PageData pd, String connName) throws Exception {
		super(pd, connName);
	}
	
	/**
	 * 查询用户文件
	 * @param file_type
	 * @param pagination
	 * @return
	 * @throws Exception
	 */
	public IDataset queryFiles(String file_type, Pagination pagination) throws Exception {
		String sql = "select * from TD_M_FILE where FILE_TYPE = ? and FILE_KIND = '1' and CREA_STAFF = ? order by CREA_TIME desc";
		// Lists only files created by the staff in the current context with FILE_KIND '1', newest
		// first.
		return queryList(sql, new Object[] { file_type, pd.getContext().getStaffId() }, pagination);
	}

	public IData queryStaticTypeByDesc(IData param) throws Exception {
		SQLParser parser = new SQLParser(param);
		parser
				.addSQL(" select * from TD_S_STATIC_TYPE where TYPE_DESC = :TYPE_DESC ");
		parser.addSQL(" AND SUBSYS_CODE = :SUBSYS_CODE ");

		parser.addSQL(" AND TYPE_ID = :TYPE_ID ");
		IDataset dataset = this.queryList(parser);

		// Returns the first matching type row, or null when nothing matches.
		return (dataset.size() == 0) ? null : (IData) dataset.get(0);
	}

	public IData queryStaticByName(IData param) throws Exception {
		SQLParser parser = new SQLParser(param);
		parser.addSQL(" select * from TD_S_STATIC where TYPE_ID = :TYPE_ID ");
		parser.addSQL(" AND DATA_ID = :DATA_ID ");

		parser.addSQL(" AND DATA_NAME = :DATA_NAME ");
		IDataset dataset = this.queryList(parser);

		return (dataset.size() == 0) ? null : (IData) dataset.get(0);
	}

	public IDataset queryStaticParams(String type_id) throws Exception {
		return queryList(
				"select * from TD_S_STATIC where TYPE_ID = ? order by DATA_ID",
				new Object[] { type_id });
	}

	public IData queryStaticParam(String type_id) throws Exception {
		IData param = new DataMap();
		param.put("TYPE_ID", type_id);

		SQLParser parser = new SQLParser(param);
		// When TYPE_ID is '1' the child count is taken from entries of type 'SUBSYS_CODE'; HASNODE
		// is 0 for no children and 1 otherwise.
		parser.addSQL(" SELECT T.*,NODE_COUNT ,DECODE(NODE_COUNT,0,0,1) HASNODE FROM TD_S_STATIC_TYPE T,");
		parser
				.addSQL(" (SELECT COUNT(*) NODE_COUNT FROM TD_S_STATIC S WHERE S.TYPE_ID = DECODE(:TYPE_ID,'1','SUBSYS_CODE',:TYPE_ID)) CHILDS");

		parser.addSQL(" WHERE T.TYPE_ID = :TYPE_ID");

		return (this.queryList(parser).size() == 0) ? null : (IData) this
				.queryList(parser).get(0);
	}

	public IDataset queryStaticParamsByParentForTree(String parent_id,
			boolean isRoot) throws Exception {
		IData param = new DataMap();

		// The root level ignores parent_id and lists each entry of type SUBSYS_CODE with the
		// number of static types in that subsystem; the outer join keeps subsystems with none,
		// whose count is 0 and HASNODE 0.
		if (isRoot) {
			SQLParser parser = new SQLParser(param);
			parser
					.addSQL(" SELECT S.DATA_ID TYPE_ID,S.DATA_NAME TYPE_DESC,NODE_COUNT ,DECODE(NODE_COUNT,0,0,1) HASNODE FROM TD_S_STATIC_TYPE T,TD_S_STATIC S,");
			parser
					.addSQL(" (SELECT  DATA_ID,COUNT(SUBSYS_CODE) NODE_COUNT FROM TD_S_STATIC_TYPE B ,(SELECT DATA_ID FROM TD_S_STATIC WHERE TYPE_ID='SUBSYS_CODE') A WHERE A.DATA_ID = B.SUBSYS_CODE(+) GROUP BY DATA_ID) CHILDS");
			parser.addSQL(" WHERE T.TYPE_ID = S.TYPE_ID AND CHILDS.DATA_ID=S.DATA_ID");

			return queryList(parser);

		} else {
			// Below the root, the static types of subsystem parent_id are returned as leaves, with
			// NODE_COUNT and HASNODE fixed at 0.
			param.put("SUBSYS_CODE", parent_id);

			SQLParser parser = new SQLParser(param);
			parser.addSQL(" SELECT T.*,0 NODE_COUNT ,0 HASNODE FROM TD_S_STATIC_TYPE T");
			parser.addSQL(" WHERE T.SUBSYS_CODE = :SUBSYS_CODE");
			return queryList(parser);
		}
	}

	public IDataset queryExportInfo(String exportCode) throws Exception {
		return queryList(
				"select * from TD_M_EXPORT_PARAM where RSRV_TAG1='1' and EXPORT_CODE = ? ",
				new Object[] { exportCode });
	}

	public IDataset queryRedirectInfo() throws Exception {
		return queryList("select * from TD_S_SYSPARA_DEFLIST where EPARCHY_CODE = 'ZZZZ' and PARA_ATTR = '1000' and PARA_CODE1 = 'IS_CALL_4A_LOGIN' and PARA_CODE2 = '0' and PARA_VALUE1 = '1'");
	}

	public IDataset queryStaticTypes(String type_id) throws Exception {
		IData param = new DataMap();
		param.put("TYPE_ID", type_id);
		SQLParser parser = new SQLParser(param);
		parser.addSQL(" SELECT A.TYPE_ID, A.TYPE_DESC,");
		parser.addSQL(" DECODE(CHILDS.NODE_COUNT, 0, 0, CHILDS.NODE_COUNT) AS NODE_COUNT, ");
		parser.addSQL(" '3' AS DATA_TYPE");
		parser.addSQL(" FROM TD_S_STATIC_TYPE A,");
		parser
				.addSQL(" (SELECT TYPE_ID, COUNT(TYPE_ID) AS NODE_COUNT FROM TD_S_STATIC WHERE PDATA_ID IS NULL GROUP BY TYPE_ID) CHILDS");
		parser.addSQL(" WHERE A.TYPE_ID = CHILDS.TYPE_ID(+) ");
		parser.addSQL(" AND A.TYPE_ID = :TYPE_ID ");
		return this.queryList(parser);
	}

	public IDataset queryStaticParamsTreeByParent(String type_id,
			String pdata_id) throws Exception {
		IData param = new DataMap();
		param.put("TYPE_ID", type_id);
		param.put("PDATA_ID", pdata_id);

		SQLParser parser = new SQLParser(param);
		parser
				.addSQL(" SELECT A.DATA_ID AS TYPE_ID, A.DATA_NAME || '[' || A.DATA_ID || ']' AS TYPE_DESC,");
		parser
				.addSQL(" DECODE(CHILDS.NODE_COUNT, NULL, 0, CHILDS.NODE_COUNT) NODE_COUNT,");
		parser
				.addSQL(" DECODE(CHILDS.NODE_COUNT, NULL, '1', '2') DATA_TYPE");
		parser.addSQL(" FROM TD_S_STATIC A,");
		parser
				.addSQL(" (SELECT PDATA_ID, COUNT(DATA_ID) NODE_COUNT FROM TD_S_STATIC WHERE 1 = 1");
		parser.addSQL(" AND TYPE_ID = :TYPE_ID");
		parser.addSQL(" GROUP BY PDATA_ID) CHILDS");
		parser.addSQL(" WHERE A.DATA_ID = CHILDS.PDATA_ID(+)");
		// A null pdata_id selects top-level entries through IS NULL, because an equality test
		// against null matches no row in SQL.
		if (pdata_id == null)
			parser.addSQL(" AND A.PDATA_ID is null");
		else
			parser.addSQL(" AND A.PDATA_ID = :PDATA_ID");
		parser.addSQL(" AND A.TYPE_ID = :TYPE_ID");
		return this.queryList(parser);
	}

	public IDataset queryStaticParams(IData param, boolean pdata_nullable)
			throws Exception {
		SQLParser parser = new SQLParser(param);
		parser.addSQL(" SELECT * FROM TD_S_STATIC A WHERE 1=1");
		parser.addSQL(" AND A.TYPE_ID = :TYPE_ID");
		// With pdata_nullable set, a missing or empty PDATA_ID matches entries that have no
		// parent; otherwise PDATA_ID is compared by equality.
		if ((pdata_nullable) && ("".equals(param.getString("PDATA_ID", ""))))
			parser.addSQL(" AND A.PDATA_ID is null");
		else{
			parser.addSQL(" AND A.PDATA_ID = :PDATA_ID");
		}
		parser.addSQL(" AND A.DATA_ID = :DATA_ID");
		parser.addSQL(" AND A.SUBSYS_CODE = :SUBSYS_CODE");
		parser.addSQL(" AND A.EPARCHY_CODE = :EPARCHY_CODE");
		return this.queryList(parser);
	}
}
