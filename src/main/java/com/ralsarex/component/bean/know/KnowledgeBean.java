/*
 * Knowledge-record service: each method builds a KnowledgeDAO from the page data and turns a page
 * request into reads or writes on TF_F_KNOWLEDGE and its TF_F_CATALOG_KNOWLEDGE catalog link
 * table. Creation stamps the id, class, status, creator, department, city, eparchy and time
 * itself, so the caller's map needs only content fields and CATA_ID.
 */
package com.ralsarex.component.bean.know;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;

/**
 * 知识库操作类.
 * 
 */
public class KnowledgeBean extends AppBean {

	/**
	 * Fills the caller's map in place and writes it twice, first as the knowledge row and then as
	 * the catalog link row, both sharing the new KNOW_ID from SEQ_KNOW_ID.
	 */
	public void createKnowledge(PageData pd, IData data) throws Exception {
		KnowledgeDAO dao = new KnowledgeDAO(pd);
		String cata_id = (String) data.get("CATA_ID");
		String know_id = dao.getSequence("SEQ_KNOW_ID");
		data.put("KNOW_ID", know_id);
		data.put("KNOW_CLASS", KnowledgeFactory.KNOWLDEGE_CLASS_REPOSITORY);
		data.put("KNOW_STATUS", KnowledgeFactory.KNOWLDEGE_STATUS_EDITABLE);
		data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
		data.put("DEPART_ID", pd.getContext().getDeptId());
		data.put("CITY_CODE", pd.getContext().getCityId());
		data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		data.put("CREATE_TIME", common.getSysTime());
		dao.insert("TF_F_KNOWLEDGE", data);
		// Puts back the CATA_ID read at the start so the link row gets the caller's catalog id.
		data.put("CATA_ID", cata_id);
		dao.insert("TF_F_CATALOG_KNOWLEDGE", data);
	}

	public void updateKnowledge(PageData pd, IData data) throws Exception {
		KnowledgeDAO dao = new KnowledgeDAO(pd);
		dao.save("TF_F_KNOWLEDGE", data);
	}
	
	public void deleteKnowledge(PageData pd, String cata_id, String know_id) throws Exception {
		KnowledgeDAO dao = new KnowledgeDAO(pd);
		IData data = new DataMap();
		data.put("CATA_ID", cata_id);
		data.put("KNOW_ID", know_id);
		dao.delete("TF_F_KNOWLEDGE", data);
		dao.delete("TF_F_CATALOG_KNOWLEDGE", data);
	}

	public IData queryKnowledge(PageData pd, String know_id) throws Exception {
		KnowledgeDAO dao = new KnowledgeDAO(pd);
		IData data = new DataMap();
		data.put("KNOW_ID", know_id);
		return dao.queryByPK("TF_F_KNOWLEDGE", data);
	}
	
	public IDataset queryKnowledges(PageData pd, IData param, Pagination pagination) throws Exception {
		KnowledgeDAO dao = new KnowledgeDAO(pd);
		return dao.queryKnowledges(param, pagination);
	}

}
