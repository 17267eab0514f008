/*
 * Tapestry page that signs a caller in from request parameters before the page is used, and
 * prepares data for a configured service page. pageValidate first checks whether the session's
 * AppContext is already validated. If not, it pads the staff id, checks the password through
 * PasswordBean, logs in through SecurityBean and marks the context validated. With inModeCode "1"
 * it may also reset the login area from a serial number. openServ is a listener that fills
 * eparchyCode and subSysCode in the submitted data and looks up the target page and listener under
 * the "custserv/<SERV_TYPE>" properties.
 */
package com.ralsarex.component.view;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.AppContext;
import com.ralsarex.component.AppSafePage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.adm.PasswordBean;
import com.ralsarex.component.bean.adm.SecurityBean;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;

/**
 * 自动登陆并跳转至相关业务页面
 */
public abstract class Proxy extends AppSafePage
{
	/**
	 * Abstract page properties that Tapestry implements; openServ stores the prepared request
	 * data, the target page and the target listener here for the template.
	 */
	public abstract IData getData();

	public abstract void setData(IData data);

	public abstract String getServPage();

	public abstract void setServPage(String servPage);

	public abstract String getServListener();

	public abstract void setServListener(String listener);

	/**
	 * pageValidate 未登陆时进行自动登陆操作
	 */
	public void pageValidate(PageEvent event)
	{
		log.debug("*****************************************************");
		log.debug(getPageName() + " validate...");
		setUseTime(System.currentTimeMillis());
		AppContext ctx = (AppContext) getVisit();

		String loginType = null;
		String productMode = null;
		String referer = null;
		// Stays true unless the referer check fails; the catch block uses it to choose between the
		// login or timeout page and the support page.
		boolean hasPriv = true;
		PageData pd = null;
		try
		{
			pd = getPageData();
			referer = pd.getRequest().getHeader("referer");
			productMode = "false"; // 是否生产模式
			if (("true".equals(productMode)) && (referer == null))
			{
				hasPriv = false;
				throw new RedirectException("/component/Support.html");
			}

			// inModeCode defaults to "0"; only "1" triggers the area lookup by serial number
			// further down.
			String inModeCode = pd.getParameter("inModeCode", "0");

			SecurityBean bean = new SecurityBean();

			// 没有登陆
			if (!ctx.isValidate())
			{
				String staffId = pd.getParameter("staffId", "");
				if (staffId == null)
				{
					common.error("工号没有值！");
				}
				else
				{
					// Short ids are brought to a fixed form: "123" becomes "SDKF0123" and "1234"
					// becomes "SDKF1234"; ids of any other length pass unchanged.
					if (staffId.length() == 3)
					{
						staffId = "SDKF0" + staffId;
					}
					else if (staffId.length() == 4)
					{
						staffId = "SDKF" + staffId;
					}
				}

				String eparchyCode = pd.getParameter("eparchyCode", "");
				// A literal "null" sent by the caller is treated as an empty value; the same rule
				// is applied to password and subSysCode below.
				if ("null".equals(eparchyCode))
				{
					eparchyCode = "";
				}
				// 地市编码固定为0531
				eparchyCode = "0531";
				String password = pd.getParameter("password", "");

				if ("null".equals(password))
				{
					password = "";
				}
				String subSysCode = pd.getParameter("subSysCode", "CRM");

				if ("null".equals(subSysCode))
				{
					subSysCode = "";
				}

				// loginType picks the redirect target for failed logins here and in the catch
				// block: "BOSS_GUI" leads to /GuiLogin.html and any other value to the timeout
				// page.
				loginType = common.getProperty("project/logintype");

				log.debug("staffId:" + staffId);
				log.debug("eparchyCode:" + eparchyCode);
				log.debug("password:******");
				log.debug("subSysCode:" + subSysCode);

				// Any empty credential ends the auto-login with a redirect before authentication
				// is attempted.
				if ("".equals(staffId) || "".equals(eparchyCode) || "".equals(password) || "".equals(subSysCode))
				{
					if ("BOSS_GUI".equals(loginType))
					{
						log.debug("1.5 old login style ...");
						throw new RedirectException("/GuiLogin.html");
					}
					log.debug("login timeout...");
					throw new RedirectException("/component/Timeout.html");
				}
				PasswordBean passwordBean = new PasswordBean();
				// The password is verified before login, so a wrong password leaves the context
				// unvalidated and the next request tries again.
				if (!passwordBean.diffPassword(pd, staffId, password))
				{
					log.debug("auto login " + staffId + " password mismatch...");
					throw new RedirectException("/component/Timeout.html");
				}
				log.debug("auto login " + staffId + "-" + eparchyCode);
				// After login the context keeps the staff id, password and area and is marked
				// validated, so later requests in the same session skip this whole block.
				bean.login(pd, staffId);
				ctx.setStaffId(staffId);
				ctx.setPassword(password);
				ctx.setLoginEpachyId(eparchyCode);
				ctx.setValidate(true);
			}
			// 按手机号码获取接入地区，重置登录地市
			if ("1".equals(inModeCode))
			{
				String serial_number = pd.getParameter("SERIAL_NUMBER", "");
				if (!"".equals(serial_number))
				{
					// The looked-up area replaces the login area only when it is non-null; an
					// empty SERIAL_NUMBER leaves the area unchanged.
					String login_eparchy_id = bean.getAreaCodeBySerialNumber(pd, serial_number);
					if (login_eparchy_id != null)
					{
						ctx.setLoginEpachyId(login_eparchy_id);
					}
				}
			}

		}
		catch (RedirectException e)
		{
			// Every redirect raised in the try block is caught and re-thrown with a new target:
			// credential failures go to the login or timeout page according to loginType, while
			// the referer failure (hasPriv false) is logged with the client address and sent to
			// the support page.
			if (hasPriv)
			{
				if ("BOSS_GUI".equals(loginType))
				{
					throw new RedirectException("/GuiLogin.html");
				}
				throw new RedirectException("/component/Timeout.html");
			}
			log.error(pd.getRequest().getRemoteAddr() + " illegal access " + referer);
			throw new RedirectException("/component/Support.html");
		}
		catch (Exception e)
		{
			// Any other failure is handed to common.error with the auto-login message instead of
			// propagating from here.
			common.error("自动登陆失败", e);
		}
		finally
		{
			// Runs on every path, including redirects, to release the page data's connections; an
			// error during cleanup is reported rather than thrown.
			try
			{
				pd.cleanupConnections();
			}
			catch (Exception e1)
			{
				common.error(e1);
			}
		}
	}

	/**
	 * openServ 打开自动会带入信息的界面
	 */
	public void openServ(IRequestCycle rc) throws Exception
	{
		PageData pd = getPageData();
		IData data = pd.getData();
		log.debug("custserv input data:" + data);

		// SERIAL_NUMBER is required; a missing or empty value is reported through common.error.
		String SN = (String) data.get("SERIAL_NUMBER");
		if (SN == null || "".equals(SN))
		{
			common.error("手机号码不能为空！");
		}
		String SERV_TYPE = (String) data.get("SERV_TYPE");
		// Unless SERV_TYPE is "phoneaddr", the session's login area replaces any eparchyCode sent
		// by the caller; custserv/defaultEparchy fills the value only if it is still null.
		if (!"phoneaddr".equals(SERV_TYPE))
		{
			data.put("eparchyCode", pd.getContext().getLoginEpachyId());
		}

		data.put("subSysCode", "CRM");
		if (data.get("eparchyCode") == null)
		{
			data.put("eparchyCode", Common.getInstance().getProperty("custserv/defaultEparchy"));
		}
		setData(data);
		// The prepared data is kept both as a page property and as transfer data for the next
		// page.
		pd.setTransferData(data);
		// SERV_TYPE selects the target, e.g. a type "x" reads the properties custserv/x/page and
		// custserv/x/listener.
		String servPage = Common.getInstance().getProperty("custserv/" + SERV_TYPE + "/page");
		String servListener = Common.getInstance().getProperty("custserv/" + SERV_TYPE + "/listener");
		setServPage(servPage);
		setServListener(servListener);
		// Both values are stored before this check, so an unconfigured type leaves null properties
		// and also skips the credential check below.
		if (servPage == null || servListener == null)
		{
			return;
		}

		// The staff id comes from the request parameter and is padded the same way as in
		// pageValidate, while the password is read from the submitted data.
		String staff_id = pd.getParameter("staffId");
		if (staff_id == null)
		{
			common.error("工号没有值！");
		}
		else
		{
			if (staff_id.length() == 3)
			{
				staff_id = "SDKF0" + staff_id;
			}
			else if (staff_id.length() == 4)
			{
				staff_id = "SDKF" + staff_id;
			}
		}
		String passWord = (String) data.get("password", "");
		if (passWord == null || "".equals(passWord))
		{
			common.error("密码不能为空！");
		}
		else
		{
			PasswordBean bean = new PasswordBean();
			if (!bean.diffPassword(pd, staff_id, passWord))
			{
				common.error("工号" + staff_id + "输入的密码不正确！");
			}
		}
		// The padded staff id is written back as a request parameter so later processing sees the
		// full form.
		pd.setParameter("staffId", staff_id);
		pd.setParameter("password", pd.getParameter("password"));
	}
}
