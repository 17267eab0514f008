/*
 * Navigation page that opens a subsystem inside the shell. It parses a title and a target URL from
 * the raw query string, appends the caller's login parameters to that URL, and passes the notify
 * flag through.
 */
package com.ralsarex.component.view;

import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;

import java.net.URLDecoder;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;

/**
 * <p>
 * Title: 子系统页面导航
 * </p>
 */

public abstract class Navigation extends AppPage {

    public abstract void setTitle(String title);

    public abstract void setUrl(String url);

    public abstract void setNotify(String notify);

    public void pageValidate(PageEvent event) {
        // Access is marked legal before the parent validation runs.
        setLegalAccess(true);
        super.pageValidate(event);
    }

    public void init(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();

        // 用于系统信息
        String notify = pd.getParameter("needNotify", "false");
        setNotify(notify);
    }

    /**
     * 显示目标视窗
     * 
     * @param cycle
     * @throws Exception
     */
    public void opencontent(IRequestCycle cycle) throws Exception {
        // The title lies between the first "&title=" and the last "&url=" and is URL-decoded. The
        // URL is everything after the last "&url=", left undecoded, so its own & parameters
        // survive. For example, "m=1&title=Home&url=/a?b=1&c=2" gives title "Home" and URL
        // "/a?b=1&c=2".
        PageData pd = getPageData();

        // 加入解码
        StringBuffer sf = new StringBuffer(pd.getRequest().getQueryString());

        // For request classes from com.ibm.ws or org.apache, the query string is reread as UTF-8
        // from its ISO-8859-1 bytes before parsing.
        String tmp = pd.getRequest().getClass().getName();
        // 按实际应用服务器的请求实现类，将查询串由ISO8859-1转为UTF-8
        if (tmp.startsWith("com.ibm.ws")) {
            sf = new StringBuffer(new String(pd.getRequest().getQueryString().getBytes("ISO8859-1"),
                    "UTF-8"));
        }
        if (tmp.startsWith("org.apache")) {
            sf = new StringBuffer(new String(pd.getRequest().getQueryString().getBytes("ISO8859-1"),
                    "UTF-8"));
        }

        // 导航标题
        String title = URLDecoder.decode(sf.substring(sf.indexOf("&title=") + 7, sf
                .lastIndexOf("&url=")), "UTF-8");

        // URL模式固定，url中的URL参数必须放在最后
        StringBuffer url = new StringBuffer(sf.substring(sf.lastIndexOf("&url=") + 5));

        // 子系统的参数
        String staffId = getFirstParam(pd, "staffId", null);
        String password = getFirstParam(pd, "password", null);
        String subSysCode = getFirstParam(pd, "subSysCode", null);
        String eparchyCode = getFirstParam(pd, "eparchyCode", null);
        // Each login value is appended only when it was sent and its name does not yet appear
        // anywhere in the URL text.
        if (url.indexOf("staffId") < 0 && staffId != null) {
            url.append("&staffId=" + staffId);
        }
        if (url.indexOf("password") < 0 && password != null) {
            url.append("&password=" + password);
        }
        if (url.indexOf("subSysCode") < 0 && subSysCode != null) {
            url.append("&subSysCode=" + subSysCode);
        }
        if (url.indexOf("eparchyCode") < 0 && eparchyCode != null) {
            url.append("&eparchyCode=" + eparchyCode);
        }
        // 用于系统信息
        String notify = pd.getParameter("needNotify", "false");

        setTitle(title);
        setUrl(url.toString());
        setNotify(notify);

        // 日志中屏蔽密码
        log.debug("title:" + title + ",url:"
                + url.toString().replaceAll("password=[^&]*", "password=***") + ",notify:" + notify);
    }

    // 获取数组的第一个值
    private String getFirstParam(PageData pd, String name, String defval) throws Exception {
        // Returns the first value, or the default when the parameter is missing or its first value
        // is the text "null".
        String[] names = pd.getParameters(name);
        if (names == null || names.length < 1) {
            return defval;
        }
        else {
            if ("null".equals(names[0]))
                return defval;
            else
                return names[0];
        }
    }
}
