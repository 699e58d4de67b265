/*
 * Chart panel of the crosstab viewer page (reportMode=XTAB): showChart(binder) opens
 * #chartContainer as a dialog with the chart of the binder's table, drawn with Chart.js 1.0.2 on
 * #chartCanvas with its legend in #legendPanel, as a Line, Bar or Pie chart (radio chartType).
 * The header rows (frozenRows, at least one) name the columns and the header columns (frozenCols,
 * at least one) the rows; the rows left shown are the series, or the columns after
 * redrawChart(true) (#switchDir) swaps them.
 */
var xtabChart = { binder: null, chart: null, byColumn: false,
	colors: ["#4e79a7", "#f28e2b", "#e15759", "#76b7b2", "#59a14f", "#edc948", "#b07aa1", "#ff9da7", "#9c755f", "#bab0ac"] };

function showChart(binder) {
	xtabChart.binder = binder;
	if (!$("input[name=chartType]:checked").length)
		$("input[name=chartType][value=2]").prop("checked", true);
	$("#chartContainer").dialog({ title: "차트", width: 500, modal: true });
	redrawChart(false);
}

function chartValue(text) {
	var n = parseFloat(String(text).replace(/,/g, ""));
	return isNaN(n) ? 0 : n;
}

/* Draws the chart again; switchDir: swap the rows and the columns first. */
function redrawChart(switchDir) {
	var b = xtabChart.binder || aiXtabLoader.binders[0];
	if (!b)
		return false;
	if (switchDir)
		xtabChart.byColumn = !xtabChart.byColumn;
	var m = b.meta, fr = Math.max(m.frozenRows, 1), fc = Math.max(m.frozenCols, 1), r, c, k, names;
	var rowLabels = [], colLabels = [], values = [];
	for (c = fc; c < m.cols; c++) {
		for (names = [], r = 0; r < fr; r++)
			names.push(b.text(r, c));
		colLabels.push($.trim(names.join(" ")));
	}
	for (r = fr; r < m.rows; r++) {
		if (b.sheet.hiddenRows[r])
			continue;
		for (names = [], c = 0; c < fc; c++)
			names.push(b.text(r, c));
		rowLabels.push($.trim(names.join(" ")));
		for (names = [], c = fc; c < m.cols; c++)
			names.push(chartValue(b.text(r, c)));
		values.push(names);
	}
	if (xtabChart.chart)
		xtabChart.chart.destroy();
	xtabChart.chart = null;
	$("#legendPanel").empty();
	if (!values.length || !colLabels.length)
		return false;
	var labels = xtabChart.byColumn ? rowLabels : colLabels, series = xtabChart.byColumn ? colLabels : rowLabels;
	var type = $("input[name=chartType]:checked").val() || "2", data, color;
	if (type == "3") {
		// a pie shows the first series
		data = [];
		for (k = 0; k < labels.length; k++)
			data.push({ value: xtabChart.byColumn ? values[k][0] : values[0][k], label: labels[k],
				color: xtabChart.colors[k % xtabChart.colors.length] });
	}
	else {
		data = { labels: labels, datasets: [] };
		for (k = 0; k < series.length; k++) {
			color = xtabChart.colors[k % xtabChart.colors.length];
			for (names = [], c = 0; c < labels.length; c++)
				names.push(xtabChart.byColumn ? values[c][k] : values[k][c]);
			data.datasets.push({ label: series[k], fillColor: type == "1" ? "rgba(0,0,0,0)" : color,
				strokeColor: color, pointColor: color, data: names });
		}
	}
	var chart = new Chart(document.getElementById("chartCanvas").getContext("2d")), options = { animation: false };
	xtabChart.chart = type == "1" ? chart.Line(data, options) : type == "2" ? chart.Bar(data, options) : chart.Pie(data, options);
	$("#legendPanel").html(xtabChart.chart.generateLegend());
	return false;
}

$(function () {
	$("input[name=chartType]").click(function () {
		redrawChart(false);
	});
});
