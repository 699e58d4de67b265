/*
 * Viewer script of the report-file HTML page (reportMode=HTML with useReportFile, HtmlReportWriter):
 * the page shows one page of the saved report file in div#subreport; its goScroll(n) asks the part
 * view (partViewTag) for page n through goScrollAjax, and its conversions post to the part view
 * through callRequestUrl. The page defines startPage, endPage and currentPage before it loads this file.
 */
var reportUrl = document.URL;

function aiSetPage(n) {
	currentPage = n;
	var select = document.getElementById("page");
	if (select && select.options.length >= n)
		select.selectedIndex = n - 1;
}

/* Asks url for page pageNum of the report file that params (AICipher) name, and shows it in place
 * of the page shown. */
function goScrollAjax(url, params, method, pageNum) {
	var n = Math.max(startPage, Math.min(endPage, parseInt(pageNum, 10) || startPage));
	var data = $.extend({}, params, { page: n });
	$("#loading3").show();
	$.ajax({ url: url, type: method || "POST", data: data, dataType: "html" }).done(function (html) {
		$("#subreport").html(html);
		aiSetPage(n);
		window.scrollTo(0, 0);
	}).always(function () {
		$("#loading3").hide();
	});
}

function goPrev() {
	if (currentPage > startPage)
		goScroll(currentPage - 1);
}

function goNext() {
	if (currentPage < endPage)
		goScroll(currentPage + 1);
}

function goToMove() {
	goScroll(document.getElementById("page").value);
}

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

/* Print: the part view answers the report file as a PDF that opens with the print dialog
 * (init_mode:print_dialog); it is opened in a new window. */
function directPrint(params, url, method) {
	callRequestUrl(url, params, method, "_blank");
}

$(function () {
	var select = document.getElementById("page");
	if (select) {
		select.options.length = 0;
		for (var n = startPage; n <= endPage; n++)
			select.options[select.options.length] = new Option(n + " / " + endPage, n);
	}
	aiSetPage(currentPage);
});
