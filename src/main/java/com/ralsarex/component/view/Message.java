/*
 * Message page that builds the button list and the message for a prompt from the $msg$ request
 * parameters. setHintMessage makes buttons that submit to paths, and setHintMessageByScript makes
 * buttons that call script functions. Both finish with setCommonMessage, which sets the text and
 * type and passes the remaining request data on to the page.
 */
package com.ralsarex.component.view;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;

import org.apache.tapestry.IRequestCycle;

/**
 * 提示信息页面，如:保存成功，是否继续操作等<br>
 * 请求参数:<br>
 * $msg$path=路径<br>
 * $msg$event=事件<br>
 * $msg$button=按钮文字<br>
 * $msg$target=目标<br>
 * $msg$function=脚本函数<br>
 * $msg$message=提示消息<br>
 * $msg$messageType=消息类型<br>
 */
public abstract class Message extends Redirect {

    public abstract void setMessage(String message);

    public abstract void setMessageType(String messageType);

    public abstract void setParameters(IData parameters);

    public abstract void setObjects(IDataset objects);

    /**
     * 设置提示信息
     * 
     * @param cycle
     * @throws Exception
     */
    public void setHintMessage(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();
        String[] paths = pd.getParameters("$msg$path");
        String[] events = pd.getParameters("$msg$event");
        String[] buttons = pd.getParameters("$msg$button");
        String[] targets = pd.getParameters("$msg$target");

        // Without explicit captions, one path gets "返回" and two paths get "是"/"否"; any other count
        // leaves no captions.
        if (buttons.length == 0) {
            if (paths.length == 1) {
                buttons = new String[] { "返回" };
            }
            if (paths.length == 2) {
                buttons = new String[] { "是", "否" };
            }
        }
        IDataset objects = new DatasetList();
        for (int i = 0; i < paths.length; i++) {
            IData object = new DataMap();
            object.put("NAME", "BUTTON_" + (i + 1));
            object.put("PATH", paths[i]);
            // Events, captions and targets attach only when their count equals the path count, and
            // they are matched by index. The "wade-nullListener" event is left out.
            if (paths.length == events.length && !"wade-nullListener".equals(events[i])) {
                object.put("EVENT", events[i]);
            }
            if (paths.length == buttons.length) {
                object.put("BUTTON", buttons[i]);
            }
            if (paths.length == targets.length) {
                object.put("TARGET", targets[i]);
            }
            objects.add(object);
        }
        setObjects(objects);
        setCommonMessage(pd);
    }

    /**
     * 设置提示信息，不提交页面
     * 
     * @param cycle
     * @throws Exception
     */
    public void setHintMessageByScript(IRequestCycle cycle) throws Exception {
        PageData pd = getPageData();
        String[] buttons = pd.getParameters("$msg$button");
        String[] functions = pd.getParameters("$msg$function");

        // The same default captions apply, chosen by the number of functions.
        if (buttons.length == 0) {
            if (functions.length == 1) {
                buttons = new String[] { "返回" };
            }
            if (functions.length == 2) {
                buttons = new String[] { "是", "否" };
            }
        }
        IDataset objects = new DatasetList();
        // One entry is made per caption, so with no captions and three or more functions nothing
        // is shown. Functions beyond the caption count are ignored, and a missing function leaves
        // FUNCTION unset.
        for (int i = 0; i < buttons.length; i++) {
            IData object = new DataMap();
            object.put("BUTTON", buttons[i]);
            if (i < functions.length) {
                object.put("FUNCTION", functions[i]);
            }
            objects.add(object);
        }
        setObjects(objects);
        setCommonMessage(pd);
    }

    /**
     * 设置提示消息及消息类型，并将去掉$msg$参数后的请求数据传给页面
     * 
     * @param pd
     * @throws Exception
     */
    public void setCommonMessage(PageData pd) throws Exception {
        setMessage(pd.getParameter("$msg$message"));
        setMessageType(pd.getParameter("$msg$messageType"));

        // Strips every $msg$ key from the received data before handing it to the page; all names
        // are read first, then removed one by one.
        IData currentData = pd.getReceiveData();
        String[] names = currentData.getNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("$msg$")) {
                currentData.remove(names[i]);
            }
        }
        setParameters(currentData);
    }
}
