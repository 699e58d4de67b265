/*
 * Shared part of the viewer scripts of a page without menu bar (reportParams showMenubar:false or
 * simplemode:true), which another page holds and whose own functions (PDFConvert, PDFPrint,
 * ExcelConvert, ..., ImagePrint) it calls. The page loads it after the script of its kind, which
 * holds the one request that differs between a page of this host and a page served to another host
 * (xdomain:true): aireportFrame_ie9.js or aireportXDomain_ie9.js (ajaxPdfPrintNew) for the report
 * page and the merged viewer, newAireportFrame_ie9.js or newAireportXDomain_ie9.js (goScrollAjax)
 * for the report-file page. The conversions post forms into a new window, which any host's page may.
 */
var reportUrl = document.URL;

/* Sends the parameters to url as a form in a new window (the conversions answer with the file). */
function callRequestUrl(url, params, method, target) {
	var form = document.createElement("form");
	form.method = method || "POST";
	form.action = url;
	form.target = target || "_blank";
	for (var name in params) {
		var input = document.createElement("input");
		input.type = "hidden";
		input.name = name;
		input.value = params[name];
		form.appendChild(input);
	}
	document.body.appendChild(form);
	form.submit();
	document.body.removeChild(form);
}

/* Opens the file that the answer [{"targetURL": "..."}] of a save names, through nameTagUrl (the
 * page that sends a saved file by its encrypted name). */
function openTarget(nameTagUrl, answer, width, height) {
	if (answer && answer.length && answer[0].targetURL)
		window.open(nameTagUrl + encodeURIComponent(answer[0].targetURL), "_blank",
			"width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
}

/* PDF print of printmode=pdfsave: opens the saved PDF pdfName through nameTagUrl; when the page
 * names none ("null"), the print page (exeCallUrl) saves it first from the page's saved call. */
function pdfPrint(nameTagUrl, pdfName, width, height) {
	if (pdfName && pdfName != "null")
		openTarget(nameTagUrl, [{ targetURL: pdfName }], width, height);
	else
		ajaxPdfPrintNew(nameTagUrl, exeCallUrl, "POST", "reportMode=PDF&key=" + encodeURIComponent(propParameter.key),
			width, height);
}

function ajaxPrint(url) {
	window.open(url, "_blank");
}

function urlPrint(url) {
	window.open(url, "_blank");
}

/* Print of the report-file page: the part view answers the report file as a PDF that opens with
 * the print dialog (init_mode:print_dialog), in a new window. */
function directPrint(params, url, method) {
	callRequestUrl(url, params, method, "_blank");
}

/* Shows page n of the report file, as the part view answered it (html), in place of the page shown. */
function showPage(html, n) {
	$("#subreport").html(html);
	currentPage = n;
	window.scrollTo(0, 0);
}
