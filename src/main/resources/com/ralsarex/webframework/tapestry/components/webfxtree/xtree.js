/*
 * Menu tree: WebFXTree(name) is a root, WebFXTreeItem(name, href) a node, parent.add(child) hangs
 * a node under its parent and document.write(tree) writes the tree as nested lists of links.
 * Nodes added after the tree was written are put into the page at once. Links open in the frame
 * named webFXTreeConfig.target.
 */
var webFXTreeConfig = { target: 'content', count: 0 };

function webFXTreeText(text) {
	return String(text == null ? '' : text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function WebFXTreeAbstractNode(text, action) {
	this.id = 'webfx-tree-object-' + (webFXTreeConfig.count++);
	this.text = text;
	this.action = action;
	this.childNodes = [];
	this.parentNode = null;
	this.rendered = false;
}

WebFXTreeAbstractNode.prototype.add = function(node) {
	node.parentNode = this;
	this.childNodes.push(node);
	var element = this.rendered ? document.getElementById(this.id + '-cont') : null;
	if (element) {
		element.insertAdjacentHTML('beforeend', node.toString());
	}
	return node;
};

WebFXTreeAbstractNode.prototype.toString = function() {
	this.rendered = true;
	var label = this.action
		? '<a id="' + this.id + '-anchor" href="' + webFXTreeText(this.action) + '" target="' + webFXTreeConfig.target + '">' + webFXTreeText(this.text) + '</a>'
		: '<span id="' + this.id + '-anchor">' + webFXTreeText(this.text) + '</span>';
	var items = '';
	for (var i = 0; i < this.childNodes.length; i++) {
		items += this.childNodes[i].toString();
	}
	return label + '<ul id="' + this.id + '-cont">' + items + '</ul>';
};

function WebFXTree(text, action) {
	WebFXTreeAbstractNode.call(this, text, action);
}
WebFXTree.prototype = Object.create(WebFXTreeAbstractNode.prototype);
WebFXTree.prototype.toString = function() {
	return '<div class="webfx-tree" id="' + this.id + '">' + WebFXTreeAbstractNode.prototype.toString.call(this) + '</div>';
};

function WebFXTreeItem(text, action) {
	WebFXTreeAbstractNode.call(this, text, action);
}
WebFXTreeItem.prototype = Object.create(WebFXTreeAbstractNode.prototype);
WebFXTreeItem.prototype.toString = function() {
	return '<li id="' + this.id + '">' + WebFXTreeAbstractNode.prototype.toString.call(this) + '</li>';
};
