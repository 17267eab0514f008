/* element helpers */
function getElement(id) {
	return typeof id == 'string' ? document.getElementById(id) || document.getElementsByName(id)[0] : id;
}

function getElementValue(id) {
	var element = getElement(id);
	return element ? element.value : null;
}
