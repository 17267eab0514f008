package com.ralsarex.component;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.bean.adm.PasswordBean;
import com.ralsarex.component.bean.sys.SysManagementBean;

import java.util.Iterator;
import java.util.Map;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;

/**
 * Guards system pages: pageValidate records the start time and, in product mode, refuses requests
 * with no Referer. For sessions not yet validated it also checks the Referer or remote address
 * against configured subsystem addresses. A request carrying inline_flag logs in automatically
 * from its staffId, password and subSysCode parameters, and creates an inner staff record when
 * login finds none; a request without the flag must already be validated. Each RedirectException
 * raised in the try is remapped: refused access goes to the Support page, and anything else goes
 * to the GUI login or Timeout page depending on the login type.
 */
public abstract class AppSysPage extends AppPage
{
  @Override
  public void pageValidate(PageEvent event)
  {
    this.log.debug(getPageName() + " validate...");
    setUseTime(System.currentTimeMillis());

    AppContext ctx = (AppContext)getVisit();

    String loginType = null;
    String productMode = null;
    String referer = null;
    boolean hasPriv = true;

    PageData pd = null;
    try
    {
      pd = getPageData();

      String inlineFlag = pd.getParameter("inline_flag", "");
      this.log.debug("*************inlineFlag:" + inlineFlag);

      referer = pd.getRequest().getHeader("referer");
      productMode = this.common.getProperty("project/productmode");
      // Setting hasPriv to false before throwing makes the catch below send the request to Support
      // instead of Timeout.
      if (("true".equals(productMode)) && (referer == null)) {
        hasPriv = false;
        throw new RedirectException("/component/Support.html");
      }

      String staffId = pd.getParameter("staffId", "");
      String password = pd.getParameter("password", "");
      String subSysCode = pd.getParameter("subSysCode", "");
      // The subsystem address check runs only in product mode and only for sessions that are not
      // yet validated.
      if ((!ctx.isValidate()) && ("true".equals(productMode)))
      {
        // requests from other hosts must come from a configured subsystem address
        if ((referer == null) || ("".equals(subSysCode))) {
          hasPriv = false;
        } else {
          String remoteaddr = pd.getRequest().getRemoteAddr();
          if (!remoteaddr.equals("127.0.0.1")) {
            IData subsysaddrs = this.common.getProperties("subsys/*/addr");
            // With a known subSysCode only that subsystem's address is tried; otherwise access is
            // granted if any configured address prefixes the Referer or isSubsysAddr accepts the
            // remote address.
            String subsysaddr = (String)subsysaddrs.get(subSysCode);
            if (subsysaddr == null) {
              boolean isMatch = false;
              Iterator it = subsysaddrs.entrySet().iterator();
              while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String value = (String)entry.getValue();
                if ((value != null) && (
                  (referer.startsWith(value)) || (isSubsysAddr(value, remoteaddr))))
                {
                  isMatch = true;

                  break;
                }
              }
              if (!isMatch)
                hasPriv = false;
            }
            else if ((!referer.startsWith(subsysaddr)) && (!isSubsysAddr(subsysaddr, remoteaddr)))
            {
              hasPriv = false;
            }
          }
        }
        if (!hasPriv) {
          throw new RedirectException("/component/Support.html");
        }
      }

      // Without inline_flag the session must already be validated; this Home redirect is itself
      // remapped to Timeout below, because hasPriv is true and loginType is still null.
      if ((inlineFlag == null) || ("".equals(inlineFlag))) {
        if (!ctx.isValidate())
          throw new RedirectException("/component/Home.html");
      }
      else
      {
        // loginType is read only on the inline path, so on every other path the catch block falls
        // back to the Timeout page.
        loginType = this.common.getProperty("project/logintype");

        this.log.debug("staffId:" + staffId);
        this.log.debug("password:" + ("".equals(password) ? "" : "******"));
        this.log.debug("subSysCode:" + subSysCode);

        // Any empty parameter counts as an expired login; for example, a missing subSysCode leads
        // to Timeout.
        if (("".equals(staffId)) || ("".equals(password)) || ("".equals(subSysCode)))
        {
          this.log.debug("login timeout...");
          throw new RedirectException("/component/Timeout.html");
        }

        if (!new PasswordBean().diffPassword(pd, staffId, password))
        {
          this.log.debug("auto login " + staffId + " password mismatch...");
          throw new RedirectException("/component/Timeout.html");
        }
        this.log.debug("auto login " + staffId);
        SysManagementBean bean = new SysManagementBean();
        IData staff = bean.login(pd, staffId);
        // When login returns no staff record, an inner staff is created with the given
        // credentials; in both cases the password is stored in the context.
        if (staff == null) {
          bean.createInnerStaff(pd, staffId, password);
        }
        ctx.setPassword(password);
      }
    } catch (RedirectException e) {
      // hasPriv stays true for redirects that are not about access, so they go to GUI login when
      // loginType is BOSS_GUI and to Timeout otherwise.
      if (hasPriv) {
        if ("BOSS_GUI".equals(loginType))
          throw new RedirectException("/GuiLogin.html");
        throw new RedirectException("/component/Timeout.html");
      }

      this.log.error(pd.getRequest().getRemoteAddr() + " illegal access " + referer);

      throw new RedirectException("/component/Support.html");
    }
    catch (Exception e) {
      // Other failures go to Common.error with an auto-login failure message and are not rethrown
      // here.
      this.common.error("自动登陆失败", e);
    } finally {
      try {
        // Releases the connections that the beans opened during validation.
        pd.cleanupConnections();
      } catch (Exception e) {
        this.common.error(e);
      }
    }
  }

  @Override
  public void login(IRequestCycle cycle) throws Exception {
    // Builds its own PageData from the cycle, not through getPageData, and closes its connections
    // in the finally block.
    PageData pd = new PageData(cycle);
    pd.setContext((AppContext)getVisit());

    String verify_code = pd.getParameter("VERIFY_CODE");
    // the captcha code is kept in the session by ImageServlet (image?action=view&mode=validate)
    String verify_code_session = (String)pd.getSession().getAttribute("VERIFY_CODE");
    // The session captcha is single-use: it is removed on the first attempt whether or not it
    // matches, the comparison ignores case, and it is skipped when either code is empty.
    if (verify_code_session != null) {
      pd.getSession().removeAttribute("VERIFY_CODE");
      if ((verify_code != null) && (!"".equals(verify_code)) && (!"".equals(verify_code_session)) && (!verify_code.toUpperCase().equals(verify_code_session.toUpperCase())))
      {
        this.common.error("附加码不正确");
      }
    }
    try
    {
      SysManagementBean bean = new SysManagementBean();
      IData data = new DataMap();
      data.put("STAFF_ID", pd.getParameter("STAFF_ID", pd.getParameter("staffId")));
      data.put("STAFF_PASSWD", pd.getParameter("LOGIN_PASSWORD"));

      this.log.debug("*********page");
      // An empty LOGIN_PASSWORD skips the lookup and counts as a failed login; STAFF_ID falls back
      // to the staffId parameter.
      IData staff = "".equals(pd.getParameter("LOGIN_PASSWORD", "")) ? null : bean.login(pd, data);
      if (staff == null)
        this.common.error("登陆用户：" + data.get("STAFF_ID") + "不合法，或者口令不正确");
    }
    finally
    {
      try {
        pd.cleanupConnections();
      } catch (Exception e) {
        this.common.error(e);
      }
    }
  }

  public void isLogin(IRequestCycle cycle) throws Exception {
    PageData pd = new PageData(cycle);
    // A PageData built from the cycle supplies the context whose isValidate flag decides the
    // redirect.
    if (!pd.getContext().isValidate())
      throw new RedirectException("/component/Home.html");
  }
}
