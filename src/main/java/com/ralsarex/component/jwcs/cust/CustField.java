/*
 * Builds the click action of a popup field that lets the user pick customers, then hands rendering
 * to the parent field. Before rendering, the field name is resolved and a script is assembled: an
 * optional before action, the customer type, a switch that opens one of four selection pages with
 * the multi flag as a parameter, and an optional after action. The customer type is either fixed
 * on the component or read from another form element when clicked. After each render the field
 * name and action are cleared, so the next render builds them again.
 */
package com.ralsarex.component.jwcs.cust;

import com.ralsarex.webframework.tapestry.components.form.PopupField;

import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class CustField extends PopupField {
	public abstract String getCustType();
	public abstract String getTypeName();
	public abstract boolean isMulti();
	public abstract String getBeforeAction();
	public abstract String getAfterAction();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		IForm form = getForm(cycle);
		// Without a configured name the form's element id is used. Setting it back means the
		// parent render and the rewind both see the same name.
		String fieldName = getFieldName() == null ? form.getElementId(this) : getFieldName();
		setFieldName(fieldName);
		// The script only matters in the written markup, so a rewind skips building it and goes
		// straight to the parent render.
		if (!cycle.isRewinding()) {
			String custType = this.getCustType();
			String typeName = this.getTypeName();
			String beforeAction = this.getBeforeAction();
			String afterAction = this.getAfterAction();
			boolean multi = this.isMulti();
			StringBuffer script = new StringBuffer();
			// before
			if (beforeAction != null) {
				script.append(beforeAction + ";");
			}
			// A fixed type takes priority. Otherwise the type is read when clicked from the
			// element named by typeName, and a failed checkText makes the action return false
			// before any popup opens.
			if (custType != null) {
				script.append("var cust_type = '" + custType + "';");
			} else {
				script.append("var cust_type_obj = getElement('" + typeName + "');");
				script.append("if (!checkText(cust_type_obj, cust_type_obj.getAttribute('desc'))) return false;");
				script.append("var cust_type = cust_type_obj.value;");
			}
			script.append("var params = '&multi=" + multi + "';");
			// Any value other than 1 to 4, including a non-numeric one that parses to NaN, matches
			// no case. No page opens, but the after action still runs.
			script.append("switch (parseInt(cust_type)) {");
			script.append("    case 1: popupPage('component.cust.GroupPage', 'inputCusts', params, '集团客户选择', '600', '430'); break;");
			script.append("    case 2: popupPage('component.cust.VipCustPage', 'inputCusts', params, 'VIP客户选择', '600', '400'); break;");
			script.append("    case 3: popupPage('component.cust.GroupMemberPage', 'inputCusts', params, '集团成员选择', '600', '400'); break;");
			script.append("    case 4: popupPage('component.cust.PersonCustPage', 'inputCusts', params, '普通客户选择', '600', '400'); break;");
			script.append("}");
			// after
			if (afterAction != null) {
				script.append(afterAction + ";");
			}
			setAction(script.toString());
		}
		super.renderComponent(writer, cycle);
	}
	
	protected void cleanupAfterRender(IRequestCycle cycle) {
        super.cleanupAfterRender(cycle);
        // The field name is reset after every render and rewind, so each one asks the form for its
        // element id again; the action is reset after a real render, so the next render builds its
        // script again.
        setFieldName(null);
        if (!cycle.isRewinding()) {
        	setAction(null);
        }
    }
}
