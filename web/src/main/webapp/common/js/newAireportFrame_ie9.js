/*
 * Viewer script of the report-file page (useReportFile) without menu bar (showMenubar:false or
 * simplemode:true) on a page of this host; XDomain.js, loaded after it, holds the rest.
 */

/* Asks url for page pageNum of the report file that params (AICipher) name, and shows it. */
function goScrollAjax(url, params, method, pageNum) {
	var n = Math.max(startPage, Math.min(endPage, parseInt(pageNum, 10) || startPage));
	$.ajax({ url: url, type: method || "POST", data: $.extend({}, params, { page: n }), dataType: "html" }).done(function (html) {
		showPage(html, n);
	});
}
