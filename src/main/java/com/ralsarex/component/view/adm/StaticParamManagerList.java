/*
 * Shows and saves the static parameters of one type and is the target of the tree's redirect.
 * queryParams loads the type record and a row list whose filter depends on DATA_TYPE. submitParams
 * decodes the edited rows from X_CODING_STR and saves them with the type fields. Both actions
 * transfer PARENT_TYPE_ID and DATA_TYPE for the next request.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.UtilBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 静态数据维护
 */
public abstract class StaticParamManagerList extends AppSafePage
{

    public abstract void setInfos(IDataset infos);

    public abstract void setType(IData type);

    public void queryParams(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        String type_id = pd.getParameter("TYPE_ID");
        String data_type = pd.getParameter("DATA_TYPE");
        String data_id = pd.getParameter("DATA_ID");
        String pdata_id = pd.getParameter("PDATA_ID");
        UtilBean bean = new UtilBean();
        // Without TYPE_ID nothing is set or transferred.
        if (type_id == null)
            return;
        setType(bean.queryParamTypeById(pd, type_id));
        IData param = new DataMap();
        param.put("TYPE_ID", type_id);
        if (data_type != null)
        {
            // DATA_TYPE 1 filters on both DATA_ID and PDATA_ID with the flag true. DATA_TYPE 2
            // lists children by passing DATA_ID as PDATA_ID. DATA_TYPE 3 filters by type only. Any
            // other value, or none, leaves the infos unset.
            if ("1".equals(data_type))
            {
                param.put("DATA_ID", data_id);
                param.put("PDATA_ID", pdata_id);
                setInfos(bean.queryStaticParams(pd, param, true));
            }
            else if ("2".equals(data_type))
            {
                param.put("PDATA_ID", data_id);
                setInfos(bean.queryStaticParams(pd, param, false));
            }
            else if ("3".equals(data_type))
                setInfos(bean.queryStaticParams(pd, param, false));
        }

        pd.setTransfer("PARENT_TYPE_ID", type_id);
        pd.setTransfer("DATA_TYPE", data_type);
    }

    public void submitParams(IRequestCycle cycle) throws Exception
    {
        PageData pd = getPageData();
        String encodestr = pd.getParameter("X_CODING_STR");
        // Names the columns, in order, of each row decoded from the coded string.
        String namestr = "X_TAG,DATA_ID,DATA_NAME";
        IDataset dataset = common.getArrayByCodingStr(namestr, encodestr);
        UtilBean bean = new UtilBean();
        IData param = new DataMap();
        param.put("TYPE_DESC", pd.getParameter("TYPE_DESC"));
        param.put("TYPE_ID", pd.getParameter("TYPE_ID"));
        param.put("SUBSYS_CODE", pd.getParameter("SUBSYS_CODE"));
        // A result of 1 reports a duplicate parameter name and 2 a duplicate description; any
        // other value raises no message.
        int i = bean.submitParams(pd, param, dataset);
        if (i == 1)
            common.error("参数名称已经存在不能修改！");
        else if (i == 2)
            common.error("参数描述已经存在不能修改！");
        pd.setTransfer("PARENT_TYPE_ID", pd.getParameter("TYPE_ID"));
        pd.setTransfer("DATA_TYPE", pd.getParameter("DATA_TYPE"));
    }
}
