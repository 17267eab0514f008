/*
 * Turns a generic key-value input record into the long positional argument lists of
 * CustContactCore for three customer-contact operations: opening a contact, recording an action
 * under an existing contact ID, and closing it. Each method first rejects a null connection or
 * missing required keys, then reads optional keys with fixed defaults. It then creates a fresh
 * CustContactCore and hands over the values. Failure is signalled by returning "-1", or by
 * silently doing nothing in endCustContact.
 */
package com.ralsarex.custcontact;

import com.ralsarex.appframework.data.IData;

import java.sql.Connection;

/**
 * 
 * 客户接触处理
 * 
 */
public class CustContactOper
{

    /**
     * 客户接触开始创建一条数据为客户接触执行的第一个动作，如用户某动作跟用户客户接触ID关联，则客户接触ID由此获得；在客户接触的业务处理流程中如要跟客户接触记录表关联，则也要在此获得客户接触ID
     * 
     * @param c
     * @param indata
     * @return 客户接触ID -1创建失败
     */
    public String startCustContact(Connection c, IData indata)
    {
        // The connection is checked before indata is read, so a null connection returns "-1"
        // without touching the input.
        if (c == null)
        { return "-1"; }

        // These four trade fields are read without a default and are never checked, so whatever
        // IData gives for an absent key goes straight to the core.
        String tradeEparchyCode = indata.getString("TRADE_EPARCHY_CODE");
        String tradeCityCode = indata.getString("TRADE_CITY_CODE");
        String tradeDepartId = indata.getString("TRADE_DEPART_ID");
        String tradeStaffId = indata.getString("TRADE_STAFF_ID");

        String custId = indata.getString("CUST_ID", ""); // 客户ID
        String custName = indata.getString("CUST_NAME", ""); // 客户名称

        String userId = indata.getString("USER_ID", ""); // 用户ID

        String serialNumber = indata.getString("SERIAL_NUMBER", "");
        // SERIAL_NUMBER is required here: an absent key falls back to "" and an explicit empty
        // value matches too, so either returns "-1" before any core call.
        if (serialNumber.equals(""))
        { return "-1"; }
        String productId = indata.getString("PRODUCT_ID", ""); // 产品ID
        // Defaults apply when the key is absent, e.g. input with no EPARCHY_CODE or CITY_CODE
        // passes "ZZZZ" and "0000" on.
        String eparchyCode = indata.getString("EPARCHY_CODE", "ZZZZ");
        String cityCode = indata.getString("CITY_CODE", "0000");
        String contactMode = indata.getString("CONTACT_MODE", "");
        // CONTACT_MODE is the second required key; it is checked only after the serial number, so
        // a record missing both still returns just "-1".
        if (contactMode.equals(""))
        { return "-1"; }
        String inModeCode = indata.getString("IN_MODE_CODE", "0");
        String inMediaCode = indata.getString("IN_MEDIA_CODE", "0");
        String channelId = indata.getString("CHANNEL_ID", "00000"); // 缺省00000
        String subChannelId = indata.getString("SUB_CHANNEL_ID", "UNKNOW"); // 缺省为UNKNOW
        // The ten reserved strings and the remark default to "" and are passed in numeric order,
        // which must match the core method's parameter order.
        String rsrvStr1 = indata.getString("RSRV_STR1", "");
        String rsrvStr2 = indata.getString("RSRV_STR2", "");
        String rsrvStr3 = indata.getString("RSRV_STR3", "");
        String rsrvStr4 = indata.getString("RSRV_STR4", "");
        String rsrvStr5 = indata.getString("RSRV_STR5", "");
        String rsrvStr6 = indata.getString("RSRV_STR6", "");
        String rsrvStr7 = indata.getString("RSRV_STR7", "");
        String rsrvStr8 = indata.getString("RSRV_STR8", "");
        String rsrvStr9 = indata.getString("RSRV_STR9", "");
        String rsrvStr10 = indata.getString("RSRV_STR10", "");
        String remark = indata.getString("REMARK", "");

        // A new core object is created on every call, so this class keeps no state between calls.
        CustContactCore ccc = new CustContactCore();
        return ccc.startCustContact(c, tradeEparchyCode, tradeCityCode, tradeDepartId, tradeStaffId, custId,
                custName, userId, serialNumber, productId, eparchyCode, cityCode, contactMode, inModeCode,
                inMediaCode, channelId, subChannelId, rsrvStr1, rsrvStr2, rsrvStr3, rsrvStr4, rsrvStr5,
                rsrvStr6, rsrvStr7, rsrvStr8, rsrvStr9, rsrvStr10, remark);
    }

    /**
     * 
     * 结束客户接触
     * 
     * @param c
     * @param indata
     */
    public void endCustContact(Connection c, IData indata)
    {
        // A missing ID defaults to "-1", the same value the other methods return on failure, so
        // passing a failed result here makes this a silent no-op.
        String custContactId = indata.getString("CUST_CONTACT_ID", "-1");
        if (c == null || custContactId.equals("-1"))
        { return; }
        CustContactCore ccc = new CustContactCore();
        ccc.endCustContact(c, custContactId);
    }

    /**
     * 客户接触执行动作
     * 
     * @param c
     * @param indata
     * @return 客户接触ID -1创建失败
     */
    public String custContact(Connection c, IData indata)
    {
        if (c == null)
        { return "-1"; }

        // Unlike startCustContact, this needs an existing contact ID, and SERIAL_NUMBER is
        // optional rather than required.
        String custContactId = indata.getString("CUST_CONTACT_ID", "-1");
        if (custContactId.equals("-1"))
            return "-1";
        String tradeEparchyCode = indata.getString("TRADE_EPARCHY_CODE");
        String tradeCityCode = indata.getString("TRADE_CITY_CODE");
        String tradeDepartId = indata.getString("TRADE_DEPART_ID");
        String tradeStaffId = indata.getString("TRADE_STAFF_ID");

        String contactMode = indata.getString("CONTACT_MODE", ""); // 接触方式
        String contactSubMode = indata.getString("CONTACT_SUB_MODE", ""); // 接触子方式

        // The contact mode is validated only after the ID check, so a missing ID is reported first
        // with the same "-1".
        if (contactMode.equals(""))
        { return "-1"; }

        String subId = indata.getString("SUB_ID", ""); // 单据ID
        String custId = indata.getString("CUST_ID", ""); // 客户ID
        String custName = indata.getString("CUST_NAME", ""); // 客户名称

        String userId = indata.getString("USER_ID", ""); // 用户ID

        String serialNumber = indata.getString("SERIAL_NUMBER", ""); // 接入号码
        String eparchyCode = indata.getString("EPARCHY_CODE", "ZZZZ");
        String cityCode = indata.getString("CITY_CODE", "0000");
        String productId = indata.getString("PRODUCT_ID", ""); // 产品ID
        String inModeCode = indata.getString("IN_MODE_CODE", "0");
        String inMediaCode = indata.getString("IN_MEDIA_CODE", "0");
        String channelId = indata.getString("CHANNEL_ID", "00000"); // 缺省00000
        String subChannelId = indata.getString("SUB_CHANNEL_ID", "UNKNOW"); // 缺省为UNKNOW
        String rsrvStr1 = indata.getString("RSRV_STR1", "");
        String rsrvStr2 = indata.getString("RSRV_STR2", "");
        String rsrvStr3 = indata.getString("RSRV_STR3", "");
        String rsrvStr4 = indata.getString("RSRV_STR4", "");
        String rsrvStr5 = indata.getString("RSRV_STR5", "");
        String rsrvStr6 = indata.getString("RSRV_STR6", "");
        String rsrvStr7 = indata.getString("RSRV_STR7", "");
        String rsrvStr8 = indata.getString("RSRV_STR8", "");
        String rsrvStr9 = indata.getString("RSRV_STR9", "");
        String rsrvStr10 = indata.getString("RSRV_STR10", "");
        String remark = indata.getString("REMARK", "");

        CustContactCore ccc = new CustContactCore();
        // The argument order differs from startCustContact: here eparchyCode and cityCode come
        // before productId. The core's return value is passed back unchanged.
        return ccc.custContact(c, custContactId, tradeEparchyCode, tradeCityCode, tradeDepartId, tradeStaffId,
                contactMode, contactSubMode, subId, custId, custName, userId, serialNumber, eparchyCode,
                cityCode, productId, inModeCode, inMediaCode, channelId, subChannelId, rsrvStr1, rsrvStr2,
                rsrvStr3, rsrvStr4, rsrvStr5, rsrvStr6, rsrvStr7, rsrvStr8, rsrvStr9, rsrvStr10, remark);
    }
}
