/*
 * Builds a tree in which each constructor call links the new node under its parent, and finds
 * nodes by id with a depth-first search.
 */
package com.ralsarex.appframework.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 树节点: 编号、父节点、名称、链接、图标和显示顺序; 子节点挂在父节点的 items 下。
 */
public class TreeItem {

	private String id;
	private TreeItem parent;
	private String name;
	private String href;
	private int showOrder;
	/**
	 * Children in construction order. getItems hands out this live list, so changes made through
	 * it alter the tree.
	 */
	private List items = new ArrayList();

	public TreeItem(String id, TreeItem parent, String name, String href, String icon, int showOrder) {
		this.id = id;
		this.parent = parent;
		this.name = name;
		this.href = href;
		this.showOrder = showOrder;
		// A node joins its parent's children as it is built; nothing else in this class adds
		// children.
		if (parent != null) {
			parent.items.add(this);
		}
	}

	/** 在以本节点为根的树中按编号查找节点 */
	public TreeItem getItemOfTree(String itemId) {
		// Checks this node before its children, in pre-order, so the first match wins when ids
		// repeat. A null itemId never matches.
		if (id != null && id.equals(itemId)) {
			return this;
		}
		for (Iterator it = items.iterator(); it.hasNext();) {
			TreeItem found = ((TreeItem) it.next()).getItemOfTree(itemId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public TreeItem getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public List getItems() {
		return items;
	}

	public int getShowOrder() {
		return showOrder;
	}
}
