/*
 * Error page component that turns a Throwable into a short display message, a message type, a
 * detail switch and a box height in pixels. setException keeps the analyzed exception chain for
 * the page, extracts the message and sizes the box by estimating wrapped lines. pageDetached
 * clears the chain so that a pooled page instance does not keep it.
 */
package com.ralsarex.component.view;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.util.exception.ExceptionAnalyzer;
import org.apache.tapestry.util.exception.ExceptionDescription;

public abstract class Excedesc extends Redirect {

    public abstract void setMessage(String message);

    public abstract void setMessageType(int messageType);

    public abstract void setMessageHeight(int messageHeight);

    public abstract void setDisableDetail(boolean disableDetail);

    private ExceptionDescription[] exceptions;

    public Excedesc() {

    }

    public void pageDetached(PageEvent event) {
        super.pageDetached(event);
        exceptions = null;
    }

    public ExceptionDescription[] getExceptions() {
        return exceptions;
    }

    public void setException(Throwable throwable) {
        ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
        exceptions = analyzer.analyze(throwable);
        String message = throwable.getMessage();
        if (message == null || "".equals(message)) {
            message = "null";
        }
        // Keeps the text after the last ": ", or the whole message when there is none. For
        // example, "java.lang.Exception: @Save failed" becomes "@Save failed".
        message = message.substring(message.lastIndexOf(": ") + 1).trim();
        // A leading "#" or "@" marks a business message. Details are hidden, "#" gives type 2 and
        // "@" gives type 3, the marker is dropped, and the first "[code]:" becomes ":".
        if (message.startsWith("@") || message.startsWith("#")) {
            setDisableDetail(true);
            setMessageType(message.startsWith("#") ? 2 : 3);
            message = message.substring(1);
            message = message.replaceFirst("\\[code\\]:", ":");

        }
        else {
            log.error("Page Error", throwable);
            // With no message, the last analyzed exception's stack lines are scanned from the end
            // for the first "Caused by:" line. If the root cause is exactly RuntimeException, only
            // the text after the last colon is kept; otherwise everything after "Caused by:" is
            // kept.
            if ("null".equals(message)) {
                ExceptionDescription exception = exceptions[exceptions.length - 1];
                String[] stacks = exception.getStackTrace();
                for (int i = stacks.length - 1; i >= 0; i--) {
                    String stack = stacks[i];
                    if (stack.startsWith("Caused by:")) {
                        if ("java.lang.RuntimeException".equals(getCause(throwable).getClass()
                                .getName())) {
                            message = stack.substring(stack.lastIndexOf(":") + 1).trim();
                        }
                        else {
                            message = stack.substring(stack.indexOf("Caused by:")
                                    + "Caused by:".length()).trim();
                        }

                        break;
                    }
                }

            }
        }

        // Only the part after the last "->" is shown.
        int index = message.lastIndexOf("->");
        if (index != -1) {
            message = message.substring(index + 2).trim();
        }

        int messageheight = 33;
        if (message != null && !message.equals("")) {

            message = message.replaceAll("\r\n", "<br/>");
            message = message.replaceAll("\n", "<br/>");

            // Height is 15 pixels per estimated line. In each line, the bytes beyond its char
            // count (under the platform charset) count as wide chars of 12 pixels and the rest as
            // 9 pixels, wrapped at 330. For example, 40 narrow chars give 360, which is two lines,
            // so 30, then raised to the 33 minimum.
            messageheight = 0;
            int msgcontentsize = 330;// 一行大概可以容纳显示的总宽度
            int singleWord_width = 9;// 单字节字符所占大致宽度
            int doubleWord_width = 12;// 双字节字符所占大致宽度
            int blen = 0;
            int len = 0;
            int fix = 0;
            int row = 0;

            String[] arry = message.split("<br([\\s\\/]*)>");
            if (arry != null && arry.length > 0) {
                String s = null;
                for (int i = 0; i < arry.length; i++) {
                    s = arry[i];
                    blen = s.getBytes().length;
                    len = s.length();
                    fix = blen - len;
                    len = fix * doubleWord_width + (len - fix) * singleWord_width;
                    row = len / msgcontentsize;

                    if (len % msgcontentsize != 0) {
                        row = row + 1;
                    }
                    messageheight = messageheight + 15 * row;
                    row = 0;
                }

            }
            arry = null;
            if (messageheight < 33)
                messageheight = 33;
        }
        setMessageHeight(messageheight);
        setMessage(getErrorInfo(message));
    }

    /**
     * Follows getCause links down to the innermost throwable.
     */
    public Throwable getCause(Throwable throwable) {
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable;
    }

    /**
     * Messages that start with "java.lang" are replaced by a generic notice asking the user to
     * contact the administrator.
     */
    public String getErrorInfo(String error) {
        if (error.startsWith("java.lang")) {
            return "程序发生异常，请与系统管理员联系";
        }
        return error;
    }

}
