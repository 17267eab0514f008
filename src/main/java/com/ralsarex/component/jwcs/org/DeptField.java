/*
 * Popup form field for choosing a department, holding the department id as its value and
 * "code|name" as its shown text. On a normal render it fills the value and text from an explicit
 * value or the user's own department, and may make the field read-only. It then builds a click
 * action that assembles query parameters client-side, opens component.org.DeptTree and clears any
 * linked staff field. When tied to an area field, the popup's root is read from that field when
 * clicked, which cascades area to department. A rewind only resolves the field name.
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

public abstract class DeptField extends PopupField
{
	public abstract String getRoot();
	
	public abstract String getMode();
	
	public abstract String getAreaName();
	
	public abstract String getStaffName();
	
	public abstract String getBeforeAction();

	public abstract boolean isBlank();
	
	public abstract boolean isOpen();
	
	public abstract boolean isCheckDeptKind();
	
	public abstract void setCheckDeptKind(boolean isCheck);
	
	public abstract String getDataMode();
	
	public abstract String getSqlRef();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		IForm form = getForm(cycle);
		String fieldName = (getFieldName() == null) ? form.getElementId(this) : getFieldName();
		setFieldName(fieldName);
		if (!cycle.isRewinding()) {
			try {
				AppPage page = (AppPage) cycle.getPage();
				PageData pd = page.getPageData();
				
				String value = getValue();
				String root = getRoot();
				String mode = getMode();
				// The mode is placed inside single-quoted JavaScript strings, so quotes are
				// stripped: "'area'" becomes "area". The mode must not be null, since replaceAll
				// is called on it.
				mode = mode.replaceAll("'", "");
				String areaName = getAreaName();
				String staffName = getStaffName();
				String beforeAction = getBeforeAction();
				boolean open = isOpen();

				if (value != null) {
					setValue(value);
					// A non-empty id shows as its DEPART_CODE and DEPART_NAME from TD_M_DEPART
					// joined by "|". An empty value stands for all departments.
					setText(("".equals(value)) ? "全部部门" : new StringBuffer().append(Utility.getStaticValue((AppPage) getPage(), "TD_M_DEPART", "DEPART_ID", "DEPART_CODE", value)).append("|").append(Utility.getStaticValue((AppPage) getPage(), "TD_M_DEPART", "DEPART_ID", "DEPART_NAME", value)).toString());
				} else if (!isBlank()) {
					AppContext ctx = (AppContext) getPage().getVisit();
					// Without a value and with blanks disallowed, the field defaults to the
					// logged-in user's department from the visit.
					setValue(ctx.getDeptId());
					setText(new StringBuffer().append(ctx.getDeptCode()).append("|").append(ctx.getDeptName()).toString());
				}
				// 无区域授权且无部门列表权限时不允许选择
				if (!open
						&& OrgFactory.getRootAreaByGrant(pd) == null
						&& !pd.getContext().hasPriv("ORG_LIST_DEPT")) 
				{
					setReadOnly(true);
				}
				
				StringBuffer script = new StringBuffer();
				
				if (beforeAction != null) // 触发之前执行动作
					script.append(new StringBuffer().append(beforeAction).append(";").toString());
				
				script.append(new StringBuffer().append("var params = '&isopen=").append(open).append("';").toString());
				script.append(new StringBuffer().append("params += '&check_dept_kind=").append(String.valueOf(isCheckDeptKind())).append("';").toString());
				// With a linked area field, root_id is read from that field's current value when
				// the popup opens and relaflag=true is sent. In that case the root property is
				// ignored.
				if (areaName != null) {
					script.append(new StringBuffer().append("params += '&relaflag=true&mode=").append(mode).append("&root_id=' + getElementValue('").append(areaName).append("');").toString());
				} else {
					// Mode "area" with root null gives '&mode=area&root_obj=area'. Any other mode
					// sends root_obj=dept. A non-null root, even an empty one, adds &root_id=.
					script.append(new StringBuffer().append("params += '&mode=").append(mode).append("&root_obj=").append(mode.equals("area") ? "area" : "dept").append((root == null) ? "" : new StringBuffer().append("&root_id=").append(root).toString()).append("';").toString());
				}
				
				// A null data mode or SQL ref is appended as the text null.
				script.append(new StringBuffer().append("params +='&datamode=").append(getDataMode()).append("&sqlref=").append(getSqlRef()).append("';").toString());
				script.append("popupPage('component.org.DeptTree', 'loadDeptTree', params+getAttribute('parameters'), '部门选择', '480', '312');");
				
				// 部门树级联员工处理
				if (staffName != null)
					script.append(new StringBuffer().append("var staffValueField = getElement('").append(staffName).append("');var staffTextField = getElement(staffValueField.textName);staffValueField.value = '';staffTextField.value = '全部员工';").toString());
				setAction(script.toString());
			} catch (Exception e) { common.error(e); }
		}
		super.renderComponent(writer, cycle);
	}
	
	protected void cleanupAfterRender(IRequestCycle cycle) {
		super.cleanupAfterRender(cycle);
		// The field name, taken in renders and rewinds alike, is reset after both, so each asks the
		// form for its element id again.
		setFieldName(null);
		// Only renders set text, action and read-only state, so only renders undo them.
		if (!cycle.isRewinding()) {
			setText(null);
			setAction(null);
			setReadOnly(false);
		}
	}
}
