/*
 * Client part of the Query component (jwcs/query/Query): saved query templates and the
 * scheduled-export pop-up. The page holding the component has a form id "QueryForm" with the
 * hidden fields CRIT_CLASS, EXEC_PATH and CONFIG_FILE of its query class and its conditions as
 * cond_* fields. A template keeps its conditions in CRIT_DESC, coded as
 * QueryFactory.getDataByEncodeStr reads them; component.query.QueryConfigPage opens it again.
 */
var Query = {
	page: 'component.query.QueryPage',

	form: function() {
		return document.getElementById('QueryForm');
	},

	value: function(name) {
		var e = Query.form().elements[name];
		return e ? e.value : '';
	},

	/** the fields of the form named group_*: "0004" + row count + per field 4 parts (name, type, value, label), each "LLLL" + text */
	encode: function(group) {
		var part = function(s) { s = s == null ? '' : String(s); return ('0000' + s.length).slice(-4) + s; };
		var elements = Query.form().elements, rows = '', count = 0;
		for (var i = 0; i < elements.length; i++) {
			var e = elements[i];
			if (!e.name || e.name.indexOf(group + '_') != 0 || ((e.type == 'checkbox' || e.type == 'radio') && !e.checked)) continue;
			rows += part(e.name) + part(e.type) + part(e.value) + part(e.title || e.name);
			count++;
		}
		return '0004' + ('0000' + count).slice(-4) + rows;
	},

	/** the filled conditions as "label:value;" (query log, export description) */
	describe: function(group) {
		var elements = Query.form().elements, text = '';
		for (var i = 0; i < elements.length; i++) {
			var e = elements[i];
			if (e.name && e.name.indexOf(group + '_') == 0 && e.value) text += (e.title || e.name) + ':' + e.value + ';';
		}
		return text;
	},

	/** posts params to a listener of component.query.QueryPage; fn gets the reply text */
	send: function(listener, params, fn) {
		var body = 'service=page/' + Query.page + '&listener=' + listener;
		for (var name in params) body += '&' + name + '=' + encodeURIComponent(params[name]);
		var xhr = new XMLHttpRequest();
		xhr.open('POST', Wade.app, true);
		xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
		xhr.onload = function() { if (fn) fn(xhr.responseText); };
		xhr.send(body);
	},

	/** fills the select CRIT_LIST with the templates of the reply [{"CRIT_ID":..,"CRIT_NAME":..,"CRIT_DESC":..}] */
	fill: function(text) {
		var list = document.getElementById('CRIT_LIST'), rows = JSON.parse(text);
		list.options.length = 0;
		for (var i = 0; i < rows.length; i++) {
			var option = new Option(rows[i].CRIT_NAME, rows[i].CRIT_ID);
			option.setAttribute('desc', rows[i].CRIT_DESC || '');
			list.options[list.options.length] = option;
		}
	},

	list: function() {
		Query.send('queryCriterias', { CRIT_CLASS: Query.value('CRIT_CLASS') }, Query.fill);
	},

	selected: function() {
		var list = document.getElementById('CRIT_LIST');
		if (list.selectedIndex < 0) { alert('请先选择查询模板'); return null; }
		return list.options[list.selectedIndex];
	},

	/** saves the conditions under the name in CRIT_NAME (an existing name of the class is overwritten) */
	save: function() {
		var name = document.getElementById('CRIT_NAME').value;
		if (!name) { alert('请输入模板名称'); return; }
		Query.send('createCriteria', { CRIT_CLASS: Query.value('CRIT_CLASS'), CRIT_NAME: name, CRIT_DESC: Query.encode('cond') }, Query.list);
	},

	/** writes the current conditions into the selected template */
	update: function() {
		var option = Query.selected();
		if (option) Query.send('saveCriteria', { CRIT_ID: option.value, CRIT_CLASS: Query.value('CRIT_CLASS'), CRIT_NAME: option.text, CRIT_DESC: Query.encode('cond') }, Query.fill);
	},

	remove: function() {
		var option = Query.selected();
		if (option && confirm('删除查询模板[' + option.text + ']?')) Query.send('deleteCriteria', { CRIT_ID: option.value, CRIT_CLASS: Query.value('CRIT_CLASS') }, Query.fill);
	},

	/** opens the selected template: its conditions filled into the form of component.query.QueryConfigPage */
	open: function() {
		var option = Query.selected();
		if (option) redirectTo('component.query.QueryConfigPage', 'setConditionByInit', '&CRIT_CLASS=' + encodeURIComponent(Query.value('CRIT_CLASS'))
			+ '&EXEC_PATH=' + encodeURIComponent(Query.value('EXEC_PATH')) + '&CONFIG_FILE=' + encodeURIComponent(Query.value('CONFIG_FILE'))
			+ '&EXEC_CONDITION=' + encodeURIComponent(option.getAttribute('desc')));
	},

	/** records the query in the query log (OPER_TYPE QRY) */
	log: function() {
		Query.send('createQryLog', { CRIT_CLASS: Query.value('CRIT_CLASS'), OPER_TYPE: 'QRY', CRIT_DESC: Query.describe('cond') });
	},

	/** the pop-up component.query.ExportConfig: a scheduled export of this query */
	exportConfig: function() {
		popupPage('component.query.ExportConfig', 'inputCriteriaExec', '&CRIT_CLASS=' + encodeURIComponent(Query.value('CRIT_CLASS'))
			+ '&EXEC_PATH=' + encodeURIComponent(Query.value('EXEC_PATH')) + '&CONFIG_FILE=' + encodeURIComponent(Query.value('CONFIG_FILE'))
			+ '&EXEC_GROUP=cond&EXEC_CONDITION=' + encodeURIComponent(Query.encode('cond')) + '&CRIT_DESC=' + encodeURIComponent(Query.describe('cond')),
			'定制导出', 640, 480);
	}
};
