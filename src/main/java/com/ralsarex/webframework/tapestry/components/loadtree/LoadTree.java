/*
 * Renders one level of a lazily loaded tree as a ul of li elements during the render phase. Nodes
 * come from the nodes binding, or, when that is null, from the root record alone. Each node with a
 * positive NODE_COUNT gets an expand link. That link is built from the page name, the listener
 * chosen by listener() and the request parameters collected by baseParams(), plus parent_id, group
 * and the id column. Per-node scripts and checkbox settings are filled in from the node's columns
 * through TreeFactory.getStrByReplace.
 */
package com.ralsarex.webframework.tapestry.components.loadtree;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.tapestry.components.BaseComponent;

/**
 * 懒加载树。页面的监听方法首次(无 parent_id)给出根结点 root, 展开结点时(有 parent_id)给出子结点 nodes;
 * param 说明结点的标识列、显示名列、点击动作和复选框。本组件输出 &lt;ul class="treenodes"&gt;, 每个结点一个
 * &lt;li&gt;: 有下级(NODE_COUNT &gt; 0)时带展开链接, 地址为本页同一监听方法加
 * parent_id=结点标识、group=树分组、&lt;标识列&gt;=结点标识, 以及本次请求的其他参数和传递值(传递值优先;
 * 请求参数 loadflag 只用于它所在的这一次展开, 不再带给下一级);
 * 客户端 Wade.tree.toggle 取回该地址页面中的 ul.treenodes 挂到结点下。
 */
public abstract class LoadTree extends BaseComponent {

	/**
	 * Root record for the first load; read only when getNodes() returns null.
	 */
	public abstract IData getRoot();

	/**
	 * Children of the expanded node; a non-null value, even an empty one, is used instead of root.
	 */
	public abstract IDataset getNodes();

	public abstract TreeParam getParam();

	/** 展开时调用的监听方法; 不绑定时取本次请求的 listener */
	public abstract String getListener();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		TreeParam param = getParam();
		// During a rewind Tapestry only replays form input, so nothing is written; without a param
		// there are no column names to read nodes with.
		if (param == null || cycle.isRewinding()) {
			return;
		}
		IDataset nodes = getNodes();
		// A null nodes binding marks the first load: the root becomes a one-element list, and an
		// absent or empty root yields an empty ul.
		if (nodes == null) {
			nodes = new DatasetList();
			if (getRoot() != null && !getRoot().isEmpty()) {
				nodes.add(getRoot());
			}
		}
		HttpServletRequest request = cycle.getRequestContext().getRequest();
		// Shared prefix of every expand link; baseParams starts each pair with &, so its result
		// can be appended directly.
		String url = "app?service=page/" + getPage().getPageName() + "&listener=" + listener(request)
				+ baseParams(request, param.getTreeId());
		// A null group becomes an empty string, so both the li attribute and the group link
		// parameter are still present.
		String group = param.getTreeGroup() == null ? "" : param.getTreeGroup();

		writer.begin("ul");
		writer.attribute("class", "treenodes");
		if (param.getAfterAction() != null) {
			writer.attribute("afteraction", param.getAfterAction());
		}
		for (int i = 0; i < nodes.size(); i++) {
			IData node = nodes.getData(i);
			// A node with no value in the id column gets treeid "" and, if expandable, an empty
			// parent_id.
			String id = text(node.get(param.getTreeId()));
			writer.println();
			writer.begin("li");
			writer.attribute("treeid", id);
			writer.attribute("group", group);
			// count turns "3", "3.0" or 3 into 3; null, non-numeric text and 0 give 0, so the leaf
			// marker "-" is printed instead of a link.
			if (count(node.get("NODE_COUNT")) > 0) {
				writer.begin("a");
				writer.attribute("class", "treeswitch");
				// For id 12, group dept and id column DEPT_ID the link ends in
				// &parent_id=12&group=dept&DEPT_ID=12; baseParams has removed these names, so they
				// are not repeated.
				writer.attribute("href", url + "&parent_id=" + encode(id) + "&group=" + encode(group) + "&"
						+ encode(param.getTreeId()) + "=" + encode(id));
				writer.attribute("onclick", "return Wade.tree.toggle(this);");
				writer.print("+");
				writer.end();
			} else {
				writer.print("-");
			}
			writer.print(" ");
			String need = TreeFactory.getStrByReplace(param.getNeedCheckBoxName(), node);
			// A checkbox is drawn when it is on for the whole tree, or when the per-node template
			// resolves to exactly "1" or "true".
			if (param.isNeedCheckBox() || "1".equals(need) || "true".equals(need)) {
				writer.beginEmpty("input");
				writer.attribute("type", "checkbox");
				String name = TreeFactory.getStrByReplace(param.getCheckboxName(), node);
				// Without templates the checkbox name falls back to the group and its value to the
				// node id.
				writer.attribute("name", name == null ? group : name);
				String value = TreeFactory.getStrByReplace(param.getCheckboxValue(), node);
				writer.attribute("value", value == null ? id : value);
				if (param.getCheckboxAction() != null) {
					writer.attribute("onclick", TreeFactory.getStrByReplace(param.getCheckboxAction(), node));
				}
				writer.closeTag();
			}
			String name = text(node.get(param.getTreeName()));
			if (param.getTextAction() != null) {
				writer.begin("a");
				writer.attribute("href", "#");
				// "; return false;" is appended so clicking runs the action without following the
				// # link.
				writer.attribute("onclick", TreeFactory.getStrByReplace(param.getTextAction(), node) + "; return false;");
				writer.print(name);
				writer.end();
			} else {
				writer.print(name);
			}
			writer.end();
		}
		writer.println();
		writer.end();
	}

	private String listener(HttpServletRequest request) {
		if (getListener() != null) {
			return getListener();
		}
		// 请求参数 listener 执行后被 ListenerFilter 隐去, 其原值仍在 getParameterValues 中
		String[] values = request.getParameterValues("listener");
		// Only the first listener value is used; when there is none the link carries an empty
		// listener.
		return values == null || values.length == 0 ? "" : values[0];
	}

	/** 本次请求的参数(不含 service、listener、parent_id、group、loadflag 和标识列), 以传递值覆盖, 写成 &名=值... */
	private String baseParams(HttpServletRequest request, String treeId) {
		// LinkedHashMap keeps the request order in the link; loadflag is left out so it is not
		// carried to the next level.
		Map values = new LinkedHashMap();
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (!"loadflag".equals(name)) {
				values.put(name, request.getParameterValues(name));
			}
		}
		Map transfers = (Map) request.getAttribute(BaseData.TRANSFER_ATTRIBUTE);
		if (transfers != null) {
			// Transfer values are added after request parameters, so for the same name they
			// replace them.
			values.putAll(transfers);
		}
		StringBuffer out = new StringBuffer();
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = (String) entry.getKey();
			// These names are added again per node in renderComponent, so they are skipped here.
			if ("service".equals(name) || "listener".equals(name) || "parent_id".equals(name) || "group".equals(name)
					|| name.equals(treeId)) {
				continue;
			}
			String[] items = common.getValues(entry.getValue());
			for (int i = 0; i < items.length; i++) {
				// A multi-valued parameter gives one &name=value pair per value, each URL-encoded
				// as UTF-8.
				out.append('&').append(encode(name)).append('=').append(encode(items[i]));
			}
		}
		return out.toString();
	}

	private static int count(Object value) {
		try {
			// Parsing as double accepts decimal text; the cast truncates, so "0.5" counts as 0.
			return value == null ? 0 : (int) Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the exception branch is not
			// expected to run; null encodes to an empty string.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
