/*
 * Base class for the framework's web pages. Before a page renders, it checks the request's referer
 * and sub-system origin, logs a staff member in automatically from request parameters when the
 * visit is not yet validated, and checks page rights against a shared menu map. pageValidate
 * drives that path; any RedirectException raised inside it is mapped by loginRedirectError to a
 * timeout, GUI login or support page. getPageData lazily builds the per-request PageData held in
 * the inherited pd field, and pageDetached releases its connections and clears it. The many
 * redirectToMsg variants reduce to two methods that store message transfers and activate the
 * component.Message page.
 */
package com.ralsarex.component;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.bean.adm.SecurityBean;
import com.ralsarex.component.bean.adm.SecurityDAO;
import com.ralsarex.webframework.tapestry.ProtectPage;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Also listens for render events: pageValidate and pageBeginRender run before rendering, and
 * pageDetached runs afterwards to reset per-request state.
 */
public abstract class AppPage extends ProtectPage implements PageRenderListener {
	   
	/**
	 * Message-type codes, sent as text in the $msg$messageType transfer; the overloads that take
	 * no type use MESSAGE_CONFIRM.
	 */
	public final static int MESSAGE_CONFIRM = 1;
	public final static int MESSAGE_WARNING = 2;
	public final static int MESSAGE_ERROR = 3;
	
	/**
	 * Maps page name to a comma-separated list of right codes. It is static, so every page
	 * instance shares it. validateAuthPage loads it once on first use, and no shown code reloads
	 * it.
	 */
	private static IData authpage = null;

	private String hintInfo;
	
	private String alertInfo;
	
	private String errorInfo;
	
	/**
	 * Holds the start timestamp set in pageValidate until pageDetached replaces it with the
	 * elapsed milliseconds.
	 */
	private long useTime;
	
	/**
	 * When true, the production-mode referer check in pageValidate and the sub-system check in
	 * autoLogin are both skipped.
	 */
	private boolean legalAccess; 
	   
	public String getAlertInfo() {
		return alertInfo;
	}

	public void setAlertInfo(String alertInfo) {
		this.alertInfo = alertInfo;
	}
	
	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getHintInfo() {
		return hintInfo;
	}

	public void setHintInfo(String hintInfo) {
		this.hintInfo = hintInfo;
	}
	
	public boolean isLegalAccess() {
		return legalAccess;
	}

	public void setLegalAccess(boolean legalAccess) {
		this.legalAccess = legalAccess;
	}

	public long getUseTime() {
		return useTime;
	}

	public void setUseTime(long useTime) {
		this.useTime = useTime;
	}

	/**
	 * True once getPageData has built the PageData for this request; pageDetached sets pd back to
	 * null.
	 */
	public boolean existPageData() {
        return (this.pd != null);
    }
	
    /**
     * Builds the PageData only on the first call of a request, so later calls share its parameters
     * and database connections. The route eparchy comes from the visit's login eparchy at creation
     * time; a later change on the context does not update it.
     */
    public PageData getPageData() throws Exception {
        if (!existPageData()) {
            pd = new PageData(getRequestCycle());
            AppContext ctx = (AppContext)getVisit();
            pd.setRouteEparchy(ctx.getLoginEpachyId());
            pd.setContext(ctx);
        } 
        return (PageData)pd;    
    }
	
    /**
     * Returns the first value of a parameter. A missing parameter, an empty value list, or the
     * literal text "null" all give defval; for example staffId=null yields defval.
     */
    private String getLoginParameter(PageData pd, String name, String defval) throws Exception {
        String[] names = pd.getParameters(name);
        if (names == null || names.length < 1) return defval;
        if ("null".equals(names[0])) return defval;
        return names[0];
    }
		
	/**
	 * Steps run in a fixed order: referer gate, then the staff-spoofing check, log-id tracking,
	 * auto login for an unvalidated visit, page rights, and call info. Every RedirectException is
	 * caught and re-thrown by loginRedirectError, which picks the final target from hasPriv,
	 * refercheck and loginType rather than from the original exception.
	 */
	public void pageValidate(PageEvent event) {
		if (log.isDebugEnabled()) {
		    log.debug(new StringBuffer().append(getPageName()).append(" validate...").toString());
		}
		IRequestCycle cycle = event.getRequestCycle();
		// The start time is stored first so pageDetached can compute the page's total processing
		// time.
		setUseTime(System.currentTimeMillis());
        
		AppContext ctx = (AppContext)this.getVisit();
		String loginType = null;
		String productMode = null;
		String referer = null;
		boolean hasPriv = true;
		PageData pd = null;
		// Stays "true" unless autoLogin reports the configured refercheck value, so a failure
		// raised before auto login logs as illegal access.
		String refercheck = "true";
		String execmessage = "自动登陆失败";
		try {
        	pd = this.getPageData();
        	referer = pd.getRequest().getHeader("referer");
        	productMode = common.getProperty("project/productmode");
        	// In production mode, a request with no referer header is refused unless legalAccess
        	// is set. hasPriv is set to false first so that loginRedirectError sends it to the
        	// support page.
        	if ("true".equals(productMode) && !isLegalAccess() && referer == null) {
        	    hasPriv = false;
        	    throw new RedirectException("component/Support.html");
        	}
        	HttpServletRequest request = cycle.getRequestContext().getRequest();
			// 安全改造，非法请求拦截判断
        	if ("GET".equals(request.getMethod())) {        		
        		String[] staffIds = pd.getParameters("staffId");
        		if (staffIds != null && staffIds.length > 0) {
        			String staffId = staffIds[0];
        			if (staffId != null && !"".equals(staffId)) {
        				String context_staff = ctx.getStaffId();
        				if (context_staff != null && !"".equals(context_staff)) {
        					if (!context_staff.equals(staffId)) {
        						logout(cycle);// 用户信息伪造，注销重登录
        						throw new RedirectException("component/Timeout.html");
        					}
        				}
        			}
        		}
        	}
        	// The log id comes from the request if present, otherwise from the visit. It is
        	// written back so that later requests without the parameter keep the same id.
        	String randomCode = getLoginParameter(pd, "LOGIN_LOG_ID", (String)ctx.getAttribute("LOGIN_LOG_ID"));
        	ctx.setAttribute("LOGIN_LOG_ID", randomCode);
        	// Auto login runs only while the visit is not validated; a successful autoLogin(ctx,
        	// param) sets it to validated, so later requests skip this block.
        	if (!ctx.isValidate()) {
        		// Read before autoLogin so that, if autoLogin redirects before returning,
        		// loginRedirectError still knows whether to send the user to GuiLogin.html.
        		loginType = common.getProperty("project/logintype");
        		IData param = autoLogin(pd, ctx, productMode, hasPriv, referer, randomCode);
        		hasPriv = param.getBoolean("HAS_PRIV");
        		loginType = param.getString("LOGIN_TYPE");
        		refercheck = param.getString("REFER_CHECK");
        	}
        	// Page rights are checked only if the earlier steps still grant access.
        	if (hasPriv) {
        		hasPriv = validateAuthPage(pd);
        	}
        	if (!hasPriv) throw new RedirectException("component/Support.html");
        	recordCallInfo(pd, randomCode);
        } catch (RedirectException e) {
        	loginRedirectError(hasPriv, referer, refercheck, loginType);
        } catch (Exception e) {
        	common.error(execmessage, e);
        } finally {
            // * 释放数据库连接 *
            try { pd.cleanupConnections(); } catch (Exception e1) { common.error(e1); }
        }
	}
	
	private boolean checkSubSys(PageData pd, String referer, String subSysCode) throws Exception {
		String remoteaddr = pd.getRequest().getRemoteAddr();
		if (!remoteaddr.equals("127.0.0.1")) {
            IData subsysaddrs = common.getProperties("subsys/*/addr");
            String subsysaddr = (String)subsysaddrs.get(subSysCode);
            if (subsysaddr == null) {
            	// 不在配置使用白名单内，则校验referer的合法性
            	boolean isMatch = false;
            	Iterator it = subsysaddrs.entrySet().iterator();
            	while(it.hasNext()) {
            		Map.Entry entry = (Map.Entry)it.next();
            	    String value = (String)entry.getValue();
            	    if (value != null) {
            	    	if (referer.startsWith(value) || isSubsysAddr(value, remoteaddr)) {
            	    		isMatch = true;
            	    		break;
            	    	}
            	    }
            	}
            	if (!isMatch) {
            	    // 拒绝非法请求访问
            		return false;
            	} else {
            		return true;
            	}
            } else if (!referer.startsWith(subsysaddr) && !isSubsysAddr(subsysaddr, remoteaddr)) {
                return false;
            }
		}
		return true;
	}
	
	static boolean isSubsysAddr(String addr, String remoteaddr) {
		String host = addr.trim();
		try {
			String h = new URI(host).getHost();
			if (h != null) host = h;
		} catch (Exception e) {
			// not a URI, compare the address as configured
		}
		return host.equals(remoteaddr);
	}
	
	/**
	 * Returns a map holding HAS_PRIV and REFER_CHECK as text, plus staffId, which pageValidate
	 * reads back. LOGIN_TYPE is added only after the login call returns, so an early return or a
	 * redirect leaves it unset.
	 */
	private IData autoLogin(PageData pd, AppContext ctx, String productMode, 
			boolean legalAccess, String referer, String randomCode) throws Exception {
		IData result = new DataMap();
		boolean hasPriv = true;
		String refercheck = "true";
	    String staffId = getLoginParameter(pd, "staffId", "");
        String eparchyCode = getLoginParameter(pd, "eparchyCode", "");
        String subSysCode = getLoginParameter(pd, "subSysCode", "");
        String serialNumber = getLoginParameter(pd, "SERIAL_NUMBER", "");
        String agentMainPhone = getLoginParameter(pd, "AGENT_MAIN_PHONE", "");
        // LOGIN_TYPE defaults to "1" when the parameter is absent.
        String logonType = getLoginParameter(pd, "LOGIN_TYPE", "1");
        
        // In production mode without legalAccess, a request with no subSysCode gets no rights. The
        // origin check runs only when project/refercheck is "true".
        if ("true".equals(productMode) && !isLegalAccess()) {
        	if ("".equals(subSysCode)) {
        	    hasPriv = false;
        	} else {
        		refercheck = common.getProperty("project/refercheck", "true");
        		if ("true".equals(refercheck)) {
        			hasPriv = checkSubSys(pd, referer, subSysCode);
        		}
        	}
        }
        result.put("HAS_PRIV", String.valueOf(hasPriv));
        result.put("REFER_CHECK", refercheck);
        result.put("staffId", staffId);
        // When production mode and refercheck are both on (the defaults are false and true), the
        // previous login record must still be open. If it is not, the result goes back with
        // HAS_PRIV set to "false" and no login happens.
        if ("true".equals(common.getProperty("project/productmode", "false")) && 
        		"true".equals(common.getProperty("project/refercheck", "true"))) {
        	if (log.isDebugEnabled()) {
        	    log.debug(new StringBuffer().append("beforeAutoLogin staffId:").append(staffId).
        		    append(" loginLogId:").append(randomCode).toString());
            }
        	hasPriv = beforeAutoLogin(pd, result, randomCode);
        	if (!hasPriv) return result;
        }
        String loginType = common.getProperty("project/logintype");
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append("staffId:").append(staffId).toString());
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append("eparchyCode:").append(eparchyCode).toString());
        if (log.isDebugEnabled()) log.debug(new StringBuffer().append("subSysCode:").append(subSysCode).toString());
        // Reaching here means the login call is made. That call either logs the staff in or throws
        // a redirect.
        IData param = getLoginParam(staffId, eparchyCode, serialNumber, agentMainPhone, logonType);
        autoLogin(pd, ctx, param, subSysCode, loginType, randomCode);
        result.put("LOGIN_TYPE", loginType);
        return result;
	}
	
	/**
	 * Packs the login fields under the keys that autoLogin(ctx, param) and the security bean read.
	 */
	private IData getLoginParam(String staffId, String eparchyCode, String serialNumber, 
			String agentMainPhone, String logonType) throws Exception {
		IData param = new DataMap();
		param.put("staffId", staffId);
		param.put("eparchyCode", eparchyCode);
		param.put("SERIAL_NUMBER", serialNumber);
		param.put("AGENT_MAIN_PHONE", agentMainPhone);
		param.put("LOGIN_TYPE", logonType);
		return param;
	}
	
	/**
	 * Passes only when a staff log exists for this staff id and log id and its OUT_TIME is empty,
	 * meaning the session was not logged out. On failure it writes HAS_PRIV "false" into the
	 * caller's result map.
	 */
	private boolean beforeAutoLogin(PageData pd, IData param, String randomCode) throws Exception {
		String staffId = param.getString("staffId");
		// 判断上一次登陆用户是否已在退出状态
	    SecurityBean bean = new SecurityBean();
	    IData stafflog = bean.getStaffLogById(pd, staffId, randomCode);
	    if (stafflog != null && (stafflog == null || "".equals(stafflog.getString("OUT_TIME", "")))) {
        	return true;
	    } else {
	    	param.put("HAS_PRIV", "false");
	    	return false;
	    }
	}
	
	/**
	 * Logs in only when both staffId and subSysCode are non-empty. Otherwise it redirects: to
	 * GuiLogin.html when the login type is BOSS_GUI, or to the timeout page for any other type.
	 */
	private void autoLogin(PageData pd, AppContext ctx, IData param, String subSysCode,
			String loginType, String randomCode) throws Exception {
		String staffId = param.getString("staffId");
		String eparchyCode = param.getString("eparchyCode");
        if (!("".equals(staffId) || "".equals(subSysCode))) {	
        	if (log.isDebugEnabled()) {
        	    log.debug(new StringBuffer().append("auto login ").
        		append(staffId).append("-").append(subSysCode).append("-").append(eparchyCode).
        		append("-").append(randomCode).toString());
        	}
        	autoLogin(ctx, param);
        	// Re-stores the log id after login so the visit keeps it.
        	if (randomCode != null) ctx.setAttribute("LOGIN_LOG_ID", randomCode);
        } else if ("BOSS_GUI".equals(loginType)) {
        	if (log.isDebugEnabled()) {
        	    log.debug("1.5 old login style ...");
        	}			
            throw new RedirectException("GuiLogin.html");
        } else {
        	// 新模式超时提示
        	if (log.isDebugEnabled()) {
        	    log.debug("login timeout...");
        	}
    		throw new RedirectException("component/Timeout.html");
        }
	}
	
	/**
	 * Rights are checked only when no custom project/loginpath is configured. A page missing from
	 * the menu map is open to all. Otherwise the staff needs any one of its listed codes; for
	 * example "A01,A02" passes if the context has A02.
	 */
	private boolean validateAuthPage(PageData pd) throws Exception {
		String loginpath = common.getProperty("project/loginpath", "");
        if ("".equals(loginpath)) {
            SecurityBean bean = new SecurityBean();
            if (authpage == null) {
                authpage = bean.getAuthMenus(pd);
            }
            AppContext ctx = (AppContext)pd.getContext();
            String right_code =(String)authpage.get(getPageName());
            if (right_code != null) {
	            String[] right_codes = right_code.split(",");
	            boolean isauth = false;
	            for (int i = 0, n = right_codes.length; i < n; i++) {
	            	isauth = ctx.hasPriv(right_codes[i]);
	            	if (isauth) break;
	            }
	            return isauth;
            }
        }
        return true;
	}
	
	/**
	 * Runs only for IN_MODE_CODE "1" with a SERIAL_NUMBER. With province XINJ, needlog on and an
	 * AUTH_CERT, it stores the caller data in the HTTP session. Otherwise it needs an IVRCALLID
	 * and stores the call data in the visit. The last step uses the serial number to look up the
	 * login eparchy.
	 */
	private void recordCallInfo(PageData pd, String randomCode) throws Exception {
		AppContext ctx = (AppContext)pd.getContext();
        String inmodecode = pd.getParameter("IN_MODE_CODE", "");
        String serial_number = pd.getParameter("SERIAL_NUMBER", "");
        if ("1".equals(inmodecode) && !"".equals(serial_number)) {
        	String proviceId = pd.getContext().getProvinceId();
        	String auth_cert = pd.getParameter("AUTH_CERT", "");
			if (proviceId.equals("XINJ") && common.getProperty("project/needlog", "true").equals("true") && !"".equals(auth_cert)) {	    			
				// 获取参数值
				IData data = new DataMap();
				data.put("SERIAL_NUMBER", pd.getParameter("SERIAL_NUMBER"));
				data.put("SERIAL_NUMBER_B", pd.getParameter("CALLING_NBR"));
				data.put("RSRV_STR3", pd.getParameter("LANG"));
				data.put("RSRV_STR2", pd.getParameter("CALLED_NBR"));
				pd.getSession().setAttribute("CALL_USERINFO", data);
    		} else {
    			String ivrcallid = pd.getParameter("IVRCALLID", "");
    			if ("".equals(ivrcallid)) return;
    			IData data = (IData) ctx.getAttribute("CALL_USERINFO");
    			// The same serial number and call id as the stored call means it was already
    			// recorded, so the method returns before the eparchy lookup.
    			if (data != null) {
    				if (serial_number.equals(data.get("SERIAL_NUMBER", ""))
    						&& ivrcallid.equals(data.getString("IVRCALLID", ""))) return;
    			}
    			data = new DataMap();
        		data.put("SERIAL_NUMBER", serial_number);
        		data.put("SERIAL_NUMBER_B", pd.getParameter("SERIAL_NUMBER_B"));
    			data.put("CALL_LEVEL", pd.getParameter("CALL_LEVEL"));
    			data.put("IVRCALLID", ivrcallid);
    			ctx.setAttribute("CALL_USERINFO", data);
    		}
    		SecurityDAO sdao = new SecurityDAO(pd, "sdcen1");
    		String routeEparchyCode = sdao.getEparchyBySN(serial_number);
    		// The login eparchy changes only when the lookup finds one.
    		if (routeEparchyCode != null) {
    			ctx.setLoginEpachyId(routeEparchyCode);
    		}
        } else if (randomCode != null) {
        	IData data = (IData)ctx.getAttribute("CALL_USERINFO");
        }
	}
	
	/**
	 * Always throws. With rights, it goes to the GUI login or the timeout page. Without rights, it
	 * logs the caller's address and referer (when refercheck is "true") and then goes to the
	 * support page.
	 */
	private void loginRedirectError(boolean hasPriv, String referer, String refercheck, 
			String loginType) throws RedirectException {
		if (hasPriv) {
			// 新模式超时提示
			if ("BOSS_GUI".equals(loginType)) {        	
				throw new RedirectException("GuiLogin.html");
			}
			throw new RedirectException("component/Timeout.html");
		} else if ("true".equals(refercheck)) {
			// * 产品化参照来源检查 *
			log.error(new StringBuffer().append(pd.getRequest().getRemoteAddr()).
					append(" illegal access ").append(referer).toString());
		}
		throw new RedirectException("component/Support.html");
	}
	
	/**
	 * Skipped while the request cycle is rewinding. A non-empty listener parameter fires that
	 * named listener and returns without loading the hint.
	 */
	public void pageBeginRender(PageEvent event) {
		if (!this.getRequestCycle().isRewinding()) {
			String listener = this.getRequestCycle().getRequestContext().getParameter("listener");
			if (log.isDebugEnabled()) {
			    log.debug(new StringBuffer().append(getPageName()).append(" render...").
				    append(listener == null ? "" : listener).toString());
			}
			try {
				if (listener != null && !"".equals(listener)) {
					redirectTo(listener);
					return;
				}
				// Loads the hint only when the page has none; pageDetached clears it, so each
				// request fetches it again.
				if (this.getHintInfo() == null)
				    this.setHintInfo(common.getHintInfo(this.getPageName()));
			} catch (Exception e) {common.error(e);}
		}
	}

	/**
	 * Also skipped during rewind. Releases connections and logs elapsed time and memory; for
	 * example, a start of 1000 ms and an end of 1250 ms logs 0.25s. It then resets pd and the
	 * messages, so the next request starts fresh.
	 */
	public void pageDetached(PageEvent event) {
		if (!this.getRequestCycle().isRewinding()) {
			if (log.isDebugEnabled()) {
			    log.debug(new StringBuffer().append(getPageName()).append(" detach...").toString());
			}
			if (existPageData()) try {
				pd.cleanupConnections();
			} catch (Exception e) {common.error(e);}
			AppContext ctx = (AppContext)getVisit();
			this.setUseTime(System.currentTimeMillis() - getUseTime());
			if (log.isDebugEnabled()) 
				if (log.isDebugEnabled()) {
				    log.debug(new StringBuffer().append(getPageName()).append(" load finish, ").
					    append(ctx.getStaffId()).
					    append(" use time: ").append(this.getUseTime() / 1000.0).append("s").
					    append(" use memory: ").append(Runtime.getRuntime().freeMemory() / 1000000F).
					    append("/").append(Runtime.getRuntime().totalMemory() / 1000000F).append("M").toString());
				}
			pd = null;
			this.setAlertInfo(null);
			this.setHintInfo(null);
			this.setErrorInfo(null);
		}
	}
	
	/**
	 * With no project/loginpath, it logs in through SecurityBean, copying staffId into STAFF_ID.
	 * Otherwise loginpath must read "bean@method": for "a.B@login" it calls a.B's login with pd
	 * and staffId. Marking the visit validated stops pageValidate from auto-logging in again.
	 */
	public void autoLogin(AppContext ctx, IData param) throws Exception {
	    if (log.isDebugEnabled()) {
	        log.debug(new StringBuffer().append(getPageName()).
	            append(" autoLogin ").append(ctx.toString()).toString());
	    }
        PageData pd = getPageData();
        String staffId = (String)param.get("staffId");
        String eparchyCode = (String)param.get("eparchyCode");
        
        String loginpath = common.getProperty("project/loginpath", "");
        if ("".equals(loginpath)) {
            SecurityBean bean = new SecurityBean();
            param.put("STAFF_ID", staffId);
            bean.login(pd, param);
        } else {
            common.callBean(loginpath.split("@")[0],
            		loginpath.split("@")[1], new Object[] { pd, staffId });
        }
        ctx.setStaffId(staffId);
        // An empty eparchy code keeps the context's current login eparchy.
        if (!"".equals(eparchyCode))
            ctx.setLoginEpachyId(eparchyCode);
        ctx.setValidate(true);
    }
    
    /**
     * Works on a fresh PageData that copies the current parameters, with the login eparchy cleared
     * first.
     */
    public void beforeLogin(IRequestCycle cycle) throws Exception{
        PageData pd = new PageData(cycle);
        AppContext ctx = (AppContext)this.getVisit();
        ctx.setLoginEpachyId(null);
        pd.setContext(ctx);
        pd.getData().putAll(this.getPageData().getData());
        String verify_code = pd.getParameter("VERIFY_CODE", "");
        
        String verify_code_session = (String)pd.getSession().getAttribute("VERIFY_CODE");
        
        // once a code is shown (kept in the session), the typed code must match it
        if (!"".equals(verify_code) || (verify_code_session!=null && !"".equals(verify_code_session))){
        	// The comparison ignores case, so "ab12" matches "AB12". A typed code with no code in
        	// the session is reported as an illegal login.
        	if(verify_code_session!=null && !"".equals(verify_code_session)){
        		if(!verify_code.toUpperCase().equals(verify_code_session.toUpperCase())){
        			common.error("附加码不正确");
        		}
        		//使用过后删掉
        		pd.getSession().removeAttribute("VERIFY_CODE");
        	} else {
        		common.error("非法登录，请通过正规方式登录");
        	}
        }
        
        
    }
    /**
     * beforeLogin must run first to check the verification code. The staff id and eparchy fall
     * back to the lowercase parameter names when the uppercase ones are absent.
     */
    public void login(IRequestCycle cycle) throws Exception {
    	beforeLogin(cycle);
    	
        PageData pd = this.getPageData();
        try {
            SecurityBean bean = new SecurityBean();
            
            IData data  = new DataMap();
            data.put("STAFF_ID", pd.getParameter("STAFF_ID", pd.getParameter("staffId")));
            data.put("PASSWORD", pd.getParameter("PASSWORD", ""));
            data.put("EPARCHY_CODE", pd.getParameter("EPARCHY_CODE", pd.getParameter("eparchyCode")));
            
            bean.login(pd, data);
           
        } finally {
        
            try { pd.cleanupConnections(); } catch (Exception e) {common.error(e);}
        
        }
        
    }

    /**
     * Invalidates the HTTP session and gives pd a new, empty AppContext. pageValidate relies on
     * this to force a fresh login after detecting a spoofed staffId.
     */
    public void logout(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();
        AppContext visit = (AppContext)pd.getContext();
        visit.getLoginType();
        if (log.isDebugEnabled()) {
            log.debug(new StringBuffer().append(getPageName())
            		.append(" logout...").append(visit.getSubSysCode()).append(",")
            		.append(visit.getStaffId()).toString());
        }
        pd.getSession().invalidate();
        pd.setContext(new AppContext());
    }

    /**
     * Looks up the named listener on this page and fires it in the current request cycle.
     */
    public void redirectTo(String event_name) throws Exception {
    	IActionListener listener = (IActionListener)getListeners().getListener(event_name);
        listener.actionTriggered(this, getRequestCycle());
    }

    /**
     * Copies this page's database connections into the target page's PageData before activating
     * it, so the two pages share them. The event is optional; if it is null or empty, only
     * activation happens.
     */
    public void redirectTo(String page_name, String event_name) throws Exception {
        IRequestCycle cycle = getRequestCycle();
        AppPage page = (AppPage)cycle.getPage(page_name);
        if (this.pd != null)
        	page.getPageData().getDBConns().putAll(this.pd.getDBConns());
        cycle.activate(page);
        if (!(event_name == null || "".equals(event_name))) {
            IActionListener listener = (IActionListener)page.getListeners().getListener(event_name);
            listener.actionTriggered(page, page.getRequestCycle());
        }
    }
    
    public void redirectToMsg(String message) throws Exception {
    	this.redirectToMsg(AppPage.MESSAGE_CONFIRM, message, null);
    }
    
    public void redirectToMsg(String message, String pageName) throws Exception {
    	this.redirectToMsg(AppPage.MESSAGE_CONFIRM, message, pageName, null);
    }

    public void redirectToMsg(int messageType, String message) throws Exception {
    	this.redirectToMsg(messageType, message, null);
    }
    
    public void redirectToMsg(int messageType, String message, String pageName) throws Exception {
    	this.redirectToMsg(messageType, message, pageName, null);
    }
    
    public void redirectToMsg(String message, String pageName, String listener) throws Exception {
    	this.redirectToMsg(AppPage.MESSAGE_CONFIRM, message, pageName, listener, null);
    }
    
    public void redirectToMsg(int messageType, String message, String pageName, String listener) throws Exception {
    	this.redirectToMsg(messageType, message, pageName, listener, null);
    }
    
    public void redirectToMsg(String message, String pageName, String listener, String target) throws Exception {
    	this.redirectToMsg(AppPage.MESSAGE_CONFIRM, message, pageName, listener, target);
    }
    
    /**
     * Wraps the single page, listener and target values into one-element arrays and passes no
     * buttons.
     */
    public void redirectToMsg(int messageType, String message, String pageName, String listener, String target) throws Exception {
    	this.redirectToMsg(messageType, message, new String[]{pageName}, new String[]{listener}, null, new String[]{target});
    }
    
    public void redirectToMsg(String message, String[] pageNames, String[] listeners) throws Exception {
    	this.redirectToMsg(AppPage.MESSAGE_CONFIRM, message, pageNames, listeners, null, null);
    }
    
    public void redirectToMsg(String message, String[] pageNames, String[] listeners, String[] buttons) throws Exception {
    	this.redirectToMsg(AppPage.MESSAGE_CONFIRM, message, pageNames, listeners, buttons, null);
    }
    
    public void redirectToMsg(String message, String[] pageNames, String[] listeners, String[] buttons, String[] targets) throws Exception {
    	this.redirectToMsg(AppPage.MESSAGE_CONFIRM, message, pageNames, listeners, buttons, targets);
    }
    
    public void redirectToMsg(int messageType, String message, String[] pageNames, String[] listeners) throws Exception {
    	this.redirectToMsg(messageType, message, pageNames, listeners, null, null);
    }
    
    public void redirectToMsg(int messageType, String message, String[] pageNames, String[] listeners, String[] buttons) throws Exception {
    	this.redirectToMsg(messageType, message, pageNames, listeners, buttons, null);
    }
    
    /**
     * listeners must be non-null. Null or empty entries are replaced in the caller's own array
     * with "wade-nullListener" before the arrays become $msg$ transfers for the message page's
     * setHintMessage listener.
     */
    public void redirectToMsg(int messageType, String message, String[] pageNames, String[] listeners, String[] buttons, String[] targets) throws Exception {
        PageData pd = this.getPageData();
        for (int i=0; i<listeners.length; i++) {
        	if (listeners[i] == null || "".equals(listeners[i])) listeners[i] = "wade-nullListener";
        }
    	pd.setTransfer("$msg$message", message);
        pd.setTransfer("$msg$messageType", String.valueOf(messageType));
        pd.setTransfers("$msg$path", pageNames);
        pd.setTransfers("$msg$event", listeners);
        pd.setTransfers("$msg$button", buttons);
        pd.setTransfers("$msg$target", targets);
        this.redirectTo("component.Message", "setHintMessage");
    }
    
    public void redirectToMsgByPopup(String message) throws Exception {
    	this.redirectToMsgByPopup(AppPage.MESSAGE_CONFIRM, message);
    }
    
    public void redirectToMsgByPopup(String message, String pageName) throws Exception {
    	this.redirectToMsgByPopup(AppPage.MESSAGE_CONFIRM, message, pageName);
    }

    public void redirectToMsgByPopup(String message, String pageName, String listener) throws Exception {
    	// Only this overload defaults the target to "currentframe"; the other popup variants pass
    	// null when no target is given.
    	this.redirectToMsgByPopup(AppPage.MESSAGE_CONFIRM, message, pageName, listener, "currentframe");
    }
   
    public void redirectToMsgByPopup(String message, String pageName, String listener, String target) throws Exception {
    	this.redirectToMsgByPopup(AppPage.MESSAGE_CONFIRM, message, pageName, listener, target);
    }
    
    /**
     * With no page to return to, this skips the close-button script and sends no buttons or
     * functions.
     */
    public void redirectToMsgByPopup(int messageType, String message) throws Exception {
    	this.redirectToMsgByScript(messageType, message, null, null);
    }
    
    public void redirectToMsgByPopup(int messageType, String message, String pageName) throws Exception {
    	this.redirectToMsgByPopup(messageType, message, pageName, null);
    }

    public void redirectToMsgByPopup(int messageType, String message, String pageName, String listener) throws Exception {
    	this.redirectToMsgByPopup(messageType, message, pageName, listener, null);
    }
    
    /**
     * Builds one close button whose script calls setReturnFunc. Listener and target are quoted, or
     * written as null when absent. For example, page a.B with target currentframe gives
     * "Wade.message.setReturnFunc('a.B', null, parameters, 'currentframe')".
     */
    public void redirectToMsgByPopup(int messageType, String message, String pageName, String listener, String target) throws Exception {
    	this.redirectToMsgByScript(messageType, message, new String[]{"关闭"}, new String[]{
				"Wade.message.setReturnFunc('" + pageName + "', " + (listener == null ? "null" : "'" + listener + "'") + ", parameters, " + (target == null ? "null" : "'" + target + "'") + ")"
			});
    }
    
    public void redirectToMsgByScript(String message, String func) throws Exception {
    	this.redirectToMsgByScript(AppPage.MESSAGE_CONFIRM, message, func);
    }
    
    public void redirectToMsgByScript(String message, String[] buttons, String[] funcs) throws Exception {
    	this.redirectToMsgByScript(AppPage.MESSAGE_CONFIRM, message, buttons, funcs);
    }
    
    public void redirectToMsgByScript(int messageType, String message, String func) throws Exception {
    	this.redirectToMsgByScript(messageType, message, null, new String[]{func});
    }
    
    /**
     * Like the path-based variant, but it sends button labels with script functions and fires
     * setHintMessageByScript on the message page.
     */
    public void redirectToMsgByScript(int messageType, String message, String[] buttons, String[] funcs) throws Exception {
        PageData pd = this.getPageData();
    	pd.setTransfer("$msg$message", message);
        pd.setTransfer("$msg$messageType", String.valueOf(messageType));
        pd.setTransfers("$msg$button", buttons);
        pd.setTransfers("$msg$function", funcs);
        this.redirectTo("component.Message", "setHintMessageByScript");
    }
    
    /**
     * Reports the request's message parameter through common.error.
     */
    public void erroMessage(IRequestCycle cycle) throws Exception {
        PageData pd = this.getPageData();
        common.error(pd.getParameter("message"));
    }

}
