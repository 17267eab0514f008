package com.ralsarex.component;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.syscomp.mwji.AbstractConnectionFactory;
import com.ralsarex.syscomp.mwji.Connection;
import com.ralsarex.syscomp.mwji.impl.JoltConnectionFactory;
import com.ralsarex.syscomp.mwji.impl.WTCConnectionFactory;
import com.ralsarex.webframework.tapestry.BaseData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.tapestry.IRequestCycle;

/**
 * Adds Tuxedo connections to BaseData. getTuxConn creates one factory per instance the first time
 * it is called: WTC when the configured tuxconn/type is WTC, and Jolt for any other value. It then
 * asks that factory for a connection by service logical name and eparchy code. closeTuxConn closes
 * all of that factory's connections and does nothing before the first getTuxConn. The mode is read
 * once when the class loads, and stays JOLT if reading fails.
 */
public class PageData extends BaseData
{
  private static String tuxconnmode = "JOLT";
  private AbstractConnectionFactory tuxConnFactory;
  protected Logger log = Logger.getLogger(getClass());

  public PageData() throws Exception {
  }

  public PageData(IRequestCycle cycle) throws Exception {
    super(cycle);
  }

  public PageData(HttpServletRequest request)
    throws Exception
  {
    super(request);
  }

  public Connection getTuxConn(String svcLogicName, String eparchyCode) throws Exception {
    Connection tuxConn = null;

    if (tuxconnmode.equals("WTC"))
    {
      if (this.tuxConnFactory == null) {
        this.tuxConnFactory = new WTCConnectionFactory(new Properties());
      }

      this.log.debug("根据" + svcLogicName + "在" + eparchyCode + "查找连接");
      // The cast matches the factory created above, because the mode cannot change after the class
      // has loaded.
      tuxConn = ((WTCConnectionFactory)this.tuxConnFactory).getConnection(svcLogicName, eparchyCode);
    }
    else {
      if (this.tuxConnFactory == null) {
        this.tuxConnFactory = new JoltConnectionFactory(new Properties());
      }

      this.log.debug("根据" + svcLogicName + "在" + eparchyCode + "查找连接");
      tuxConn = ((JoltConnectionFactory)this.tuxConnFactory).getConnection(svcLogicName, eparchyCode);
    }

    return tuxConn;
  }

  public void closeTuxConn() throws Exception {
    if (this.tuxConnFactory != null) {
      this.log.debug("close tuxedo connection...");
      this.tuxConnFactory.closeAllConnections();
    }
  }

  static
  {
    Logger logtux = Logger.getLogger("TUXCONN");
    try {
      // Runs once per class load, so a changed tuxconn/type setting takes effect only after a
      // reload.
      tuxconnmode = Common.getInstance().getProperty("tuxconn/type");
    } catch (Exception e) {
      logtux.warn("read tuxconn error, use default JOLT");
    }
  }
}
