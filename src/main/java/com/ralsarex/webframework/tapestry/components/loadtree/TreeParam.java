/*
 * Serializable bean holding the column names, group, script templates and checkbox settings that
 * LoadTree reads while rendering each node. Its static initializer calls
 * TreeFactory.registerRootProperty when the class is first initialized.
 */
package com.ralsarex.webframework.tapestry.components.loadtree;

import java.io.Serializable;

/**
 * 懒加载树(LoadTree 组件)的参数: 结点数据中作结点标识与显示名的列, 树分组, 结点点击动作,
 * 复选框及图标目录。动作与复选框属性中的 $(列名) 按各结点数据替换(TreeFactory.getStrByReplace)。
 */
public class TreeParam implements Serializable {

	static {
		// Runs once per class loader; an exception thrown here surfaces as
		// ExceptionInInitializerError and leaves the class unusable.
		TreeFactory.registerRootProperty();
	}

	/**
	 * Column whose value identifies a node; its name is also added as an extra parameter of expand
	 * links.
	 */
	private String treeId;
	private String treeName;
	/**
	 * A null group is rendered as an empty string.
	 */
	private String treeGroup;
	/**
	 * Template with $(column) placeholders; LoadTree appends "; return false;" to the resolved
	 * text.
	 */
	private String textAction;
	/**
	 * When true every node gets a checkbox, whatever needCheckBoxName resolves to.
	 */
	private boolean needCheckBox;
	/**
	 * Per-node template compared after substitution, e.g. $(FLAG) on a node with FLAG=1 turns its
	 * checkbox on.
	 */
	private String needCheckBoxName;
	/**
	 * Template with $(column) placeholders resolved against each node.
	 */
	private String checkboxName;
	/**
	 * Template with $(column) placeholders resolved against each node.
	 */
	private String checkboxValue;
	/**
	 * Template for the checkbox onclick, filled per node; null leaves out the onclick attribute.
	 */
	private String checkboxAction;
	/**
	 * Written as the afteraction attribute of the ul; null leaves it out.
	 */
	private String afterAction;
	private String iconDir;

	/** 结点标识列 */
	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

	/** 结点显示名列 */
	public String getTreeName() {
		return treeName;
	}

	public void setTreeName(String treeName) {
		this.treeName = treeName;
	}

	/** 树分组: 展开结点时作为请求参数 group 带回 */
	public String getTreeGroup() {
		return treeGroup;
	}

	public void setTreeGroup(String treeGroup) {
		this.treeGroup = treeGroup;
	}

	/** 点击结点文字时执行的脚本; null 时结点不可点击 */
	public String getTextAction() {
		return textAction;
	}

	public void setTextAction(String textAction) {
		this.textAction = textAction;
	}

	/** 是否给每个结点加复选框 */
	public boolean isNeedCheckBox() {
		return needCheckBox;
	}

	public void setNeedCheckBox(boolean needCheckBox) {
		this.needCheckBox = needCheckBox;
	}

	/** 逐结点决定是否加复选框: 替换后为 "1" 或 "true" 时加 */
	public String getNeedCheckBoxName() {
		return needCheckBoxName;
	}

	public void setNeedCheckBoxName(String needCheckBoxName) {
		this.needCheckBoxName = needCheckBoxName;
	}

	/** 复选框名, 缺省为 treeGroup */
	public String getCheckboxName() {
		return checkboxName;
	}

	public void setCheckboxName(String checkboxName) {
		this.checkboxName = checkboxName;
	}

	/** 复选框值, 缺省为结点标识 */
	public String getCheckboxValue() {
		return checkboxValue;
	}

	public void setCheckboxValue(String checkboxValue) {
		this.checkboxValue = checkboxValue;
	}

	public String getCheckboxAction() {
		return checkboxAction;
	}

	public void setCheckboxAction(String checkboxAction) {
		this.checkboxAction = checkboxAction;
	}

	/** 子结点载入后执行的脚本(可用变量 treeGroup, treeId) */
	public String getAfterAction() {
		return afterAction;
	}

	public void setAfterAction(String afterAction) {
		this.afterAction = afterAction;
	}

	/** 结点图标目录(相对应用根) */
	public String getIconDir() {
		return iconDir;
	}

	public void setIconDir(String iconDir) {
		this.iconDir = iconDir;
	}
}
