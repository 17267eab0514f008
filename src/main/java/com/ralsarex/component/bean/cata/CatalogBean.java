/*
 * Reads and maintains rows of the TD_M_CATALOG table, building a fresh CatalogDAO from the page
 * data on each call. A batch submit loads the parent catalog once, then inserts, deletes or saves
 * each row by its X_TAG. New rows take their path, level and type from that parent.
 */
package com.ralsarex.component.bean.cata;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

public class CatalogBean extends AppBean
{


	/**
	 * Builds a key map holding only CATA_ID and reads the row by primary key.
	 */
	public IData queryCatalog(PageData pd, String cata_id) throws Exception
	{
		CatalogDAO dao = new CatalogDAO(pd);
		IData data = new DataMap();
		data.put("CATA_ID", cata_id);

		return dao.queryByPK("TD_M_CATALOG", data);
	}

	@SuppressWarnings( { "unchecked", "static-access" })
	public void submitCatalogs(PageData pd, String parent_cata_id, IDataset dataset) throws Exception
	{
		CatalogDAO dao = new CatalogDAO(pd);
		IData pcatalog = queryCatalog(pd, parent_cata_id);
		for (int i = 0; i < dataset.size(); i++)
		{
			IData data = (IData) dataset.get(i);
			// X_TAG: 0 = insert, 1 = delete, 2 = save
			String x_tag = (String) data.get("X_TAG");

			// The checks are independent, and a tag other than "0", "1" or "2" leaves the row
			// untouched.
			if ("0".equals(x_tag))
			{
				String cata_id = dao.getSequence("SEQ_CATA_ID");
				// The path is the parent's path with the new id and a dash appended, so parent
				// "1-5-" and id "9" give "1-5-9-".
				String cata_frame = pcatalog.get("CATA_FRAME") + cata_id + "-";

				// The fields are written into the caller's row itself, so the dataset shows the
				// generated id and path afterwards.
				data.put("CATA_ID", cata_id);
				data.put("PARENT_CATA_ID", parent_cata_id);
				data.put("CATA_FRAME", cata_frame);
				data.put("CATA_TYPE", pcatalog.get("CATA_TYPE"));
				data.put("CATA_STATUS", CatalogFactory.CATALOG_STATUS_ACTIVE);
				// split drops the trailing empty piece, so "1-5-9-" has three parts and the level
				// becomes "30".
				data.put("CATA_LEVEL", String.valueOf(cata_frame.split("-").length * 10));
				data.put("CREATE_STAFF_ID", pd.getContext().getStaffId());
				data.put("DEPART_ID", pd.getContext().getDeptId());
				data.put("CITY_CODE", pd.getContext().getCityId());
				data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
				data.put("CREATE_TIME", common.getSysTime());
				dao.insert("TD_M_CATALOG", data);
			}
			if ("1".equals(x_tag))
			{
				dao.delete("TD_M_CATALOG", data);
			}
			if ("2".equals(x_tag))
			{
				dao.save("TD_M_CATALOG", data);
			}
		}
	}

	public IDataset queryCatalogsByParent(PageData pd, String cata_id) throws Exception
	{
		CatalogDAO dao = new CatalogDAO(pd);
		return dao.queryCatalogsByParent(cata_id);
	}

}
