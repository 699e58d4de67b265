/*
 * Direct-print page (reportMode=WINDOWPRINT, HtmlPageWriter): the report was saved as a PDF that
 * opens with the print dialog, and the page's PDFPrint() names it to pdfPrint. The page calls
 * nothing itself: this file, loaded at its end, calls PDFPrint().
 */

/* Shows the PDF pdfName, fetched through nameTagUrl (the print page that sends it by its encrypted
 * name), in div#pdfdiv in place of the loading image; a width or height of 0 fills the window. */
function pdfPrint(nameTagUrl, pdfName, width, height) {
	var frame = document.createElement("iframe");
	frame.style.position = "fixed";
	frame.style.left = "0";
	frame.style.top = "0";
	frame.style.border = "0";
	frame.style.width = width > 0 ? width + "px" : "100%";
	frame.style.height = height > 0 ? height + "px" : "100%";
	frame.onload = function () {
		document.getElementById("loading").style.display = "none";
	};
	frame.src = nameTagUrl + encodeURIComponent(pdfName);
	document.getElementById("pdfdiv").appendChild(frame);
}

PDFPrint();
