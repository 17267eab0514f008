/*
 * Page for querying, deleting, backing up and exporting operation log records through OPLogMgrDAO.
 * The staff id, operation type and date range from the request form the query. Delete and backup
 * act on the checked log_id values and then rerun queryLog with the same request parameters.
 * Export runs the same query without pagination and writes an Excel file using the
 * component/adm/LogsList.xml template.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.OPLogMgrDAO;
import com.ralsarex.webframework.util.parser.ExcelParser;

import org.apache.tapestry.IRequestCycle;

/**
 * 操作日志管理
 */
public abstract class OPLogMgr extends AppPage
{
	public abstract void setInfos(IDataset infos);

	public abstract void setAllonline(IData allonline);

	/**
	 * 查询日志
	 */
	public void queryLog(IRequestCycle rc) throws Exception
	{
		// 获取页面上的信息
		PageData pd = getPageData();
		OPLogMgrDAO dao = new OPLogMgrDAO(pd);

		IData param = new DataMap();

		String sStaffId = pd.getParameter("OP_STAFF_ID");
		String sOP_TYPE = pd.getParameter("OP_TYPE");
		String sStartDate = pd.getParameter("START_DATE");
		String sEndDate = pd.getParameter("END_DATE");

		param.put("OP_STAFF_ID", sStaffId);
		param.put("OP_TYPE", sOP_TYPE);
		param.put("START_DATE", sStartDate);

		// The end date is extended to the last second of that day so that records from the whole
		// end day match; here it is appended whatever the value's length.
		sEndDate = sEndDate + " 23:59:59";
		param.put("END_DATE", sEndDate);

		IDataset dsLogs = dao.queryLogs(param, pd.getPagination());
		setInfos(dsLogs);
		// The query parameters, including the extended end date, are stored so that the page can
		// show them again.
		setAllonline(param);
	}

	/**
	 * 删除日志
	 */
	public void deleteLogs(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		OPLogMgrDAO dao = new OPLogMgrDAO(pd);
		dao.deleteLogs(pd, pd.getParameters("log_id"));
		// The list is refreshed from the search parameters of the same request; backupLogs does
		// the same.
		queryLog(rc);
	}

	/**
	 * 备份日志
	 */
	public void backupLogs(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		OPLogMgrDAO dao = new OPLogMgrDAO(pd);
		dao.backupLogs(pd, pd.getParameters("log_id"));
		queryLog(rc);
	}

	/**
	 * 导出EXCEL
	 */
	public void exportLogs(IRequestCycle rc) throws Exception
	{
		// 获取页面上的信息
		PageData pd = getPageData();
		OPLogMgrDAO dao = new OPLogMgrDAO(pd);

		IData param = new DataMap();

		String sStaffId = pd.getParameter("OP_STAFF_ID");
		String sOP_TYPE = pd.getParameter("OP_TYPE");
		String sStartDate = pd.getParameter("START_DATE");
		String sEndDate = pd.getParameter("END_DATE");

		param.put("OP_STAFF_ID", sStaffId);
		param.put("OP_TYPE", sOP_TYPE);
		param.put("START_DATE", sStartDate);
		// Only a value of at most 10 characters, a date without a time, gets the end-of-day time;
		// a longer value is kept as sent.
		if (sEndDate.length() <= 10)
		{
			sEndDate = sEndDate + " 23:59:59";
		}
		param.put("END_DATE", sEndDate);

		// Passing null pagination makes the export cover every matching record, not just one page.
		IDataset dsLogs = dao.queryLogs(param, null);
		ExcelParser.exportExcel(pd, "component/adm/LogsList.xml", "操作日志列表.xls", new IDataset[]
		{ dsLogs });
	}
}
