/*
 * Data access for knowledge records, bound to the sdcen1 connection unless told otherwise.
 * queryKnowledges joins knowledge rows to their catalogs through the link table, filters them with
 * named parameters from the param map, and returns one page of results, newest first.
 */
package com.ralsarex.component.bean.know;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

/**
 * 知识库操作类.
 * 
 */
public class KnowledgeDAO extends AppEntity {

	public KnowledgeDAO(PageData pd) throws Exception {
		super(pd, "sdcen1");
	}

	public KnowledgeDAO(PageData pd, String connName) throws Exception {
		super(pd, connName);
	}

	public IDataset queryKnowledges(IData param, Pagination pagination) throws Exception {
		SQLParser parser = new SQLParser(param);
		parser.addSQL("select know.*, cata.CATA_ID, cata.CATA_NAME from TF_F_CATALOG_KNOWLEDGE cataknow, TF_F_KNOWLEDGE know, TD_M_CATALOG cata");
		parser.addSQL(" where cataknow.KNOW_ID = know.KNOW_ID");
		parser.addSQL(" and cataknow.CATA_ID = cata.CATA_ID");
		parser.addSQL(" and know.CREATE_TIME >= to_date(:START_DATE, 'yyyy-mm-dd')");
		// Adding one day makes END_DATE inclusive: an END_DATE of day d matches times up to
		// midnight after d.
		parser.addSQL(" and know.CREATE_TIME < to_date(:END_DATE, 'yyyy-mm-dd') + 1");
		parser.addSQL(" and know.KNOW_CLASS = :KNOW_CLASS");
		parser.addSQL(" and know.KNOW_TYPE = :KNOW_TYPE");
		parser.addSQL(" and know.KNOW_STATUS = :KNOW_STATUS");
		// Title, keyword, content and attachment filters are substring matches.
		parser.addSQL(" and know.KNOW_TITLE like '%' || :KNOW_TITLE || '%'");
		parser.addSQL(" and know.KNOW_VERSION = :KNOW_VERSION");
		parser.addSQL(" and know.KNOW_KEYWORD like '%' || :KNOW_KEYWORD || '%'");
		parser.addSQL(" and know.KNOW_CONTENT like '%' || :KNOW_CONTENT || '%'");
		parser.addSQL(" and know.KNOW_ATTACH like '%' || :KNOW_ATTACH || '%'");
		// Keeps the catalog given by CATA_ID and every catalog whose CATA_FRAME starts with its
		// frame.
		parser.addSQL(" and exists (select CATA_ID from TD_M_CATALOG where CATA_ID = cataknow.CATA_ID and CATA_FRAME like (select CATA_FRAME from TD_M_CATALOG where CATA_ID = :CATA_ID) || '%')");
		parser.addSQL(" order by know.CREATE_TIME desc");
		return queryList(parser, pagination);
	}

}
