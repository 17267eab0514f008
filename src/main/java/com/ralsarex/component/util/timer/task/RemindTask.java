/*
 * Timer task that sends one reminder to one staff member in an eparchy; the parameters name the
 * staff, the number, the content, the eparchy and the method. It builds a PageData whose context
 * acts as that staff in that eparchy and sends through InfoBean. It returns the staff id and
 * content as the result code and text.
 */
package com.ralsarex.component.util.timer.task;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Task;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

/**
 * 发送提醒
 */

public class RemindTask extends Task {

    public static final String PROP_STAFF_ID = "staffId";

    public static final String PROP_SERIAL_NUMBER = "serialNumber";

    public static final String PROP_CONTENT = "content";

    public static final String PROP_METHOD = "method";

    public static final String PROP_EPARCHY_CODE = "eparchyCode";

    public RemindTask() {
    }

    public IData execute(IData params) throws Exception {
        String staffId = (String) params.get(PROP_STAFF_ID);
        String content = (String) params.get(PROP_CONTENT);
        String serialNumber = (String) params.get(PROP_SERIAL_NUMBER);
        String eparchyCode = (String) params.get(PROP_EPARCHY_CODE);
        String method = (String) params.get(PROP_METHOD);
        String[] result = doStaffRemind(eparchyCode, staffId, serialNumber, content, method);
        return makeResult(result[0], result[1]);
    }

    protected String[] doStaffRemind(String eparchyCode, String staffId, String serialNumber,
            String content, String method) throws Exception {
        PageData pd = new PageData();
        try {
            pd.setDefaultLoginEparchy(eparchyCode);

            // 构造context
            AppContext ctx = new AppContext();
            ctx.setStaffId(staffId);
            ctx.setEpachyId(eparchyCode);
            ctx.setLoginEpachyId(eparchyCode);
            pd.setContext(ctx);

            InfoBean bean = new InfoBean();
            // Method "2" sends an SMS to the serial number. Method "1" sends an internal info that
            // uses the content as both topic and text. Any other method sends nothing yet still
            // returns normally.
            if (method.equals("2")) {
                bean.sendSms(pd, new String[] { eparchyCode }, null, new String[] { serialNumber },
                        new String[] { content }, null, null);
            } else if (method.equals("1")) {
                bean.sendInfo(pd, new String[] { staffId }, content, content);
            }
        } catch (Exception e) {
            // Rolls back the page connections before rethrowing; the cleanup below runs in every
            // case.
            pd.rollbackConnections();
            getLog().error("failed to send remind");
            throw e;
        } finally {
            pd.cleanupConnections();
        }
        return new String[] { staffId, content };
    }

}
