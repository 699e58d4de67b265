/*
 * Binder of one table of the crosstab viewer page (reportMode=XTAB). aiXtabLoader.createBinder
 * hands it the table's rows (per row the cells { rh: row height, i: 'row,col[,rowSpan,colSpan]',
 * s: style number, t: text, v: value in a numeric filter column, lk: [type, 0 new window / 1 this
 * one, title, url] }), its meta (rows, cols, frozenRows, frozenCols, colWidths, cellStyles,
 * filterOpt) and its config (the sheet colours, rowHeaderVisible, columnHeaderVisible). It lays the
 * table out in div#id as the sheet of the spreadsheet renderer (common/SpreadJS) and keeps the
 * sheet's state: header visibility and the rows a filter hides. Its context menu opens the chart
 * of the table (xtabChart.js) and, on a filtered column of a cross table, the row filter
 * (xtabFunction.js).
 */
function XtabBinder(id, meta, rows, config) {
	var binder = this, styles = [], r, c, k;
	this.id = id;
	this.meta = meta;
	this.covers = [];
	this.sheet = {
		rows: meta.rows, cols: meta.cols, colWidths: meta.colWidths, rowHeights: [], cells: [],
		frozenRows: meta.frozenRows, frozenCols: meta.frozenCols, hiddenRows: {},
		rowHeaderVisible: config.rowHeaderVisible !== false, columnHeaderVisible: config.columnHeaderVisible !== false,
		gridLineColor: config.gridLineColor, frozenLineColor: config.frozenLineColor,
		selectionBorderColor: config.selectionBorderColor, selectionBackColor: config.selectionBackColor
	};
	for (r = 0; r < meta.rows; r++) {
		this.covers[r] = [];
		for (k = 0; rows[r] && k < rows[r].length; k++) {
			var x = rows[r][k], at = x.i.split(",");
			var cell = { row: +at[0], col: +at[1], rowSpan: +(at[2] || 1), colSpan: +(at[3] || 1), text: x.t || "", value: x.v };
			if (x.rh)
				this.sheet.rowHeights[r] = x.rh;
			if (!styles[x.s])
				styles[x.s] = xtabCellCss(meta.cellStyles[x.s] || {});
			cell.css = styles[x.s];
			if (x.lk)
				cell.link = { url: x.lk[3], title: x.lk[2], target: x.lk[1] == 0 ? "_blank" : "_self" };
			this.sheet.cells.push(cell);
		}
	}
	for (k = 0; k < this.sheet.cells.length; k++) {
		var span = this.sheet.cells[k];
		for (r = span.row; r < span.row + span.rowSpan && r < meta.rows; r++)
			for (c = span.col; c < span.col + span.colSpan; c++)
				this.covers[r][c] = span;
	}

	this.$div = $("#" + id);
	if (typeof useFullWidth != "undefined" && useFullWidth)
		this.$div.css("width", "auto");
	// the sheet fits in the window below the menu bar and the margins (staticHeight) and scrolls in itself
	this.$div.css({ maxHeight: Math.max($(window).height() - staticHeight, 100) + "px", overflow: "auto" });
	this.render();

	$.contextMenu({
		selector: "#" + id + " td",
		className: id + "-context-menu",
		build: function ($td) {
			var col = +$td.attr("data-col"), items = { chart: { name: "차트 보기" } };
			if (meta.filterOpt && $.inArray(col, meta.filterOpt.indexes) >= 0)
				items.filter = { name: "행 필터링" };
			if (!$.isEmptyObject(binder.sheet.hiddenRows))
				items.unfilter = { name: "필터 해제" };
			return {
				items: items,
				callback: function (key) {
					if (key == "chart")
						showChart(binder);
					else if (key == "filter")
						xtabFilterDialog(binder, col);
					else
						binder.hideRows({});
				}
			};
		}
	});
}

XtabBinder.prototype.render = function () {
	this.$div.wijspread(this.sheet);
};

/* The cell over row, col (the cell a span starts at), or null. */
XtabBinder.prototype.cellAt = function (row, col) {
	return this.covers[row][col] || null;
};

XtabBinder.prototype.text = function (row, col) {
	var cell = this.cellAt(row, col);
	return cell ? cell.text : "";
};

XtabBinder.prototype.showHeaders = function (rowHeader, columnHeader) {
	this.sheet.rowHeaderVisible = rowHeader;
	this.sheet.columnHeaderVisible = columnHeader;
	this.render();
};

/* hidden: { row: true } for each row to hide; {} shows every row. */
XtabBinder.prototype.hideRows = function (hidden) {
	this.sheet.hiddenRows = hidden;
	this.render();
};

/* The CSS of a cell style of meta.cellStyles: ft font, fc colour, bc fill, aln [align, vertical
 * align], pd [left, right padding], bdr [top, right, bottom, left] as [type, width in points,
 * colour] ([] a thin black line, type 0 none). */
function xtabCellCss(style) {
	var css = {}, sides = ["Top", "Right", "Bottom", "Left"],
		lines = { 1: "solid", 2: "dashed", 3: "dotted", 4: "dashed", 5: "dotted", 8: "double" };
	if (style.ft)
		css.font = style.ft;
	if (style.fc)
		css.color = style.fc;
	if (style.bc)
		css.backgroundColor = style.bc;
	if (style.aln) {
		css.textAlign = ["left", "center", "right"][style.aln[0]];
		css.verticalAlign = ["top", "middle", "bottom"][style.aln[1]];
	}
	if (style.pd) {
		css.paddingLeft = style.pd[0] + "px";
		css.paddingRight = style.pd[1] + "px";
	}
	for (var i = 0; style.bdr && i < 4; i++) {
		var b = style.bdr[i];
		if (b.length == 0)
			css["border" + sides[i]] = "1px solid #000";
		else if (b[0] != 0)
			css["border" + sides[i]] = Math.max(1, Math.round(b[1] * 96 / 72)) + "px " + (lines[b[0]] || "solid") + " " + (b[2] || "#000");
	}
	return css;
}
