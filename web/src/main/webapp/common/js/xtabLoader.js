/*
 * Loader of the crosstab viewer page (reportMode=XTAB). Each table's script adds the style of its
 * context menu with appendStyleElement(css) and, on window load, binds the table with
 * aiXtabLoader.createBinder(id, meta, rows, config) (xtabBinder.js); the binders stay in
 * aiXtabLoader.binders for the menu and the chart.
 */
function appendStyleElement(css) {
	var style = document.createElement("style");
	style.type = "text/css";
	style.appendChild(document.createTextNode(css));
	document.getElementsByTagName("head")[0].appendChild(style);
}

var aiXtabLoader = {
	binders: [],

	createBinder: function (id, meta, rows, config) {
		var binder = new XtabBinder(id, meta, rows, config || {});
		this.binders.push(binder);
		return binder;
	}
};
