/*
 * Renders a Tapestry popup field for choosing staff members. On a normal render it fills a default
 * value and display text, may lock the field read-only, and builds a JavaScript action string that
 * assembles a query string and opens a fixed selection page through popupPage. PopupField then
 * draws the field with these values. During a form rewind only the field name is resolved.
 * cleanupAfterRender clears the per-render state so the next render recomputes it.
 */
package com.ralsarex.component.jwcs.org;

import com.ralsarex.component.AppContext;
import com.ralsarex.component.AppPage;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.org.OrgFactory;
import com.ralsarex.component.util.Utility;
import com.ralsarex.webframework.tapestry.components.form.PopupField;

import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * 客户经理域行为组件
 *
 */
public abstract class CustManagerField extends PopupField {

	/**
	 * These three fields are overwritten at the start of every renderComponent call and set to
	 * null after each render, so values bound from outside do not last past a render.
	 */
	private String title;
	private String pageName;
	private String method;

	/**
	 * 获取区域 ID
	 *
	 * @return 格式：<区域 ID>
	 */
	public abstract String getAreaId();

	/**
	 * 获取部门 ID
	 *
	 * @return 格式：<部门 ID>
	 */
	public abstract String getDeptId();

	/**
	 * 获取区域 ID 域名
	 *
	 * @return 格式：<区域域名称>
	 */
	public abstract String getAreaName();

	/**
	 * 获取部门 ID 域名
	 *
	 * @return 格式：<部门域名称>
	 */
	public abstract String getDeptName();

	/**
	 * 获取所属部门（归属部门）
	 *
	 * @return 格式：<部门 ID>
	 */
	public abstract String getReturnDeptName();

	/**
	 * 获取所实施的网络
	 *
	 * @return 网络类型，格式：<网络 ID>
	 */
	public abstract String getNetType();

	/**
	 * 获取所实施员工的阵营
	 *
	 * @return 阵营，格式：<阵营 ID>
	 */
	public abstract String getFaction();

	/**
	 * 获取所实施员工的职位类别
	 *
	 * @return 职位类别，格式：<职位 ID>
	 */
	public abstract String getJobClass();

	/**
	 * 获取选窗口前代码
	 *
	 * @return JavaScript
	 */
	public abstract String getBeforeAction();

	/**
	 * 获取选窗口后代码
	 *
	 * @return JavaScript
	 */
	public abstract String getAfterAction();

    /**
     * 是否允许为空
     *
     * @return true | false
     */
	public abstract boolean isBlank();

	/**
	 * 是否允许多选
	 *
	 * @return true | false
	 */
	public abstract boolean isMulti();

	/**
	 * 是否选择所有隶属员工
	 *
	 * @return true | false
	 */
	public abstract boolean isOpen();

	/**
	 * 获取页面标题
	 *
	 * @return 字符串
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 绑定页面标题
	 *
	 * @param title 字符串
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取页面类名（带包路径的名称）
	 *
	 * @return 类名
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * 绑定页面类名
	 *
	 * @param pageName 类名
	 */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * 获取执行方法名
	 *
	 * @return 方法名
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * 绑定执行方法名
	 *
	 * @param method 方法名
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * 绘制行为组件
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		setTitle("客户经理选择");
		setPageName("component.org.CustManagerSelect");
		setMethod("queryCustManagers");

		// When no field name is bound, the form assigns this component's element id. The field
		// name is cleared in cleanup, so every render or rewind asks the form again.
		IForm form = getForm(cycle);
		String fieldName = this.getFieldName();

		if (fieldName == null) {
			fieldName = form.getElementId(this);
		}
		setFieldName(fieldName);

		// Defaults and the popup script are only needed when writing the page, so a rewind skips
		// straight to the superclass.
		if (!cycle.isRewinding()) {
			try {
				AppPage page = (AppPage)cycle.getPage();
				PageData pd = page.getPageData();
				String value = getValue();
				String areaId = getAreaId();
				String deptId = getDeptId();
				String areaName = getAreaName();
				String deptName = getDeptName();
				String returnDeptName = getReturnDeptName();
				String netType = getNetType();
				String faction = getFaction();
				String jobClass = getJobClass();
				String beforeAction = getBeforeAction();
				String afterAction = getAfterAction();
				boolean multi = isMulti();
				boolean open = isOpen();
				String title = getTitle();
				String pageName = getPageName();
				String method = getMethod();

				// For example, value "1001" gives the text "1001|" plus the STAFF_NAME looked up
				// in TD_M_STAFF by STAFF_ID. A null value defaults to the visit's own staff only
				// when blank is not allowed. Otherwise the value stays null.
				if (value != null) {
					setValue(value);
					setText(value + "|" + Utility.getStaticValue((AppPage)getPage(),
							"TD_M_STAFF", "STAFF_ID", "STAFF_NAME", value));
				} else if (!isBlank()) {
					AppContext ctx = (AppContext)getPage().getVisit();
					setValue(ctx.getStaffId());
					setText(ctx.getStaffName());
				}
				// All three conditions must hold for read-only: not open, no root area granted for
				// this page data, and no ORG_LIST_DEPT privilege.
				if (!open &&
					OrgFactory.getRootAreaByGrant(pd) == null &&
					!pd.getContext().hasPriv("ORG_LIST_DEPT")) {
					setReadOnly(true);
				}

				StringBuffer script = new StringBuffer();

				if (beforeAction != null) {
					script.append(beforeAction + ";");
				}
				// With multi=true and open=false, this emits var params =
				// '&action=input&multi=true&isopen=false';
				script.append("var params = '&action=input&multi=" + multi + "&isopen=" + open + "';");
				// A single params += '...' statement is emitted only when at least one filter is
				// set. Net type, faction and job class are each sent under two parameter names.
				if (returnDeptName != null || netType != null || faction != null || jobClass != null) {
					script.append("params += '");
					if (returnDeptName != null) {
						script.append("&cond_RETURN_DEPTNAME=" + returnDeptName);
					}
					if (netType != null) {
						script.append("&cond_NETTYPE=" + netType);
						script.append("&cond_STAFF_NET_TYPE=" + netType);
					}
					if (faction != null) {
						script.append("&cond_FACTION=" + faction);
						script.append("&cond_STAFF_FACTION=" + faction);
					}
					if (jobClass != null) {
						script.append("&cond_JOBCLASS=" + jobClass);
						script.append("&cond_JOB_CLASS=" + jobClass);
					}
					script.append("';");
				}
				// Fixed area or department ids take precedence. Otherwise both element names must
				// be given, and their current values are read in the browser through
				// getElementValue. With only one name, no area or department filter is added.
				if (areaId != null || deptId != null) {
					script.append("params += '&relaflag=true");
					if (areaId != null) {
						script.append("&cond_AREA_CODE=" + areaId);
					}
					if (deptId != null) {
						script.append("&cond_DEPART_ID=" + deptId);
					}
					script.append("';");
				} else if (areaName != null && deptName != null) {
					script.append("params += '&relaflag=true&cond_AREA_CODE=' + getElementValue('" + areaName +
							"') + '&cond_DEPART_ID=' + getElementValue('" + deptName + "');");
				}
				// The popup size is passed as the strings '600' and '400'. The title, page name
				// and method come from the fixed values set at the top of this method.
				script.append("popupPage('" + pageName + "', '" + method + "', params, '" + title + "', '600', '400');");
				if (afterAction != null) {
					script.append(afterAction + ";");
				}
				setAction(script.toString());
			} catch(Exception e) {
				common.error(e);
			}
		}
		// The superclass draws the field using the value, text, read-only flag and action prepared
		// above.
		super.renderComponent(writer, cycle);
	}

	protected void cleanupAfterRender(IRequestCycle cycle) {
		super.cleanupAfterRender(cycle);

		// The field name, taken in renders and rewinds alike, is reset after both, so each asks the
		// form for its element id again.
		setFieldName(null);
		// After a render, the title, page, method, text, action and read-only flag are reset, so
		// none of them carries over into the next render of a reused component.
		if (!cycle.isRewinding()) {
			setTitle(null);
			setPageName(null);
			setMethod(null);
			setText(null);
			setAction(null);
			setReadOnly(false);
		}
	}

}
