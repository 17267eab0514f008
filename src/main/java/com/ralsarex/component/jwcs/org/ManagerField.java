/*
 * A staff field that opens a manager-selection popup. Before delegating to StaffField, it sets the
 * popup's title, page name and method, using each configured value only when it is non-empty and a
 * built-in default otherwise.
 */
package com.ralsarex.component.jwcs.org;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class ManagerField extends StaffField
{
	public abstract String getPopupTitle();
	
	public abstract String getPopupPageName();
	
	public abstract String getPopupMethod();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		setTitle((getPopupTitle() != null && !"".equals(getPopupTitle())) ? getPopupTitle() : "客户经理选择");
		setPageName((getPopupPageName() != null && !"".equals(getPopupPageName())) ? getPopupPageName() : "component.org.ManagerSelect");
		setMethod((getPopupMethod() != null && !"".equals(getPopupMethod())) ? getPopupMethod() : "queryManagers");
		super.renderComponent(writer, cycle);
	}
	
	protected void cleanupAfterRender(IRequestCycle cycle) {
		super.cleanupAfterRender(cycle);
		// The popup settings are assigned only in renders, so they are reset only after one.
		if (!cycle.isRewinding()) {
			setTitle(null);
			setPageName(null);
			setMethod(null);
		}
	}
}
