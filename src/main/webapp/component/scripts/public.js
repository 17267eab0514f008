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
	}
};

Wade.notify = {
	/** reloads the frame frameId with component.NavMenu/queryNotifys every "frequency" seconds */
	poll: function(frameId) {
		var frame = getElement(frameId);
		var seconds = parseInt(frame.getAttribute('frequency'), 10) || 60;
		var load = function() { frame.src = Wade.pageUrl('component.NavMenu', 'queryNotifys'); };
		load();
		setInterval(load, seconds * 1000);
	}
};
