/* page navigation: pages are reached as app?service=page/<page>&listener=<method><params> */
var Wade = {
	app: (document.currentScript ? document.currentScript.src.replace(/component\/scripts\/public\.js.*$/, '') : '/') + 'app',

	/** the window or frame named name, searched from the top window down; null when none */
	findFrame: function(name) {
		function find(w) {
			if (w.name == name) return w;
			for (var i = 0; i < w.frames.length; i++) {
				var found = find(w.frames[i]);
				if (found) return found;
			}
			return null;
		}
		return name ? find(top) : null;
	},

	pageUrl: function(page, listener, params) {
		return Wade.app + '?service=page/' + page + (listener ? '&listener=' + listener : '') + (params || '');
	}
};

/** opens page (and runs its listener) in the frame named target, else in this window */
function redirectTo(page, listener, params, target) {
	(Wade.findFrame(target) || window).location.href = Wade.pageUrl(page, listener, params);
}

/** opens page in a pop-up window hosted by component.Agent */
function popupPage(page, listener, params, title, width, height) {
	var url = Wade.pageUrl('component.Agent', null, '&url=' + encodeURIComponent(Wade.pageUrl(page, listener, params)));
	return window.open(url, '', 'width=' + (width || 600) + ',height=' + (height || 400) + ',resizable=yes,scrollbars=yes');
}

Wade.page = {
	loading: false,
	beginPageLoading: function() { Wade.page.loading = true; },
	endPageLoading: function() { Wade.page.loading = false; },
	/** loads page/listener into the frame frameId; the frame's "params" attribute is added to the request */
	clickTabPane: function(frameId, page, listener, params, reload) {
		var frame = getElement(frameId);
		if (!frame) return;
		var url = Wade.pageUrl(page, listener, (frame.getAttribute('params') || '') + (params || ''));
		if (reload || frame.src != url) {
			frame.onload = Wade.page.endPageLoading;
			frame.src = url;
		}
	}
};

Wade.popup = {
	/** component.Agent: shows the page given as request parameter url in the frame frameId */
	load: function(frameId) {
		var match = /[?&]url=([^&]*)/.exec(location.search);
		if (match) getElement(frameId).src = decodeURIComponent(match[1]);
	}
};

Wade.message = {
	/** the fields of the form formId as "&name=value..." */
	getParams: function(formId) {
		var form = getElement(formId), params = '';
		for (var i = 0; form && i < form.elements.length; i++) {
			params += '&' + encodeURIComponent(form.elements[i].name) + '=' + encodeURIComponent(form.elements[i].value);
		}
		return params;
	},
	/** message buttons: back to page/listener in target, else close the pop-up or go back */
	setReturnFunc: function(page, listener, params, target) {
		var popup = top.document.getElementById('PopupAgent') != null;
		if (page && page != 'null') {
			var w = popup && top.opener ? top.opener : window;
			(Wade.findFrame(target) || w).location.href = Wade.pageUrl(page, listener, params);
		}
		if (popup) top.close();
		else if (!page || page == 'null') history.back();
	},
	/** form onsubmit: posts the form to the page and listener of its service and listener fields by AJAX; the
	    INFO_ID and INFO_TOPIC of the answer (a row or the first of rows) are shown in the element resultId */
	send: function(form, resultId) {
		Wade.layout.send(form.service.value.replace('page/', ''), form.listener.value, '', function(text) {
			var data = [].concat(JSON.parse(text))[0];
			getElement(resultId).textContent = '已提交, 编号 ' + data.INFO_ID + ': ' + data.INFO_TOPIC;
		}, Wade.message.getParams(form).substring(1));
		return false;
	}
};

Wade.notify = {
	/** reloads the frame frameId with component.NavMenu/queryNotifys (unread only: INST_STATUS 0) every
	    "frequency" seconds */
	poll: function(frameId) {
		var frame = getElement(frameId);
		var seconds = parseInt(frame.getAttribute('frequency'), 10) || 60;
		var load = function() { frame.src = Wade.pageUrl('component.NavMenu', 'queryNotifys', '&INST_STATUS=0'); };
		load();
		setInterval(load, seconds * 1000);
	}
};

/** to-do lists: the link (attribute infoid) opens its href in its target only while the listener
    checkWorkInfoStatus of page answers CHECK 1; else the to-do is done and page list (else page) is reloaded */
Wade.workinfo = {
	open: function(link, page, list) {
		Wade.layout.send(page, 'checkWorkInfoStatus', '&INFO_ID=' + link.getAttribute('infoid'), function(text) {
			if (JSON.parse(text).CHECK == '1') window.open(link.href, link.target || '_self');
			else { alert('该待办已办理'); redirectTo(list || page, 'queryInfos'); }
		});
		return false;
	}
};

/* file store (FileServlet, ImageServlet): their upload replies run in a hidden frame of the upload pop-up and
   hand the result to these functions of the pop-up page, which show it in its element "uploadresult";
   the pop-up stays open (closeWindow does nothing) */
Wade.upload = {
	/** icon of a file by its extension: component/images/file/<ext>.gif */
	getFileImage: function(fileName) {
		var dot = fileName ? fileName.lastIndexOf('.') : -1;
		return 'component/images/file/' + (dot < 0 ? 'file' : fileName.substring(dot + 1).toLowerCase()) + '.gif';
	},
	show: function(html) {
		var result = getElement('uploadresult');
		if (result) result.innerHTML = html;
	}
};
Wade.uploadfile = { setFileInfo: function(html) { Wade.upload.show(html); }, closeWindow: function() {} };
Wade.uploadattach = { setFileInfo: function(file) { Wade.upload.show(file.fileUrl); }, closeWindow: function() {} };
Wade.uploadimage = { setImageInfo: function(html) { Wade.upload.show(html); }, closeWindow: function() {} };

Wade.nav = {
	/** closes the frame showing this page: the pop-up window, else the frame is emptied */
	closeNavFrameByLocation: function() {
		if (top.document.getElementById('PopupAgent') != null) top.close();
		else location.href = 'about:blank';
	}
};

/* pop-up fields, lazy trees, grid rows as X_CODING_STR */

/** name of the PopupField (hidden value field) whose pop-up is open; set by the field's onclick */
Wade.popup.field = null;

/** fills the PopupField named Wade.popup.field: value into the hidden field, text into its text field */
Wade.popup.setValue = function(value, text) {
	var field = getElement(Wade.popup.field);
	if (!field) return;
	field.value = value;
	var textField = getElement(field.textName || Wade.popup.field + '_TEXT');
	if (textField) textField.value = text;
};

/** called in a pop-up (component.Agent frame) with the chosen value: fills the opener's field and closes */
function setReturnValue(value, text) {
	var opener = top.opener;
	if (opener && opener.Wade && opener.Wade.popup.field) {
		opener.Wade.popup.setValue(value, text);
	}
	if (opener) top.close();
}

/** the fields named prefix_* of obj's document (obj: an element, or the document) as "&name=value..." */
function getDataByStr(obj, prefix) {
	var doc = obj && obj.ownerDocument ? obj.ownerDocument : document;
	var elements = doc.querySelectorAll('input, select, textarea'), params = '';
	for (var i = 0; i < elements.length; i++) {
		var name = elements[i].name;
		if (!name || name.indexOf(prefix + '_') != 0) continue;
		if ((elements[i].type == 'checkbox' || elements[i].type == 'radio') && !elements[i].checked) continue;
		params += '&' + encodeURIComponent(name) + '=' + encodeURIComponent(elements[i].value);
	}
	return params;
}

/** false (with a message) when obj has no value; desc names the field */
function checkText(obj, desc) {
	if (!obj || obj.value == null || obj.value == '') {
		alert('请输入' + (desc || '') + '!');
		return false;
	}
	return true;
}

Wade.tree = {
	/** opens or closes a tree node; the first time, the node's children (ul.treenodes of the page at link.href) are fetched */
	toggle: function(link) {
		var li = link.parentNode, sub = null;
		for (var i = 0; i < li.childNodes.length; i++) {
			if (li.childNodes[i].className == 'treenodes') sub = li.childNodes[i];
		}
		if (sub) {
			sub.style.display = sub.style.display == 'none' ? '' : 'none';
			link.innerHTML = sub.style.display == 'none' ? '+' : '-';
			return false;
		}
		var xhr = new XMLHttpRequest();
		xhr.open('GET', link.href, true);
		xhr.onload = function() {
			var nodes = new DOMParser().parseFromString(xhr.responseText, 'text/html').querySelector('ul.treenodes');
			if (!nodes) return;
			li.appendChild(document.importNode(nodes, true));
			link.innerHTML = '-';
			var after = nodes.getAttribute('afteraction');
			if (after) new Function('treeGroup', 'treeId', after)(li.getAttribute('group'), li.getAttribute('treeid'));
		};
		xhr.send();
		return false;
	}
};

/*
 * Editable rows (tr with attribute "coding": "row" for an existing row, "new" for an empty one) posted as
 * X_CODING_STR, the form Common.getArrayByCodingStr reads: rows joined by ';', the fields of a row (the
 * elements with attribute col, in the order of names, X_TAG first) joined by ',', each value
 * encodeURIComponent'd. Only rows with an X_TAG (0 add, 1 delete, 2 update) are sent.
 */
Wade.coding = {
	/** marks the row of an edited element: new rows as 0 (add), others as 2 (update) unless already marked */
	changed: function(element) {
		var tr = element;
		while (tr && !(tr.getAttribute && tr.getAttribute('coding'))) tr = tr.parentNode;
		var tag = tr ? tr.querySelector('[col=X_TAG]') : null;
		if (tag && tag.value == '') tag.value = tr.getAttribute('coding') == 'new' ? '0' : '2';
	},
	/** the X_CODING_STR of the rows inside container */
	build: function(container, names) {
		var cols = names.split(','), rows = container.querySelectorAll('tr[coding]'), out = [];
		for (var i = 0; i < rows.length; i++) {
			var tag = rows[i].querySelector('[col=X_TAG]');
			if (!tag || tag.value == '') continue;
			var values = [];
			for (var j = 0; j < cols.length; j++) {
				var element = rows[i].querySelector('[col=' + cols[j] + ']');
				values.push(encodeURIComponent(element ? element.value : ''));
			}
			out.push(values.join(','));
		}
		return out.join(';');
	},
	/** form onsubmit: puts the rows into the form's X_CODING_STR field */
	submit: function(form, names) {
		form.elements['X_CODING_STR'].value = Wade.coding.build(form, names);
		return true;
	}
};

/** in a pop-up list: returns the checked boxes named name (value, and attribute text) to the opener's field */
Wade.popup.returnChecked = function(name) {
	var boxes = document.getElementsByName(name), values = [], texts = [];
	for (var i = 0; i < boxes.length; i++) {
		if (boxes[i].checked) {
			values.push(boxes[i].value);
			texts.push(boxes[i].getAttribute('text'));
		}
	}
	setReturnValue(values.join(','), texts.join(','));
};

/* home page layout and its editor, desktop shortcuts, upload forms */

Wade.layout = {
	/** GET (or POST when body is given) page/listener with params "&name=value..."; fn(responseText) */
	send: function(page, listener, params, fn, body) {
		var xhr = new XMLHttpRequest();
		xhr.open(body == null ? 'GET' : 'POST', Wade.pageUrl(page, listener, params), true);
		if (body != null) xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
		xhr.onload = function() { fn(xhr.responseText); };
		xhr.send(body);
	},
	xml: function(text) {
		return new DOMParser().parseFromString(text, 'text/xml');
	},
	/** the home page: the columns of the layout (PageLayout.getDragLayoutData, with the fields of form formId) as
	    cells of the row rowId, each item a frame showing its dataurl; the staff's own items (cookie CUST_ITEMS,
	    PageLayout.getCustItems) go into the last column */
	load: function(rowId, formId) {
		Wade.layout.send('component.draglayout.PageLayout', 'getDragLayoutData', Wade.message.getParams(formId), function(text) {
			var row = getElement(rowId), columns = Wade.layout.xml(text).getElementsByTagName('column'), cell = null;
			for (var i = 0; i < columns.length; i++) {
				cell = row.insertCell(-1);
				cell.width = columns[i].getAttribute('width');
				var items = columns[i].getElementsByTagName('item');
				for (var j = 0; j < items.length; j++) {
					Wade.layout.addItem(cell, items[j].getAttribute('itemtitle'), items[j].getElementsByTagName('dataurl')[0].textContent);
				}
			}
			var ids = Wade.layout.custItems();
			if (!ids) return;
			Wade.layout.send('component.draglayout.PageLayout', 'getCustItems', '&CUST_ITEMS=' + encodeURIComponent(ids), function(text) {
				var items = JSON.parse(text);
				if (!cell) cell = row.insertCell(-1);
				for (var k = 0; k < items.length; k++) Wade.layout.addItem(cell, items[k].ITEM_TITLE, items[k].ITEM_ADDR);
			});
		});
	},
	addItem: function(cell, title, url) {
		var div = document.createElement('div'), head = document.createElement('h3'), frame = document.createElement('iframe');
		head.textContent = title;
		frame.src = url;
		frame.width = '100%';
		frame.height = '200';
		div.appendChild(head);
		div.appendChild(frame);
		cell.appendChild(div);
	},
	/** ids of the items the staff added to the home page (cookie CUST_ITEMS), comma separated */
	custItems: function() {
		var match = /(?:^|;\s*)CUST_ITEMS=([^;]*)/.exec(document.cookie);
		return match ? decodeURIComponent(match[1]) : '';
	},
	/** PageItemAdd: adds the checked items (boxes named name) to CUST_ITEMS */
	addCustItems: function(name) {
		var ids = Wade.layout.custItems() ? Wade.layout.custItems().split(',') : [], boxes = document.getElementsByName(name);
		for (var i = 0; i < boxes.length; i++) {
			if (boxes[i].checked && ids.indexOf(boxes[i].value) < 0) ids.push(boxes[i].value);
		}
		document.cookie = 'CUST_ITEMS=' + encodeURIComponent(ids.join(',')) + '; path=/; max-age=31536000';
		alert('已加到首页');
	},
	clearCustItems: function() {
		document.cookie = 'CUST_ITEMS=; path=/; max-age=0';
	}
};

Wade.layout.editor = {
	/** PageLayoutConfigPageAdd: fills the form from the saved page (getPageXmlData) when it has a PAGE_ID, with the
	    titles of its items */
	fill: function(form) {
		if (!form.PAGE_ID.value) return;
		Wade.layout.send('component.draglayout.adm.PageLayoutConfigPageAdd', 'getPageXmlData', '&Page_ID=' + encodeURIComponent(form.PAGE_ID.value), function(text) {
			var doc = Wade.layout.xml(text), page = doc.getElementsByTagName('page')[0];
			if (!page) return;
			form.PAGETYPE_ID.value = page.getAttribute('typeid');
			form.PAGE_DESC.value = doc.getElementsByTagName('pagedesc')[0].textContent;
			var columns = doc.getElementsByTagName('column');
			for (var i = 0; i < columns.length && form['COLUMN_NAME_' + (i + 1)]; i++) {
				var ids = [], items = columns[i].getElementsByTagName('item');
				for (var j = 0; j < items.length; j++) ids.push(items[j].getAttribute('id'));
				form['COLUMN_ID_' + (i + 1)].value = columns[i].getAttribute('id');
				form['COLUMN_NAME_' + (i + 1)].value = columns[i].getAttribute('name');
				form['COLUMN_WIDTH_' + (i + 1)].value = columns[i].getAttribute('width');
				form['ITEMS_' + (i + 1)].value = ids.join(',');
			}
			Wade.layout.editor.titles(form);
		});
	},
	/** shows the titles of the items in each ITEMS_n field (getPageItemCollectionData) in ITEMS_n_TEXT */
	titles: function(form) {
		Wade.layout.send('component.draglayout.adm.PageLayoutConfigPageAdd', 'getPageItemCollectionData', '', function(text) {
			var items = Wade.layout.xml(text).getElementsByTagName('item'), titles = {};
			for (var i = 0; i < items.length; i++) titles[items[i].getAttribute('id')] = items[i].getElementsByTagName('itemtitle')[0].textContent;
			for (var n = 1; form['ITEMS_' + n]; n++) {
				getElement('ITEMS_' + n + '_TEXT').value = form['ITEMS_' + n].value.split(',').map(function(id) { return titles[id.trim()] || id; }).join(',');
			}
		});
	},
	/** fills the item form from the item of its Item_ID (getPageItemXmlData) */
	item: function(form) {
		if (!form.Item_ID.value) return;
		Wade.layout.send('component.draglayout.adm.PageLayoutConfigPageAdd', 'getPageItemXmlData', '&Item_ID=' + encodeURIComponent(form.Item_ID.value), function(text) {
			var item = Wade.layout.xml(text).getElementsByTagName('item')[0];
			if (!item) return;
			var get = function(tag) { return item.getElementsByTagName(tag)[0].textContent; };
			form.Item_Name.value = get('itemtitle');
			form.Item_Addr.value = get('itemaddr');
			form.Item_Desc.value = get('itemdesc');
			form.RelationType.value = get('relationtype');
		});
	},
	/** posts the form as the XMLDATA of updatePageData; a saved page is opened again by its id */
	save: function(form) {
		if (!checkText(form.PAGETYPE_ID, '页型ID')) return false;
		var attr = function(name, value) {
			return ' ' + name + '="' + String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;') + '"';
		};
		var xml = '<pagexmldata><page' + attr('id', form.PAGE_ID.value) + attr('typeid', form.PAGETYPE_ID.value)
			+ attr('relationtype', form.RELATIONTYPE.value) + attr('desc', form.PAGE_DESC.value) + '>';
		for (var i = 1; form['COLUMN_NAME_' + i]; i++) {
			if (!form['COLUMN_NAME_' + i].value) continue;
			var id = form['COLUMN_ID_' + i].value, ids = form['ITEMS_' + i].value.split(','), n = 0;
			xml += '<column' + (id ? attr('id', id) : '') + attr('name', form['COLUMN_NAME_' + i].value)
				+ attr('width', form['COLUMN_WIDTH_' + i].value) + attr('orderno', i) + '>';
			for (var j = 0; j < ids.length; j++) {
				if (ids[j].trim()) xml += '<item' + attr('id', ids[j].trim()) + attr('orderno', ++n) + '/>';
			}
			xml += '</column>';
		}
		xml += '</page></pagexmldata>';
		Wade.layout.send('component.draglayout.adm.PageLayoutConfigPageAdd', 'updatePageData', '', function(text) {
			var reply = text.replace(/^\s*<!\[CDATA\[/, '').replace(/\]\]>\s*$/, ''), pid = /var pid=([^;]*);/.exec(reply);
			getElement('saveresult').textContent = pid ? '已保存, 页面ID ' + pid[1] : '保存失败: ' + reply;
			if (pid && !form.PAGE_ID.value) {
				location.href = Wade.pageUrl('component.draglayout.adm.PageLayoutConfigPageAdd', 'loadPage',
					'&Page_ID=' + pid[1] + '&PageType_ID=' + encodeURIComponent(form.PAGETYPE_ID.value) + '&RelationType=' + encodeURIComponent(form.RELATIONTYPE.value));
			}
		}, 'XMLDATA=' + encodeURIComponent(xml));
		return false;
	}
};

Wade.shortcut = {
	/** the menu tree of ShortCutEdit (TreeParam actions) */
	menuTreeEvents: {
		afterNodeRefresh: function(treeGroup, treeId) {},
		/** a click on a menu's name opens or closes it */
		textClick: function(text) {
			var link = text.parentNode.querySelector('a.treeswitch');
			if (link) Wade.tree.toggle(link);
		},
		checkBoxClick: function(box) {}
	},
	/** puts into POST_DATA the rows updateShortCuts takes: X_TAG 0 the checked menus (with the chosen icon),
	    1 the checked shortcuts to delete, 2 the checked shortcuts with the chosen icon; false when none */
	submit: function(form, tag) {
		var rows = [], icon = form.querySelector('input[name=ICON]:checked');
		var boxes = form.querySelectorAll(tag == '0' ? 'input[name^=menucbx_]:checked' : 'input[name=SHORTCUT]:checked');
		for (var i = 0; i < boxes.length; i++) {
			var row = { X_TAG: tag };
			if (tag == '0') {
				row.MENU_ID = boxes[i].value;
				row.SHORTCUT_NAME = boxes[i].nextElementSibling ? boxes[i].nextElementSibling.textContent : '';
			} else {
				row.SHORTCUT_ID = boxes[i].value;
			}
			if (tag != '1') row.SHORTCUT_ICON = icon ? icon.value : '';
			rows.push(row);
		}
		form.POST_DATA.value = JSON.stringify(rows);
		return rows.length > 0;
	}
};

/** upload form onsubmit: a file must be chosen in fileName; the other fields are also put into the form's
    address (a listener reads them with pd.getData(), which lists the names of the address) */
Wade.upload.withFields = function(form, fileName) {
	if (!checkText(form.elements[fileName], '文件')) return false;
	var params = [];
	for (var i = 0; i < form.elements.length; i++) {
		var element = form.elements[i];
		if (element.name && element.type != 'file' && element.type != 'submit') {
			params.push(encodeURIComponent(element.name) + '=' + encodeURIComponent(element.value));
		}
	}
	form.action = 'app?' + params.join('&');
	return true;
};

/** The number of checked boxes named name (jwcs/doc/Document) */
function getCheckedBoxNum(name) {
	var boxes = document.getElementsByName(name), n = 0;
	for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) n++;
	return n;
}
