/*
 * Renders staff menus as client-side WebFX trees written straight into the page.
 * MenuBean.genMenuTrees fills a dataset of TreeItem roots for the current staff and subsystem, and
 * showTree turns each root into JavaScript that builds the tree. The xtree.js script and the
 * xtreecss stylesheet are attached through the enclosing Body, which must exist. The stylesheet
 * link is written only once per page. A tree that contains the configured default action node also
 * gets an onload handler that clicks that node. Nothing is rendered during a rewind.
 */
package com.ralsarex.component.jwcs.menu;

import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.data.TreeItem;
import com.ralsarex.component.PageData;
import com.ralsarex.component.bean.menu.MenuBean;
import com.ralsarex.component.jwcs.AppComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IResourceLocation;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;
import org.apache.tapestry.util.DefaultResourceResolver;

public abstract class RawTreeMenu extends AppComponent
{
	public abstract String getSubsys();
	
	public abstract String getRootId();
	
	public abstract String getRootName();
	
	public abstract String getDefaultActionNode();
	
	public abstract boolean isTest();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// The menu has no form input, so a rewind has nothing to do.
		if (cycle.isRewinding()) return;
		try {
			PageData pd = getPageData();		
			String staffId = pd.getContext().getStaffId();
			String subsys = getSubsys();
			String rootId = getRootId();
			String rootName = getRootName();
			String defaultActionNode = getDefaultActionNode();
			boolean isTest = isTest();
			
			IDataset treeDatas = new DatasetList();
			MenuBean bean = new MenuBean();
			// treeDatas is filled in place by the bean, with one TreeItem per root tree.
			bean.genMenuTrees(pd, staffId, subsys, rootId, rootName, isTest, treeDatas);
			
			IResourceLocation scriptLocation = new ClasspathResourceLocation(new DefaultResourceResolver(), "/com/ralsarex/webframework/tapestry/components/webfxtree/xtree.js");
			
			Body body = Body.get(cycle);
			if(body == null)
				throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "TreeMenu"));
			
			body.addExternalScript(scriptLocation);	
			
			// The asset registered on the body marks that the stylesheet has already been linked.
			// A second menu on the same page finds it and skips writing another link tag.
			IAsset xtreecss = body.getAsset("xtreecss");
			if(xtreecss == null)
			{
				xtreecss = getAsset("xtreecss");
				body.addAsset("xtreecss", xtreecss);
				
				writer.beginEmpty("link");
				writer.attribute("type", "text/css");
				writer.attribute("rel", "stylesheet");
				writer.attribute("href", xtreecss.buildURL(cycle));
			}
			
			for (int i = 0; i < treeDatas.size(); i++) {
				StringBuffer script = new StringBuffer("<script> ");
				TreeItem treeData = (TreeItem) treeDatas.get(i);
				script.append(showTree(treeData));
				
				// The default node is used as the JavaScript variable holding that tree item, and
				// its anchor element is looked up by the item's id plus "-anchor". The previous
				// window.onload is kept and run first, so several handlers can chain.
				if (defaultActionNode != null && !defaultActionNode.equals("") && treeData.getItemOfTree(defaultActionNode) != null) {
					script.append("var oldOnload = window.onload ? window.onload : function(){};\r\n");
					script.append("window.onload = function() { \r\n");
					script.append("\t   oldOnload();\r\n");
					script.append(new StringBuffer().append("    var default_action_node_anchor = document.getElementById(").append(defaultActionNode).append(".id + '-anchor');\r\n").toString());
					script.append("    if (default_action_node_anchor) { default_action_node_anchor.click(); }\r\n");
					script.append("}\r\n");
				}
				
				script.append("</script>");
				
				writer.printRaw(script.toString());
			}
		} catch (Exception e) { common.error(e); }
	}
	
	/**
	 * Emits JavaScript for the subtree in pre-order, so each parent variable is declared before
	 * any child calls add on it. A root "m" with children "a" (show order 2) and "b" (show order
	 * 1) yields var m = new WebFXTree, document.write(m), then b with m.add(b), then a with
	 * m.add(a).
	 */
	private String showTree(TreeItem item) {
		StringBuffer script = new StringBuffer("");
		TreeItem parent = item.getParent();
		
		if (parent == null) {
			script.append(new StringBuffer().append("var ").append(item.getId()).append(" = new WebFXTree(\"").append(item.getName()).append("\");\r\n").toString());
			script.append(new StringBuffer().append("document.write(").append(item.getId()).append(");\r\n").toString());
		} else {
			script.append(new StringBuffer().append("var ").append(item.getId()).append(" = ").append("new WebFXTreeItem(\"").append(item.getName()).append("\",\"").append(item.getHref()).append("\");\r\n").toString());
			script.append(new StringBuffer().append(parent.getId()).append(".add(").append(item.getId()).append(");\r\n").toString());
		}
		
		List items = item.getItems();

		// sort by show order
		Collections.sort(items, new Comparator() {
			public int compare(Object o1, Object o2) {
				TreeItem node1 = (TreeItem) o1;
				TreeItem node2 = (TreeItem) o2;
				
				// A negative difference puts node1 first, so children come out in ascending show
				// order.
				return (node1.getShowOrder() - node2.getShowOrder());
			}
		});
		for (int i = 0; i < items.size(); i++)
			script.append(showTree((TreeItem) items.get(i)));
		return script.toString();
	}
}
