/*
 * Row filter of the crosstab viewer page (reportMode=XTAB), loaded with the filter dialogs
 * (#filter-dialog-string, #filter-dialog-number) when a cross table has filtering fields. The
 * table's meta.filterOpt names them: indexes (the filtered row header columns), types (STRING or
 * NUMBER) and sumTexts (the summary titles of each, which are no values to filter by; summary
 * rows stay shown). A dialog filters by the value chosen in its list (condition 1: only rows with
 * it, 2: rows without it) or by the value typed in its field (3 and 4: rows that contain it or not,
 * or for numbers rows with a larger or a smaller value).
 */

/* byList: the list or its conditions were clicked (else the field or its conditions): a condition
 * of that row is checked if none is. */
function onFDConditionClick(byList, formId, listId, keyId) {
	var $form = $("#" + formId), checked = $form.find("input[name=condition]:checked").val();
	if (byList && checked != "1" && checked != "2")
		$form.find("input[name=condition][value=1]").prop("checked", true);
	else if (!byList && checked != "3" && checked != "4")
		$form.find("input[name=condition][value=3]").prop("checked", true);
}

function xtabFilterDialog(binder, col) {
	var opt = binder.meta.filterOpt, k = $.inArray(col, opt.indexes), number = opt.types[k] == "NUMBER";
	var $dialog = $(number ? "#filter-dialog-number" : "#filter-dialog-string");
	var list = document.getElementById(number ? "rflist-n" : "rflist"), key = document.getElementById(number ? "srchKey-n" : "srchKey");
	var seen = {}, r, text;
	list.options.length = 0;
	for (r = binder.meta.frozenRows; r < binder.meta.rows; r++) {
		text = binder.text(r, col);
		if (!seen[text] && $.inArray(text, opt.sumTexts[k]) < 0) {
			seen[text] = true;
			list.options[list.options.length] = new Option(text, text);
		}
	}
	$dialog.dialog({
		modal: true, width: 340,
		buttons: {
			"적용": function () {
				var condition = $dialog.find("input[name=condition]:checked").val();
				if (condition)
					binder.hideRows(xtabFilterRows(binder, col, opt.sumTexts[k], number, condition, list.value, key.value));
				$dialog.dialog("close");
			},
			"해제": function () {
				binder.hideRows({});
				$dialog.dialog("close");
			}
		}
	});
}

/* The rows to hide: { row: true }. */
function xtabFilterRows(binder, col, sumTexts, number, condition, chosen, typed) {
	var hidden = {}, r, cell, text, value, keep;
	for (r = binder.meta.frozenRows; r < binder.meta.rows; r++) {
		cell = binder.cellAt(r, col);
		text = cell ? cell.text : "";
		if ($.inArray(text, sumTexts) >= 0)
			continue;
		value = cell && typeof cell.value == "number" ? cell.value : parseFloat(text.replace(/,/g, ""));
		if (condition == "1")
			keep = text == chosen;
		else if (condition == "2")
			keep = text != chosen;
		else if (number)
			keep = condition == "3" ? value > parseFloat(typed) : value < parseFloat(typed);
		else
			keep = (text.indexOf(typed) >= 0) == (condition == "3");
		if (!keep)
			hidden[r] = true;
	}
	return hidden;
}
