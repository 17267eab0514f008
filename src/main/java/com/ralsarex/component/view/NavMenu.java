/*
 * Menu tree page that decides whether to poll for notifications and loads them through InfoBean.
 */
package com.ralsarex.component.view;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.info.InfoBean;

import org.apache.tapestry.IRequestCycle;

/**
 * 菜单树
 */
public abstract class NavMenu extends AppPage {

    public abstract void setNeedNotify(boolean needNotify);

    public abstract void setNotifyFrequency(String notifyFrequency);

    public abstract void setNotifys(IDataset notifys);

    public abstract void setPopupSize(String popupSize);

    public void init(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        String notify = pd.getParameter("notify", "false");
        // Notification is on only when the notify parameter is exactly "true".
        setNeedNotify(!"".equals(notify) && "true".equals(notify));

        if ("true".equals(notify)) {
            // With notify on, the config decides the rest: the type defaults to NAV and the popup
            // size to "200,170". Under NAV, a non-empty notify/default also sets the poll
            // frequency from notify/frequency. The popup size is set for every type.
            String type = common.getConfig("notify/type", "NAV");
            String popupsize = common.getConfig("notify/popupsize", "200,170");
            if ("NAV".equals(type)) {
                String notifier = common.getConfig("notify/default", "");
                if (!"".equals(notifier)) {
                    setNotifyFrequency(common.getConfig("notify/frequency"));
                    setNeedNotify(true);
                }
            }
            setPopupSize(popupsize);
        }

    }

    public void queryNotifys(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();
        InfoBean bean = new InfoBean();
        IDataset notifys = bean.queryNotifys(pd);
        setNotifys(notifys);
        // Querying always switches notification on.
        setNeedNotify(true);
    }
}
