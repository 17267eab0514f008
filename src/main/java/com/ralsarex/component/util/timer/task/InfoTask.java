/*
 * Timer task that dispatches pending TI_O_INFO messages for one eparchy in three steps. A first
 * transaction claims unsent rows (process_tag '0' to '7'), either of the SMS kind (method_code
 * '2') or of the other kinds, and reads the claimed rows back. The rows are then sent through
 * InfoBean, or written straight to the OA tables, under a timer PageData. A second transaction
 * moves the claimed rows to '1'. The task parameters choose the connection, the send kind and the
 * model, and the result carries code "200" and the number of rows read.
 */
package com.ralsarex.component.util.timer.task;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.timer.Task;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;
import com.ralsarex.component.bean.info.InfoDAO;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.dbframework.util.TransactionCallback;
import com.ralsarex.dbframework.util.TransactionManager;

import java.sql.Connection;
import java.util.Iterator;

/**
 * 发送未发信息
 */

public class InfoTask extends Task {

    public static final String PROP_CONN_NAME = "conn";

    public static final String PROP_EPARCHY_CODE = "eparchyCode";

    public static final String PROP_SEND_TYPE = "sendType";

    public static final String PROP_MODEL_NAME = "model";

    private static final String DEFAULT_CONN_NAME = "sdchnl";

    private static final String DEFAULT_MODEL_NAME = "sdbss";

    /**
     * Claim step: only rows still at '0' for the eparchy are tagged '7' with the current time, so
     * each row is claimed at most once. SMS rows also need a receiving number.
     */
    private static final String SQL_LOCK_SMS = "UPDATE TI_O_INFO t SET t.process_tag='7',t.process_time=SYSDATE"
            + " WHERE t.process_tag='0' AND t.eparchy_code=? AND t.method_code='2' AND t.recv_serial_number IS NOT NULL";

    private static final String SQL_LOCK_INFO = "UPDATE TI_O_INFO t SET t.process_tag='7',t.process_time=SYSDATE"
            + " WHERE t.process_tag='0' AND t.eparchy_code=? AND t.method_code!='2'";

    /**
     * The queries select every row at '7' for the eparchy and kind. Rows left at '7' by an earlier
     * run that threw before its release step are therefore read and sent again.
     */
    private static final String SQL_QUERY_SMS = "SELECT t.* FROM TI_O_INFO t WHERE t.process_tag='7' AND t.eparchy_code=? AND method_code='2'";

    private static final String SQL_QUERY_INFO = "SELECT t.* FROM TI_O_INFO t WHERE t.process_tag='7' AND t.eparchy_code=? AND method_code!='2'";

    private static final String SQL_UNLOCK_SMS = "UPDATE TI_O_INFO t SET t.process_tag='1'"
            + " WHERE t.process_tag='7' AND t.eparchy_code=? AND t.method_code='2'";

    private static final String SQL_UNLOCK_INFO = "UPDATE TI_O_INFO t SET t.process_tag='1'"
            + " WHERE t.process_tag='7' AND t.eparchy_code=? AND t.method_code!='2'";

    public InfoTask() {
    }

    public IData execute(IData params) throws Exception {
        // Missing parameters fall back to connection "sdchnl", model "sdbss" and send kind "INFO";
        // the eparchy defaults to empty.
        String connName = (String) params.get(PROP_CONN_NAME, DEFAULT_CONN_NAME);
        String modelName = (String) params.get(PROP_MODEL_NAME, DEFAULT_MODEL_NAME);
        String eparchyCode = (String) params.get(PROP_EPARCHY_CODE, "");
        // Upper-cased so that "sms" also selects the SMS statements; any value other than SMS
        // takes the info path.
        final String sendType = ((String) params.get(PROP_SEND_TYPE, "INFO")).toUpperCase();
        // A final copy, so the anonymous callbacks can use it.
        final String eparchy = eparchyCode;
        // Claim and read run in one transaction on the named connection, so the read sees the
        // claim's own updates.
        IDataset ds = (IDataset) TransactionManager.getInstance().execute(connName,
                new TransactionCallback() {
                    public Object execute(Connection conn) throws Exception {
                        DaoManager dao = new DaoManager(conn);
                        dao.executeUpdate(
                                sendType.equals("SMS") ? SQL_LOCK_SMS
                                        : SQL_LOCK_INFO,
                                new Parameter(new Object[] { eparchy }));
                        return dao.queryList(sendType.equals("SMS") ? SQL_QUERY_SMS
                                : SQL_QUERY_INFO, new Parameter(new Object[] { eparchy }));
                    }
                });

        int arSize = ds.size();
        if (arSize > 0) {
            InfoBean bean = new InfoBean();
            String[] arEparchyCode = new String[arSize];
            String[] arSerialNumber = new String[arSize];
            String[] arTopic = new String[arSize];
            String[] arContent = new String[arSize];
            String[] arStaffId = new String[arSize];
            int idx = 0;
            for (Iterator it = ds.iterator(); it.hasNext();) {
                IData d = (IData) it.next();
                // Every row gets the task's eparchy parameter rather than a column of the row. The
                // five arrays stay index-aligned with the result list.
                arEparchyCode[idx] = eparchyCode;
                arSerialNumber[idx] = (String) d.get("RECV_SERIAL_NUMBER");
                arContent[idx] = (String) d.get("CONTENT");
                arStaffId[idx] = (String) d.get("RECV_STAFF_ID");
                arTopic[idx] = (String) d.get("TOPIC");
                idx++;
            }

            PageData pd = new PageData();
            try {
                pd.setDefaultLoginEparchy(eparchyCode);
                // 构造context
                AppContext ctx = new AppContext();
                // The senders get a fixed TIMERAPP staff and TIMER department as the acting user.
                ctx.setStaffId("TIMERAPP");
                ctx.setDeptId("TIMER");
                pd.setContext(ctx);

                if (sendType.toUpperCase().equals("SMS")) {
                    bean.sendSms(pd, arEparchyCode, null, arSerialNumber, arContent, null, null);
                } else {
                    // Model "sdbss", in any letter case, sends through InfoBean; any other model
                    // writes the OA tables directly via sendInfoBOSS15.
                    if (modelName.toUpperCase().equals("SDBSS")) {
                        bean.sendInfo(pd, arStaffId, arTopic, arContent);
                    } else {
                        sendInfoBOSS15(pd, arStaffId, arTopic, arContent);
                    }
                }
                getLog().debug(
                        new StringBuffer("info sent: ").append(eparchyCode).append(",").append(
                                arSize).toString());
            } catch (Exception e) {
                // On failure the page connections are rolled back and the exception is rethrown.
                // The release transaction below is then skipped, so the claimed rows stay at '7'.
                pd.rollbackConnections();
                getLog().error(new StringBuffer("failed to send info: ").append(eparchyCode).toString());
                throw e;
            } finally {
                // Runs on both success and failure.
                pd.cleanupConnections();
            }
        }

        // Release runs even when nothing was read; it moves every '7' row of this eparchy and kind
        // to '1'.
        TransactionManager.getInstance().execute(connName, new TransactionCallback() {
            public Object execute(Connection conn) throws Exception {
                DaoManager dao = new DaoManager(conn);
                dao.executeUpdate(
                        sendType.equals("SMS") ? SQL_UNLOCK_SMS
                                : SQL_UNLOCK_INFO,
                        new Parameter(new Object[] { eparchy }));
                return null;
            }
        });
        return makeResult("200", String.valueOf(arSize));
    }

    /**
     * Inserts one OA_INFO record and one OA_INFO_INSTANCE record per recipient, all through the
     * page's InfoDAO. topics and contents are indexed by the recipient index, so they must be at
     * least as long as reces. An empty reces still issues both inserts, each with an empty
     * dataset.
     */
    public void sendInfoBOSS15(PageData pd, String[] reces, String[] topics, String[] contents)
            throws Exception {
        InfoDAO dao = new InfoDAO(pd);

        IDataset dataset = new DatasetList();

        for (int i = 0; i < reces.length; i++) {
            IData data = new DataMap();

            // Each map holds both the info columns and the instance columns, with two fresh
            // sequence values per recipient. The same maps feed both inserts below.
            data.put("INFO_ID", dao.getSequence("SEQ_OA_INFO"));
            data.put("INFO_TOPIC", topics[i]);
            data.put("INFO_CONTENT", contents[i]);

            data.put("INFO_TYPE", "4");
            // Author and area are filled only when the PageData carries a context; when called
            // from execute, that is the TIMERAPP context.
            if (pd.getContext() != null) {
                data.put("INFO_AUTH", pd.getContext().getStaffId());
                data.put("INFO_AREA", pd.getContext().getCityId());
            }

            data.put("INFO_INST_ID", dao.getSequence("SEQ_OA_INFO_INSTANCE"));
            data.put("INFO_CONTAINER_TYPE", "3");
            data.put("INFO_CONTAINER", reces[i]);
            data.put("INFO_INST_STATUS", "1");
            // Create and update times share a single system-time read per record.
            String sysTime = Common.getInstance().getSysTime();

            data.put("INST_CREATE_TIME", sysTime);
            data.put("INST_UPDATE_TIME", sysTime);

            dataset.add(data);
        }

        dao.insert("OA_INFO", dataset);
        dao.insert("OA_INFO_INSTANCE", dataset);

    }
}
