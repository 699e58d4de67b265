/*
 * Menu bar of the crosstab viewer page (reportMode=XTAB): the row and column header buttons
 * (#rowHD, #colHD: show or hide the row numbers and column letters of every sheet) and the zoom
 * (#zoomOut, #vSize, #zoomIn). Its print and Excel buttons call the page's PDFPrint and
 * ExcelConvert, which go through aireport_xtab.js.
 */
var xtabHeaders = { row: true, column: true };

/* Shows on the header buttons whether the headers are shown; config: a table's config, whose
 * rowHeaderVisible and columnHeaderVisible (true when missing) become the state. */
function syncHDViewImage(config) {
	if (config) {
		xtabHeaders.row = config.rowHeaderVisible !== false;
		xtabHeaders.column = config.columnHeaderVisible !== false;
	}
	$("#rowHD").toggleClass("off", !xtabHeaders.row);
	$("#colHD").toggleClass("off", !xtabHeaders.column);
}

function showXtabHeaders() {
	for (var i = 0; i < aiXtabLoader.binders.length; i++)
		aiXtabLoader.binders[i].showHeaders(xtabHeaders.row, xtabHeaders.column);
	syncHDViewImage();
}

function rowHdViewClicked() {
	xtabHeaders.row = !xtabHeaders.row;
	showXtabHeaders();
}

function colHdViewClicked() {
	xtabHeaders.column = !xtabHeaders.column;
	showXtabHeaders();
}

/* step 0: the size chosen in #vSize, 1: one size smaller, 2: one size larger. */
function zoomClicked(step) {
	var select = document.getElementById("vSize");
	if (step == 1 && select.selectedIndex > 0)
		select.selectedIndex--;
	else if (step == 2 && select.selectedIndex < select.options.length - 1)
		select.selectedIndex++;
	$("#subreport").css("zoom", select.value / 100);
}
