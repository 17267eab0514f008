/*
 * Remembers login fields in a browser cookie and pre-fills the login form from it. On a normal
 * render it copies any stored staff id, area id and subsystem code into the component's properties
 * and, when an area choice is needed, loads the list of areas under a root area. When the form is
 * submitted (the cycle is rewinding) it either saves the submitted non-empty values into the
 * cookie or clears all three, depending on the LOGIN_FLAG parameter. Properties set during a
 * render are reset afterwards in cleanupAfterRender.
 */
package com.ralsarex.component.jwcs.login;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgBean;
import com.ralsarex.component.jwcs.AppTempletComponent;
import com.ralsarex.webframework.util.cookie.CookieManager;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class Login extends AppTempletComponent
{
	public abstract void setLoginStaffId(String id);

	public abstract void setLoginEparchyId(String id);

	public abstract void setLoginSubsysCode(String code);

	public abstract void setLoginEparchys(IDataset eparchys);

	public abstract String getRootEparchyId();
	
	public abstract boolean isNeedEparchy();
	
	public abstract boolean isNeedSubsys();
	
	public abstract boolean isNeedCheckMode();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		try {
			if (isNeedCheckMode()) {
				// The property defaults to "false", so the page is refused through common.error
				// only when the project is explicitly configured with a product mode of "true".
				String productMode = common.getProperty("project/productmode", "false");
				if ("true".equals(productMode)) {
					common.error("您访问的页面不存在！");
				}
			}
			
			PageData pd = getPageData();
			// A missing LOGIN_FLAG counts as MIND_LOGIN_NO, so a submission without the flag
			// clears the remembered values rather than keeping them.
			String login_flag = pd.getParameter("LOGIN_FLAG", MIND_LOGIN_NO);
			String staff_id = pd.getParameter("STAFF_ID", "");
			String eparchy_code = pd.getParameter("EPARCHY_CODE", ""); // 地市号
			String subsys_code = pd.getParameter("SUBSYS_CODE", ""); // 登录系统
			String rootEparchyId = getRootEparchyId();
			boolean needEparchy = isNeedEparchy();

			// The cookie is scoped per project: with project/name "crm" the cookie is named
			// "LOGIN_COOKIE_crm".
			CookieManager manager = new CookieManager(pd, new StringBuffer().append("LOGIN_COOKIE_").append(common.getProperty("project/name")).toString());
			
			if (!cycle.isRewinding()) {
				String cookieStaffId = manager.getAttribute("STAFF_ID");				
				String cookieEparchyId = manager.getAttribute("EPARCHY_ID");
				String cookieSubsysCode = manager.getAttribute("SUBSYS_CODE");
				
				if (cookieStaffId != null)
					setLoginStaffId(cookieStaffId);	// 设置登录帐号
				if (cookieEparchyId != null)
					setLoginEparchyId(cookieEparchyId);	// 设置地市编码
				if (cookieSubsysCode != null)
					setLoginSubsysCode(cookieSubsysCode);	// 设置系统编码
				
				if(needEparchy){
					// Without a configured root area, the area list is taken under the current
					// context's province.
					if (rootEparchyId == null)
						rootEparchyId = pd.getContext().getProvinceId();
					
					OrgBean bean = new OrgBean();		
					IDataset eparchys = bean.queryAreasByParent(pd, rootEparchyId);	// 获得地区列表
					setLoginEparchys(eparchys);
				}
			} else {
				// Each value is saved only when it was actually submitted non-empty. An empty
				// field leaves any earlier cookie value in place, and store() writes the cookie
				// back in either branch.
				if (login_flag.equals(MIND_LOGIN_YES)) {
					if (!"".equals(staff_id))
						manager.setAttribute("STAFF_ID", staff_id);	// 设置登录帐号
					if (!"".equals(eparchy_code))
						manager.setAttribute("EPARCHY_ID", eparchy_code);	// 设置地市编码
					if (!"".equals(subsys_code))
						manager.setAttribute("SUBSYS_CODE", subsys_code);	// 设置系统编码
				} else {
					manager.removeAttribute("STAFF_ID");	// 去掉登录帐号
					manager.removeAttribute("EPARCHY_ID");	// 去掉地市编码
					manager.removeAttribute("SUBSYS_CODE");	// 去掉系统编码
				}
				manager.store();
			}
		} catch (Exception e) { common.error(e); }
		super.renderComponent(writer, cycle);
	}
	
	protected void cleanupAfterRender(IRequestCycle cycle) {
		super.cleanupAfterRender(cycle);
		// Clears the values set during render so a later render of the same instance starts
		// without them.
		setLoginStaffId(null);
		setLoginEparchyId(null);
		setLoginSubsysCode(null);
		setLoginEparchys(null);
	}
	
	public static final String MIND_LOGIN_NO = "0";
	
	public static final String MIND_LOGIN_YES = "1";
}
