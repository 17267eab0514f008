/*
 * Sets up a menu whose tree is loaded into the page afterwards instead of being built during
 * render. The render collects the menu's settings into a params map, which the template reads
 * through getParams. It then registers an initialization script on the enclosing Body that starts
 * the page-loading indicator and loads the tab pane "frame" plus this component's id through
 * component.menu.LoadMenu's loadMenu. Nothing happens during a rewind.
 */
package com.ralsarex.component.jwcs.menu;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.component.jwcs.AppTempletComponent;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;

public abstract class TreeMenu extends AppTempletComponent
{
	public abstract String getSubsys();
	
	public abstract String getRootId();
	
	public abstract String getRootName();
	
	public abstract String getDefaultActionNode();
	
	public abstract boolean isTest();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		if (cycle.isRewinding()) return;
		try {
			String menuId = getId();
			String subsys = getSubsys();
			String rootId = getRootId();
			String rootName = getRootName();
			String defaultActionNode = getDefaultActionNode();
			boolean isTest = isTest();
			
			IData params = new DataMap();
			params.put("menuId", menuId);
			params.put("subsys", subsys);
			params.put("rootId", rootId);
			params.put("rootName", rootName);
			params.put("defaultActionNode", defaultActionNode);
			// The test flag is passed as the text "true" or "false".
			params.put("test", String.valueOf(isTest));
			setParams(params);
			
			Body body = Body.get(cycle);
			if (body == null)
				throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "TreeMenu"));
			
			StringBuffer script = new StringBuffer();
			script.append("Wade.page.beginPageLoading();\r\n");
			// For a component with id "menu1" this targets the pane 'framemenu1'.
			script.append(new StringBuffer().append("Wade.page.clickTabPane('frame").append(menuId).append("', 'component.menu.LoadMenu', 'loadMenu', '', true);").toString());
			
			body.addInitializationScript(script.toString());
			super.renderComponent(writer, cycle);
		} catch (Exception e) { common.error(e); }
	}
	
	public void setParams(IData params) {
		this.params = params;
	}
	
	public IData getParams() {
		return this.params;
	}
	
	private IData params;
}
