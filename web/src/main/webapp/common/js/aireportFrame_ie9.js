/*
 * Viewer script of the report page and the merged viewer without menu bar (showMenubar:false or
 * simplemode:true) on a page of this host; XDomain.js, loaded after it, holds the rest.
 */

/* PDF print: the print page saves the PDF and answers [{"targetURL": "..."}]; the file is then
 * opened through nameTagUrl (an answer that is not JSON, such as an error, opens nothing). */
function ajaxPdfPrintNew(nameTagUrl, url, method, query, width, height) {
	$.ajax({ url: url, type: method || "GET", data: query, dataType: "json" }).done(function (answer) {
		openTarget(nameTagUrl, answer, width, height);
	});
}
