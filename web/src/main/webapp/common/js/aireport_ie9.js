/*
 * Viewer script of the HTML report page (reportMode=HTML): paging, zoom and the calls of the
 * toolbar and of the page's own functions (PDFConvert, PDFPrint, ExcelConvert, ... , links).
 * The page defines startPage, endPage, currentPage and zoomRate before it loads this file; the
 * pages are the divs p1 .. pN inside div#subreport.
 */
var reportUrl = document.URL;

function aiPage(n) {
	return document.getElementById("p" + n);
}

function aiSetPage(n) {
	currentPage = n;
	var select = document.getElementById("page");
	if (select && select.options && select.options.length >= n)
		select.selectedIndex = n - 1;
}

function goScroll(n) {
	n = Math.max(startPage, Math.min(endPage, parseInt(n, 10) || startPage));
	var page = aiPage(n);
	if (page)
		page.scrollIntoView();
	aiSetPage(n);
}

function goPrev() {
	goScroll(currentPage - 1);
}

function goNext() {
	goScroll(currentPage + 1);
}

function goToMove() {
	goScroll(document.getElementById("page").value);
}

function aiZoom(rate) {
	zoomRate = rate;
	var report = document.getElementById("subreport");
	if (report)
		report.style.zoom = rate;
	var select = document.getElementById("size");
	if (select && select.options)
		for (var i = 0; i < select.options.length; i++)
			if (parseInt(select.options[i].text, 10) == Math.round(rate * 100))
				select.selectedIndex = i;
}

function ZoomInOut() {
	var select = document.getElementById("size");
	aiZoom(parseInt(select.options[select.selectedIndex].text, 10) / 100);
}

function ZoomIn() {
	var select = document.getElementById("size");
	if (select.selectedIndex < select.options.length - 1)
		select.selectedIndex++;
	ZoomInOut();
}

function ZoomOut() {
	var select = document.getElementById("size");
	if (select.selectedIndex > 0)
		select.selectedIndex--;
	ZoomInOut();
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

function aiParams(query) {
	var params = {};
	var pairs = (query || "").split("&");
	for (var i = 0; i < pairs.length; i++) {
		if (pairs[i] === "")
			continue;
		var k = pairs[i].indexOf("=");
		params[decodeURIComponent(k < 0 ? pairs[i] : pairs[i].substring(0, k))] = k < 0 ? "" : decodeURIComponent(pairs[i].substring(k + 1));
	}
	return params;
}

/* PDF print: the print page saves the PDF and answers [{"targetURL": "..."}]; the file is then
 * opened through nameTagUrl (the page that streams it by its encrypted name). */
function ajaxPdfPrintNew(nameTagUrl, url, method, query, width, height) {
	$.ajax({ url: url, type: method || "GET", data: query, dataType: "text" }).done(function (text) {
		var answer = $.parseJSON(text);
		if (answer && answer.length && answer[0].targetURL)
			window.open(nameTagUrl + encodeURIComponent(answer[0].targetURL), "_blank",
				"width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
	});
}

/* PDF print of printmode=pdfsave: opens the saved PDF pdfName through nameTagUrl; when the page
 * names none ("null"), the print page (exeCallUrl) saves it first from the page's saved call. */
function pdfPrint(nameTagUrl, pdfName, width, height) {
	if (pdfName && pdfName != "null")
		window.open(nameTagUrl + encodeURIComponent(pdfName), "_blank",
			"width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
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

/* Links of cells: GET/POST of params to url in target; with a callback the answer goes to it. */
function callLink(method, url, params, target, callback) {
	if (typeof callback == "function") {
		$.ajax({ url: url, type: method, data: params, dataType: "text" }).done(callback);
		return;
	}
	callRequestUrl(url, aiParams(params), method, target == "new" ? "_blank" : (target || "_self"));
}

function callLink2(method, url, params, target) {
	callLink(method, url, params, target);
}

$(function () {
	var select = document.getElementById("page");
	if (select && select.options) {
		select.options.length = 0;
		for (var n = startPage; n <= endPage; n++)
			select.options[select.options.length] = new Option(n + " / " + endPage, n);
	}
	aiSetPage(currentPage);
	aiZoom(zoomRate);
	$(window).scroll(function () {
		for (var n = endPage; n >= startPage; n--) {
			var page = aiPage(n);
			if (page && page.getBoundingClientRect().top <= window.innerHeight / 2) {
				if (n != currentPage)
					aiSetPage(n);
				break;
			}
		}
	});
});
