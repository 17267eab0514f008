/*
 * Writes, lists, archives and deletes staff operation log rows in TF_PLY_LOG. createOpLog takes a
 * new id from SecurityDAO on sdcen1 and inserts one row stamped with getSysTime and the context's
 * eparchy. backupLogs copies chosen rows into TF_PLY_H_LOG and deleteLogs removes them, so
 * archiving needs backupLogs to run before deleteLogs.
 */
package com.ralsarex.component.bean.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppEntity;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;

public class OPLogMgrDAO extends AppEntity
{
	public OPLogMgrDAO(PageData pd) throws Exception
	{
		super(pd);
	}

	public OPLogMgrDAO(PageData pd, String connName) throws Exception
	{
		super(pd, connName);
	}

	public String createOpLog(PageData pd, String staff_id, String log_code,
			String roleId) throws Exception
	{
		String log_id = new SecurityDAO(pd, "sdcen1")
				.getStaffLogId();
		IData data = new DataMap();
		data.put("LOG_ID", log_id);
		data.put("STAFF_ID", staff_id);
		data.put("LOG_CODE", log_code);
		data.put("EPARCHY_CODE", pd.getContext().getEpachyId());
		String sDate = this.getSysTime();
		data.put("LOG_TIME", sDate);
		// For a time string shaped yyyy-mm-dd..., characters 5 and 6 are the two month digits.
		String sMonth = sDate.substring(5, 7);
		data.put("LOG_MONTH", sMonth);

		this.insert("TF_PLY_LOG", data);
		return log_id;
	}

	public IDataset queryLogs(IData param, Pagination pagination)
			throws Exception
	{
		SQLParser parser = new SQLParser(param);
		parser
				.addSQL(" select LOG_ID,LOG_CODE,STAFF_ID,EPARCHY_CODE, to_char(LOG_TIME,'yyyy-mm-dd hh24:mi:ss') LOG_TIME from TF_PLY_LOG where 1=1 ");
		parser
				.addSQL(" and LOG_TIME  >=to_date(:START_DATE,'yyyy-mm-dd hh24:mi:ss') ");
		parser
				.addSQL(" and LOG_TIME  <=to_date(:END_DATE,'yyyy-mm-dd hh24:mi:ss') ");
		parser.addSQL(" and STAFF_ID = :OP_STAFF_ID ");
		parser.addSQL(" and LOG_CODE = :OP_TYPE ");
		return queryList(parser, pagination);
	}

	public void deleteLogs(PageData pd, String[] logs) throws Exception
	{
		IDataset dataset = new DatasetList();
		IData data;

		for (int i = 0; i < logs.length; i++)
		{
			data = new DataMap();
			data.put("LOG_ID", logs[i]);
			dataset.add(data);
		}

		this.delete("TF_PLY_LOG", dataset);
	}

	public void backupLogs(PageData pd, String[] logs) throws Exception
	{
		IDataset dataset = new DatasetList();
		IData data;

		for (int i = 0; i < logs.length; i++)
		{
			data = new DataMap();
			data.put("LOG_ID", logs[i]);
			dataset.add(data);
		}

		// Runs once per id in the batch; because no target column list is named, the selected
		// columns must match TF_PLY_H_LOG's columns in order.
		String sSql = "INSERT INTO TF_PLY_H_LOG SELECT LOG_ID,LOG_CODE,STAFF_ID,EPARCHY_CODE,LOG_TIME,LOG_MONTH FROM TF_PLY_LOG where 1=1 and LOG_ID=:LOG_ID";
		this.executeBatch(sSql, dataset);
	}

}
