/*
 * Gives servlet subclasses the current request and response, the session's visit object and a
 * PageData built from the request. servletInit must run first for each request, because getVisit,
 * redirectTo, getWriter, setErrorInfo and getPageData all read the stored request or response
 * fields. getPageData rebuilds PageData on every call but carries the previous instance's database
 * connections forward. servletReseted and servletDetached roll back or clean up those connections
 * only once a PageData exists.
 */
package com.ralsarex.component;

import com.ralsarex.appframework.common.Common;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Keeps the request, response and page data of the request it serves in fields, so the container
 * gives each instance one request at a time.
 */
public class AppServlet extends HttpServlet implements SingleThreadModel
{
  protected Logger log = Logger.getLogger(getClass());
  protected Common common = Common.getInstance();
  private HttpServletRequest request;
  private HttpServletResponse response;
  private PageData pd;

  public Object getVisit() throws Exception
  {
    // The engine is looked up in the session under a key built from the configured project name;
    // getSession() creates a session if there is none.
    AppEngine engine = (AppEngine)request.getSession().getAttribute("org.apache.tapestry.engine:" + this.common.getProperty("project/name"));

    if (engine == null) {
      // Without an engine, each call returns a new AppContext, so nothing set on it survives to
      // the next call.
      return new AppContext();
    }

    return engine.getVisit();
  }

  public void redirectTo(String page)
    throws Exception
  {
    RequestDispatcher dispatcher = this.request.getRequestDispatcher(page);
    // A servlet forward needs an uncommitted response, so output flushed before this call makes it
    // fail.
    dispatcher.forward(this.request, this.response);
  }

  public PrintWriter getWriter()
    throws IOException
  {
    return this.response.getWriter();
  }

  public void setErrorInfo(Throwable throwable)
  {
    try {
      this.response.setContentType("text/html;charset=UTF-8");

      PrintWriter out = this.response.getWriter();
      String message = throwable.getMessage();
      if (message == null) {
        message = throwable.getClass().getName();
      }
      // For a plain RuntimeException only the text after the last colon is kept, so "a.b.Err: Bad
      // input" becomes "Bad input"; with no colon, lastIndexOf gives -1 and the whole message
      // stays.
      if ("java.lang.RuntimeException".equals(throwable.getClass().getName())) {
        message = message.substring(message.lastIndexOf(":") + 1).trim();
      }
      // escape the message for use inside a JavaScript string literal
      message = message.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
      // Each newline becomes a backslash and an n, so the alert string stays on one script line.
      message = message.replaceAll("\\n", "\\\\n");
      out.println("<script>");
      out.println("	alert(\"错误提示：" + message + "\\n点【确定】返回到主页面\");");
      // Closes the window when the top frame has a PopupAgent element, and otherwise goes back one
      // page in history.
      out.println("	top.window.document.getElementById(\"PopupAgent\") != null ? window.close() : history.back();");
      out.println("</script>");
    }
    catch (Exception e) {
      this.common.error(e);
    }
  }

  public void servletInit(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    request.setCharacterEncoding("UTF-8");
    response.setContentType("text/html;charset=UTF-8");
    // The fields are set under the instance lock, the same lock that getPageData, servletReseted
    // and servletDetached take.
    synchronized (this) {
      this.request = request;
      this.response = response;
    }
  }

  public boolean existPageData() {
    return this.pd != null;
  }

  public PageData getPageData()
    throws Exception
  {
    synchronized (this) {
      if (this.pd == null)
        this.pd = new PageData(this.request);
      else {
        // Connections opened through the old PageData move to the new one, so they can still be
        // rolled back or cleaned up later.
        Map connItems = this.pd.getDBConns();
        this.pd = new PageData(this.request);
        this.pd.setDBConns(connItems);
      }

      // getVisit may return a new, empty AppContext when the session holds no engine.
      this.pd.setContext((AppContext)getVisit());
    }
    return this.pd;
  }

  public void servletReseted() {
    // Both hooks do nothing before the first getPageData call, and pass any failure to
    // Common.error instead of throwing it.
    if (existPageData())
      try {
        synchronized (this) {
          this.pd.rollbackConnections();
        }
      }
      catch (Exception e) {
        this.common.error(e);
      }
  }

  public void servletDetached()
  {
    if (existPageData())
      try {
        synchronized (this) {
          this.pd.cleanupConnections();
        }
      }
      catch (Exception e) {
        this.common.error(e);
      }
  }
}
