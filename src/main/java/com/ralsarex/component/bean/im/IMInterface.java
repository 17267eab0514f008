/*
 * Wraps IMInfoBean queries in the shapes that callers receive. queryAllInfos chooses by ITF_TYPE
 * and returns de-duplicated, comma-joined area codes under key "B" and staff ids under key "N".
 * The ByStaff methods write fixed status flags into the caller's param and then delegate to a new
 * IMInfoBean.
 */
package com.ralsarex.component.bean.im;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppBean;
import com.ralsarex.component.PageData;

public class IMInterface extends AppBean
{
    public IData queryAllInfos(PageData pd, IData param) throws Exception
    {
        IData infos = new DataMap();

        // ITF_TYPE defaults to "A"; "B" fills only bulletins, "N" only news, "R" leaves the map
        // empty, and any other value fills both keys.
        String itf_type = param.getString("ITF_TYPE", "A");

        if ("B".equals(itf_type))// 公告
        {
            infos.putAll(queryBulletinEparchys(pd, param));
        }
        else if ("N".equals(itf_type))// 消息
        {
            infos.putAll(queryNewsStaffs(pd, param));
        }
        else if ("R".equals(itf_type))// 消息提醒
        {
        }
        else
        // 全部，包括公告和消息
        {
            infos.putAll(queryBulletinEparchys(pd, param));
            infos.putAll(queryNewsStaffs(pd, param));
        }

        return infos;
    }

    /**
     * Joins the key names of param with commas: keys a, b, c give "a,b,c"; a null map gives "".
     */
    public String decodeDataName(IData param) throws Exception
    {
        if (null == param)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        String[] results = param.getNames();

        for (int i = 0; i < results.length; i++)
        {
            sb.append(results[i]);

            // The comma is written only between names, so there is none after the last one.
            if (i + 1 != results.length)
            {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    public IDataset queryRemindStaffs(PageData pd, IData param) throws Exception
    {
        IMInfoBean bean = new IMInfoBean();

        return bean.queryRemindStaffs(pd, param, pd.getPagination(100));
    }

    public IData queryBulletinEparchys(PageData pd, IData param) throws Exception
    {
        IData eparchy_codes = new DataMap();

        IMInfoBean bean = new IMInfoBean();
        IDataset dataset = bean.queryBulletinEparchys(pd, param, pd.getPagination(10));

        for (int i = 0; i < dataset.size(); i++)
        {
            // Each row holds a comma list that is split into single codes.
            String[] eparchys = dataset.getData(i).getString("EPARCHY_CODES", "").split(",");

            for (int j = 0; j < eparchys.length; j++)
            {
                // Each code is used as both key and value, so duplicates across rows collapse:
                // rows "01,02" and "02,03" leave the keys 01, 02 and 03.
                eparchy_codes.put(eparchys[j], eparchys[j]);
            }
        }

        IData data = new DataMap();
        data.put("B", this.decodeDataName(eparchy_codes));

        return data;
    }

    public IData queryNewsStaffs(PageData pd, IData param) throws Exception
    {
        IData staffs = new DataMap();

        IMInfoBean bean = new IMInfoBean();
        IDataset dataset = bean.queryNewsByReadTag(pd, param, pd.getPagination(10));

        if (null == dataset)
        {
            return null;
        }

        for (int i = 0; i < dataset.size(); i++)
        {
            String[] eparchys = dataset.getData(i).getString("RECE_STAFF", "").split(",");

            for (int j = 0; j < eparchys.length; j++)
            {
                // The same key-merge as for bulletins, here applied to staff ids from RECE_STAFF.
                staffs.put(eparchys[j], eparchys[j]);
            }
        }

        IData data = new DataMap();
        data.put("N", this.decodeDataName(staffs));

        return data;
    }

    /**
     * 
     * @param param
     *            需包含STAFF_ID，为空时返回空列表
     * @return
     * @throws Exception
     */
    public IDataset queryAllInfoByStaff(PageData pd, IData param) throws Exception
    {
        IDataset infos = new DatasetList();

        String staff_id = param.getString("STAFF_ID", "");

        // An empty or missing STAFF_ID returns the empty list without running any query.
        if ("".equals(staff_id))
        {
            return infos;
        }

        // Bulletins are added first and news after, so the list is not sorted across the two
        // kinds.
        infos.addAll(queryBulletinByStaff(pd, param));
        infos.addAll(queryNewsByStaff(pd, param));

        return infos;
    }

    public IDataset queryBulletinByStaff(PageData pd, IData param) throws Exception
    {
        // Overwrites INFO_STATUS in the caller's map, so only rows with status 1 are returned, and
        // the value stays set for later calls that use the same param.
        param.put("INFO_STATUS", "1");
        param.put("NEED_CONTEXT", param.getString("NEED_CONTEXT", "FALSE"));

        return new IMInfoBean().queryBulletinByStaff(pd, param, pd.getPagination(10));
    }

    public IDataset queryNewsByStaff(PageData pd, IData param) throws Exception
    {
        param.put("INFO_STATUS", "1");
        // Forces READ_TAG to 0, so only rows with READ_TAG 0 are returned.
        param.put("READ_TAG", "0");
        param.put("NEED_CONTEXT", param.getString("NEED_CONTEXT", "FALSE"));

        return new IMInfoBean().queryNewsByStaff(pd, param, pd.getPagination(10));
    }

    public IDataset queryRemindByStaff(PageData pd, IData param) throws Exception
    {
        // Forces REMIND_STATUS to 1 and READ_TAG to 0 in the caller's map before querying.
        param.put("REMIND_STATUS", "1");
        param.put("READ_TAG", "0");

        return new IMInfoBean().queryRemindByStaff(pd, param, pd.getPagination(10));
    }

    public void pushNews(PageData pd, IData param) throws Exception
    {
        new IMInfoBean().pushNews(pd, param);
    }
}
