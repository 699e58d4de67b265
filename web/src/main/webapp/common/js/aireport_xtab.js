/*
 * Calls of the crosstab viewer page (reportMode=XTAB), loaded at its end: the page's PDFPrint and
 * ExcelConvert go through ajaxPdfPrintNew, directPrint and callRequestUrl. Once every table is
 * bound (the tables bind on window load, before this file's handler) the page is shown.
 */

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

/* PDF print: the print page saves the PDF and answers [{"targetURL": "..."}]; the file is then
 * opened through nameTagUrl (the page that streams it by its encrypted name). Any other answer
 * (an error of the report) is shown as it is. */
function ajaxPdfPrintNew(nameTagUrl, url, method, query, width, height) {
	$.ajax({ url: url, type: method || "GET", data: query, dataType: "text" }).done(function (text) {
		var target = /"targetURL":\s*"([^"]*)"/.exec(text);
		if (target)
			window.open(nameTagUrl + encodeURIComponent(target[1]), "_blank",
				"width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
		else
			alert(text);
	}).fail(function (xhr) {
		alert(xhr.status + " " + xhr.statusText);
	});
}

/* PDF print with the encrypted parameters (AES128parameter): the report page itself answers the
 * PDF, which opens its print dialog. */
function directPrint(params) {
	callRequestUrl(location.href.split(/[?#]/)[0], params, "POST");
}

$(window).load(function () {
	xtabBinded();
});
