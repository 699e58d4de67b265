/*
 * Canvas drawing calls of the merged HTML viewer (AIHtmlMerge; the print HTML of HtmlReportWriter2
 * loads it too). The merged pages are those of ReportHtmlWriter viewers, whose canvas scripts call
 * the functions of AIDrawing2.js, so this file has the same ones: initCanvas selects the canvas,
 * the others draw on it. Coordinates and widths are pixels; colours are CSS colours, "" = none;
 * type 3 = dotted, 4 and 5 = dashed, other types solid.
 */
var aiCanvas = null;
var aiContext = null;

function initCanvas(id) {
	aiCanvas = document.getElementById(id);
	aiContext = aiCanvas && aiCanvas.getContext ? aiCanvas.getContext("2d") : null;
}

function aiDash(type) {
	if (!aiContext.setLineDash)
		return;
	if (type == 3)
		aiContext.setLineDash([1, 2]);
	else if (type == 4 || type == 5)
		aiContext.setLineDash([4, 2]);
	else
		aiContext.setLineDash([]);
}

function aiPaint(lineWidth, lineColor, fill, type) {
	if (fill) {
		aiContext.fillStyle = fill;
		aiContext.fill();
	}
	if (lineColor && type !== 0) {
		aiContext.lineWidth = lineWidth > 0 ? lineWidth : 1;
		aiContext.strokeStyle = lineColor;
		aiDash(type);
		aiContext.stroke();
	}
}

function setRotation(degree) {
	if (!aiContext)
		return;
	aiContext.rotate(degree * Math.PI / 180);
}

function drawLine2(x1, y1, x2, y2, lineWidth, lineColor, type) {
	if (!aiContext)
		return;
	aiContext.beginPath();
	aiContext.moveTo(x1, y1);
	aiContext.lineTo(x2, y2);
	aiPaint(lineWidth, lineColor, "", type);
}

function drawRect(x, y, width, height, lineWidth, lineColor, fill) {
	drawRect2(x, y, width, height, lineWidth, lineColor, fill, 1);
}

function drawRect2(x, y, width, height, lineWidth, lineColor, fill, type) {
	if (!aiContext)
		return;
	aiContext.beginPath();
	aiContext.rect(x, y, width, height);
	aiPaint(lineWidth, lineColor, fill, type);
}

function drawRoundRect2(x, y, width, height, radius, lineWidth, lineColor, fill, type) {
	if (!aiContext)
		return;
	var r = Math.max(0, Math.min(radius, width / 2, height / 2));
	aiContext.beginPath();
	aiContext.moveTo(x + r, y);
	aiContext.arcTo(x + width, y, x + width, y + height, r);
	aiContext.arcTo(x + width, y + height, x, y + height, r);
	aiContext.arcTo(x, y + height, x, y, r);
	aiContext.arcTo(x, y, x + width, y, r);
	aiContext.closePath();
	aiPaint(lineWidth, lineColor, fill, type);
}

function drawEllipse2(x, y, width, height, lineWidth, lineColor, fill, type) {
	if (!aiContext)
		return;
	aiContext.beginPath();
	aiContext.save();
	aiContext.translate(x + width / 2, y + height / 2);
	aiContext.scale(width / 2 || 1, height / 2 || 1);
	aiContext.arc(0, 0, 1, 0, 2 * Math.PI);
	aiContext.restore();
	aiPaint(lineWidth, lineColor, fill, type);
}

function fillColor(x, y, width, height, color) {
	if (!aiContext)
		return;
	aiContext.fillStyle = color;
	aiContext.fillRect(x, y, width, height);
}

/* text: x, y of the line top (pixels), font as a CSS font, underline "true"/"false", height in pt */
function drawText(x, y, text, font, color, align, underline, height) {
	if (!aiContext)
		return;
	var size = parseFloat(height) * 96 / 72;
	aiContext.font = font;
	aiContext.fillStyle = color;
	aiContext.textAlign = align || "left";
	aiContext.textBaseline = "top";
	aiContext.fillText(text, x, y);
	if (underline == "true") {
		var w = aiContext.measureText(text).width;
		aiContext.fillRect(x, y + size, w, Math.max(1, size / 15));
	}
}
