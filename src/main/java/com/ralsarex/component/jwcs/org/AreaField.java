/*
 * Popup form field for choosing an area, holding the area code as its value and "code|name" as its
 * shown text. On a normal render it works out the value and text, makes the field read-only when
 * it is not open and the user has no granted root area, and builds the click action. That action
 * opens the component.org.AreaTree popup and clears any linked department and staff fields. During
 * a rewind only the field name is resolved before the parent handles the submission.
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

public abstract class AreaField extends PopupField
{
	public abstract String getRoot();
	
	public abstract String getDeptName();
	
	public abstract String getStaffName();
	
	public abstract String getBeforeAction();
	
	public abstract boolean isBlank();
	
	public abstract boolean isOpen();
	
	public abstract String getDataMode();
	
	public abstract String getSqlRef();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		IForm form = getForm(cycle);
		// An explicit field name wins; otherwise the form's element id for this component is used,
		// in render and rewind alike.
		String fieldName = (getFieldName() == null) ? form.getElementId(this) : getFieldName();
		setFieldName(fieldName);
		
		if (!cycle.isRewinding()) {
			try {
				AppPage page = (AppPage) cycle.getPage();
				PageData pd = page.getPageData();

				String value = getValue();
				String root = getRoot();
				String deptName = getDeptName();
				String staffName = getStaffName();
				String beforeAction = getBeforeAction();
				boolean open = isOpen();
				
				if (value != null) {
					setValue(value);
					// An empty value stands for all areas. Otherwise, code "0731" shows as "0731|"
					// followed by its AREA_NAME looked up in the TD_M_AREA static table.
					setText(("".equals(value)) ? "全部区域" : new StringBuffer().append(value).append("|").append(Utility.getStaticValue((AppPage) getPage(), "TD_M_AREA", "AREA_CODE", "AREA_NAME", value)).toString());
				} else if (!isBlank()) {
					AppContext ctx = (AppContext) getPage().getVisit();
					// With no value and blanks not allowed, the field defaults to the user's
					// granted root area, or else the context's city.
					String areaCode = OrgFactory.getRootAreaByGrant(pd);
					if(areaCode == null){
						areaCode = pd.getContext().getCityId();
					}
					String areaText = new StringBuffer().append(areaCode).append("|").append(Utility.getStaticValue((AppPage) getPage(), "TD_M_AREA", "AREA_CODE", "AREA_NAME", areaCode)).toString();
					
					setValue(areaCode);
					setText(areaText);
				}
				// 无区域授权时不允许选择
				if(!open){
					if (OrgFactory.getRootAreaByGrant(pd) == null) 
					{
						setReadOnly(true);
					} 
					
				}

				StringBuffer script = new StringBuffer();
				
				if (beforeAction != null)
					script.append(new StringBuffer().append(beforeAction).append(";").toString());
				// With open false, root "0731", data mode "x" and SQL ref "y", the query is
				// '&isopen=false&root_id=0731&datamode=x&sqlref=y' plus the element's parameters
				// attribute at click time. A null or empty root omits root_id, and a null data
				// mode or SQL ref appears as the text null.
				script.append(new StringBuffer().append("popupPage('component.org.AreaTree', 'loadAreaTree', '&isopen=").append(open)
						.append((root == null || "".equals(root)) ? "" : new StringBuffer().append("&root_id=").append(root).toString())
						.append("&datamode=").append(getDataMode()).append("&sqlref=").append(getSqlRef())
						.append("'+getAttribute('parameters'), '区域选择', '480', '312');").toString());

				// 区域树级联部门处理
				if (deptName != null)
					script.append(new StringBuffer().append("var deptValueField = getElement('").append(deptName).append("');var deptTextField = getElement(deptValueField.textName);deptValueField.value = '';deptTextField.value = '全部部门';").toString());

				// 区域树级联员工处理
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
		// Text, action and read-only state are set only in renders, so they are reset only after a
		// render.
		if (!cycle.isRewinding()) {
			setText(null);
			setAction(null);
			setReadOnly(false);
		}
	}
}
