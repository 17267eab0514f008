/*
 * Static helpers that turn area queries into selection models for page drop-downs, keyed by
 * AREA_CODE and labelled by AREA_TEXT.
 */
package com.ralsarex.component.util;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;

import org.apache.tapestry.form.IPropertySelectionModel;

public class DataUtil {

    public DataUtil() {
    }

    /**
     * Lists the areas that queryAreas returns for area_code and puts the area itself first,
     * labelled code|name from TD_M_AREA; e.g. 0731 becomes 0731| followed by its name. The
     * selection flag is fixed to true.
     */
    public static IPropertySelectionModel getCitys(AppPage page, String area_code)
            throws Exception {
        PageData pd = page.getPageData();

        OrgBean bean = new OrgBean();
        IDataset dataset = bean.queryAreas(pd, area_code);
        IData data = new DataMap();
        data.put("AREA_CODE", area_code);
        data.put("AREA_TEXT", area_code + "|"
                + Utility.getStaticValue(page, "TD_M_AREA", "AREA_CODE",
                        "AREA_NAME", area_code));
        dataset.add(0, data);

        return Utility.getSelection(dataset, "AREA_CODE", "AREA_TEXT", true);
    }

    /**
     * Lists the child areas under area_code with no extra first entry, and passes isfull through
     * as the selection flag.
     */
    public static IPropertySelectionModel getCitys(AppPage page, String area_code,
            boolean isfull) throws Exception {
        PageData pd = page.getPageData();

        OrgBean bean = new OrgBean();
        IDataset dataset = bean.queryAreasByParent(pd, area_code);

        return Utility.getSelection(dataset, "AREA_CODE", "AREA_TEXT", isfull);
    }
}
