/*
 * Viewer script of the report page and the merged viewer without menu bar (showMenubar:false or
 * simplemode:true, with xdomain:true), served to a page of another host; XDomain.js, loaded after
 * it, holds the rest.
 */

/* PDF print: asked as JSONP (a script tag, callback=callback) with crossDomain:true added to the
 * page's report options, so that the print page saves the PDF and answers
 * callback([{"targetURL": "..."}]); the file is then opened through nameTagUrl. */
function ajaxPdfPrintNew(nameTagUrl, url, method, query, width, height) {
	var options = /[?&]reportParams=([^&#]*)/.exec(reportUrl);
	options = options ? decodeURIComponent(options[1].replace(/\+/g, " ")) + "," : "";
	$.ajax({ url: url, data: query + "&reportParams=" + encodeURIComponent(options + "crossDomain:true"),
		dataType: "jsonp", jsonpCallback: "callback" }).done(function (answer) {
		openTarget(nameTagUrl, answer, width, height);
	});
}
