/*
 * Calls a named backend service over an H2 connection and returns the reply as a dataset.
 * callTuxSvc takes the caller's request fields and fills any missing province, eparchy, city,
 * staff and department codes from the page's login context. It then adds fixed packet header
 * fields and invokes the service. It throws if the reply's result code is not "0". The main method
 * runs two sample calls with a null page.
 */
package com.ralsarex.component.util;

import com.ralsarex.appframework.data.DataFmlMap;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.PageData;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.syscomp.mwji.Marshalling;
import com.ralsarex.syscomp.mwji.MarshallingFactory;
import com.ralsarex.syscomp.mwji.impl.H2Connection;
import com.ralsarex.syscomp.mwji.impl.H2ConnectionFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class H2Helper
{

    public static IDataset callTuxSvc(PageData pd, String svcLogicName, IData params)
            throws Exception
    {
        // Delegates with no pagination.
        return callTuxSvc(pd, null, svcLogicName, params);
    }

    public static IDataset callTuxSvc(PageData pd, Pagination page, String svcLogicName, IData params)
            throws Exception
    {
        // The caller's map gains X_TRANS_CODE, so a reused map carries the last service name.
        params.put("X_TRANS_CODE", svcLogicName);
        // pd may be null, as in main; uctx is then null and every context default below is
        // skipped, so those fields must already be in params.
        AppContext uctx = pd == null ? null : (AppContext) pd.getContext();
        Marshalling imar = MarshallingFactory.newInstance(params);
        if (imar.get("PROVINCE_CODE") == null && uctx != null)
            imar.set("PROVINCE_CODE", uctx.getProvinceId());
        if (imar.get("TRADE_EPARCHY_CODE") == null && uctx != null)
            imar.set("TRADE_EPARCHY_CODE", uctx.getLoginEpachyId());
        // The route eparchy defaults to the login eparchy unless NEEDROUTE is exactly "FALSE"; an
        // explicit ROUTE_EPARCHY_CODE is never overwritten.
        if (!"FALSE".equals(imar.get("NEEDROUTE")) && imar.get("ROUTE_EPARCHY_CODE") == null
                && uctx != null)
            imar.set("ROUTE_EPARCHY_CODE", uctx.getLoginEpachyId());
        if (imar.get("TRADE_CITY_CODE") == null && uctx != null)
            imar.set("TRADE_CITY_CODE", uctx.getCityId());
        if (imar.get("TRADE_STAFF_ID") == null && uctx != null)
            imar.set("TRADE_STAFF_ID", uctx.getStaffId());
        if (imar.get("TRADE_DEPART_ID") == null && uctx != null)
            imar.set("TRADE_DEPART_ID", uctx.getDeptId());
        // The connection fills the reply through omar into this map, which is read after invoke.
        Map oParams = new HashMap();
        Marshalling omar = MarshallingFactory.newInstance(oParams);
        H2ConnectionFactory factory = new H2ConnectionFactory(new Properties());
        H2Connection conn = (H2Connection) factory.getConnection();

        // fixed packet header fields
        imar.set("version", "11");
        imar.set("length", "");
        imar.set("serials", "11111111111111111111");
        imar.set("flag", "1");
        imar.set("servicecode", "");
        // SERIAL_NUMBER takes precedence over ACCT_ID. For example, main's SERIAL_NUMBER
        // "13800000000" gives busi_code "13800000000" and busi_type "1". With neither field
        // present, busi_type is "3" and no busi_code is set.
        if (imar.get("SERIAL_NUMBER") != null)
        {
            imar.set("busi_code", imar.get("SERIAL_NUMBER"));
            imar.set("busi_type", "1");
        }
        else if (imar.get("ACCT_ID") != null)
        {
            imar.set("busi_code", imar.get("ACCT_ID"));
            imar.set("busi_type", "2");
        }
        else
            imar.set("busi_type", "3");
        imar.set("depart", "");
        imar.set("staff", "");
        imar.set("packindex", "1");
        imar.set("lastack", "1");
        imar.set("error", "00000");

        conn.invoke(svcLogicName, imar, omar);
        // The result code is read as the first element of a Vector. A reply without X_RESULTCODE
        // fails here with a NullPointerException, and any code other than "0" becomes the
        // exception message.
        String X_RESULTCODE = (String) ((Vector) oParams.get("X_RESULTCODE")).get(0);
        if (!"0".equals(X_RESULTCODE))
            throw new RuntimeException(X_RESULTCODE);
        return new DataFmlMap(oParams);

    }

    private static IDataset getTotalDataset(PageData pd, String svcLogicName, Marshalling imar,
            int rowCount, int maxPageSize)
            throws Exception
    {
        return new DatasetList();
    }

    public static int getCount(PageData pd, String svcLogicName, IData params)
            throws Exception
    {
        return 0;
    }

    public static void main(String args[])
    {
        try
        {
            IData m = new DataMap();
            m.put("SERIAL_NUMBER", "13800000000");
            IDataset reply = callTuxSvc(null, "getUserInfoCDMA", m);
            // Reusing m overwrites SERIAL_NUMBER and X_TRANS_CODE. The second reply is discarded,
            // and only the first is printed.
            m.put("SERIAL_NUMBER", "13800000001");
            callTuxSvc(null, "getBalanceCDMA", m);
            System.out.println(reply);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
