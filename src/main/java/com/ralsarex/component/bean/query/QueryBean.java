/*
 * Service methods for saved query criteria, their scheduled executions and an operation log. Most
 * methods open a new QueryDAO on the page data, which uses the "sdcen1" connection unless a name
 * is passed. They then delegate either to generic table calls (insert, delete, save, queryByPK) or
 * to the DAO's named queries. createCriteriaExec writes an execution row first and then schedules
 * a QueryTask batch job that carries the same CRIT_ID. Staff, department, city and region ids come
 * from the page context, not from callers.
 */
package com.ralsarex.component.bean.query;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.UtilBean;
import com.ralsarex.component.util.TimerUtil;
import com.ralsarex.dbframework.util.Pagination;

public class QueryBean extends AppBean
{

    public IDataset queryItemsByCriteria(PageData pd, String crit_id) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        return dao.queryItemsByCriteria(crit_id);
    }

    public void createCriteria(PageData pd, IData data) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        // CRIT_ID is drawn from the SEQ_CRIT_ID sequence and written into the caller's map,
        // overwriting any value there, so the caller can read the new id from data afterwards.
        String crit_id = dao.getSequence("SEQ_CRIT_ID");
        data.put("CRIT_ID", crit_id);
        data.put("EXEC_MODE", "1");
        data.put("IN_STAFF_ID", pd.getContext().getStaffId());
        data.put("IN_TIME", common.getSysTime());
        dao.insert("TF_F_QRY_CRITERIA", data);
    }

    public void deleteCriteria(PageData pd, String crit_id) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        IData data = new DataMap();
        data.put("CRIT_ID", crit_id);
        dao.delete("TF_F_QRY_CRITERIA", data);
    }

    public void saveCriteria(PageData pd, IData data) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        // IN_STAFF_ID is forced to the current staff because it is one of the two key columns
        // passed to save, so the update only matches rows filed under that staff.
        data.put("IN_STAFF_ID", pd.getContext().getStaffId());
        // When save returns false, the message asking the user to retry later is passed to
        // common.error.
        if (!dao.save("TF_F_QRY_CRITERIA", data, new String[]
        { "CRIT_ID", "IN_STAFF_ID" }))
        {
            common.error("资源未同步，请稍候再试！");
        }
    }

    public void createCriteriaExec(PageData pd, IData data, String[] sheets_cells) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        // Executions take their ids from the same SEQ_CRIT_ID sequence as criteria.
        String crit_id = dao.getSequence("SEQ_CRIT_ID");
        data.put("CRIT_ID", crit_id);
        data.put("EXEC_STATUS", QueryFactory.CRITEXEC_STATUS_CREATED);

        // EXEC_PARAM packs the context as KEY=VALUE pairs joined by ";", the form
        // QueryFactory.getDataByParamStr splits back, so values must not contain ";" or "="; for
        // example sheets {"S1","S2"} end the string with "SHEETS_CELLS=S1/S2" when getStrByArray
        // joins them with "/".
        data.put("EXEC_PARAM", new StringBuffer()
                .append("DEPART_ID=").append(pd.getContext().getDeptId()).append(";")
                .append("CITY_CODE=").append(pd.getContext().getCityId()).append(";")
                .append("EPARCHY_CODE=").append(pd.getContext().getEpachyId()).append(";")
                .append("LOGIN_EPARCHY_CODE=").append(pd.getContext().getLoginEpachyId()).append(";")
                .append("SHEETS_CELLS=").append(common.getStrByArray(sheets_cells, "/"))
                .toString());

        data.put("IN_STAFF_ID", pd.getContext().getStaffId());
        data.put("IN_TIME", common.getSysTime());
        dao.insert("TF_F_QRY_CRITERIA_EXEC", data);

        IData param = new DataMap();
        param.put("CRIT_ID", crit_id);
        // EXPORT_TYPE falls back to "1" when the caller gave none.
        param.put("EXPORT_TYPE", data.getString("EXPORT_TYPE", "1"));
        // The job is scheduled after the insert and receives only CRIT_ID and EXPORT_TYPE, so
        // other details it needs come from the row written above; its start time is the caller's
        // EXEC_TIME string converted by common.encodeTimestamp.
        TimerUtil.addBatchTask(pd, "sdcen1", QueryTask.class, param, common.encodeTimestamp((String) data
                .get("EXEC_TIME")));
    }

    public void deleteCriteriaExec(PageData pd, String crit_id) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        IData data = new DataMap();
        data.put("CRIT_ID", crit_id);
        dao.delete("TF_F_QRY_CRITERIA_EXEC", data);
    }

    public void deleteCriteriaExecs(PageData pd, String[] crits) throws Exception
    {
        UtilBean bean = new UtilBean();
        for (int i = 0; i < crits.length; i++)
        {
            // Each row is read before it is deleted so its FILE_ID is still known; the exported
            // file goes first and the row second, one id at a time in array order.
            IData criteria = queryCriteriaExec(pd, crits[i]);
            String file_id = (String) criteria.get("FILE_ID");
            if (file_id != null) //删除导出文件
            {
                bean.deleteFile(pd, file_id);
            }
            deleteCriteriaExec(pd, crits[i]); //删除查询任务
        }
    }

    public IData queryCriteriaExec(PageData pd, String crit_id) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        IData data = new DataMap();
        data.put("CRIT_ID", crit_id);
        return dao.queryByPK("TF_F_QRY_CRITERIA_EXEC", data);
    }

    public IDataset queryCriteriaExecs(PageData pd, IData param, Pagination pagination) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        return dao.queryCriteriaExecs(param, pagination);
    }

    public IDataset queryCriteriasByClass(PageData pd, String crit_class, Pagination pagination) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        return dao.queryCriteriasByClass(crit_class, pagination);
    }

    public IData queryCriteria(PageData pd, String crit_class, String crit_name) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        // Matches on class, name and the current staff id together, so only the caller's own saved
        // criteria are found.
        return dao.queryByPK("TF_F_QRY_CRITERIA", new String[]
        { "CRIT_CLASS", "CRIT_NAME", "IN_STAFF_ID" }, new String[]
        { crit_class, crit_name, pd.getContext().getStaffId() });
    }

    public IData queryQryClass(PageData pd, String crit_class) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        IData data = new DataMap();
        data.put("CRIT_CLASS", crit_class);
        return dao.queryByPK("TD_S_QRY_CLASS", data);
    }

    public IDataset queryQryClasses(PageData pd) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        return dao.queryQryClasses();
    }

    //操作日志记录到默认数据源中
    public void createQryLog(PageData pd, String crit_class, String oper_type, String oper_desc) throws Exception
    {
        // The log goes to the default connection rather than the query connection, and OPER_ID
        // comes from SEQ_CRM_OPER_ID requested with the region id.
        QueryDAO dao = new QueryDAO(pd, pd.getDefaultDBConnName());
        IData data = new DataMap();
        data.put("OPER_ID", dao.getSequence(pd.getContext().getEpachyId(), "SEQ_CRM_OPER_ID"));
        data.put("OPER_MOD", crit_class);
        data.put("OPER_TYPE", oper_type);
        data.put("OPER_DESC", oper_desc);
        data.put("STAFF_ID", pd.getContext().getStaffId());
        data.put("OPER_TIME", common.getSysTime());
        data.put("UPDATE_STAFF_ID", pd.getContext().getStaffId());
        data.put("UPDATE_DEPART_ID", pd.getContext().getDeptId());
        data.put("UPDATE_TIME", common.getSysTime());
        data.put("RSRV_STR1", pd.getContext().getDeptId());
        data.put("RSRV_STR2", pd.getContext().getCityId());
        data.put("RSRV_STR3", pd.getRemoteAddr());
        dao.insert("TL_B_CRM_OPERLOG", data);
    }

    public IDataset queryTaskCount(PageData pd, String start_time, String end_time) throws Exception
    {
        QueryDAO dao = new QueryDAO(pd);
        // Returns one row per half-hour slot with TIME_INTERVAL and EXEC_COUNT, the shape
        // QueryFactory.getExecTimes takes as qrydata.
        return dao.queryTaskCount(start_time, end_time);
    }
}
