/*
 * Viewer script of the report-file page (useReportFile) without menu bar (showMenubar:false or
 * simplemode:true, with xdomain:true), served to a page of another host; XDomain.js, loaded after
 * it, holds the rest.
 */

/* Asks url for page pageNum of the report file that params (AICipher) name, and shows it. The part
 * view answers a page as HTML, not as a callback, so it is asked as a cross-origin request that
 * carries the session's cookies. */
function goScrollAjax(url, params, method, pageNum) {
	var n = Math.max(startPage, Math.min(endPage, parseInt(pageNum, 10) || startPage));
	$.ajax({ url: url, type: method || "POST", data: $.extend({}, params, { page: n }), dataType: "html",
		crossDomain: true, xhrFields: { withCredentials: true } }).done(function (html) {
		showPage(html, n);
	});
}
