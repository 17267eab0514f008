/* System: page start-up hooks */
var System = {
	/** runs fn once the document has loaded */
	onReady: function(fn) {
		if (document.readyState == 'complete') {
			fn();
		} else {
			window.addEventListener('load', fn);
		}
	}
};
