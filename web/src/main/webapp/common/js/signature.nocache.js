/*
 * Plain stand-in for the compiled signing-pad module (signature.nocache.js), which no registry
 * serves; it is not the real one. It draws a signing pad (a canvas with a sign button) into the
 * page's #signaturePanel, hidden until showSignPanel() shows it. The sign button posts the drawing
 * (a PNG data URL, as signature) with signatureParams to signatureContext when that setting
 * (signatureCallTag) names one, then calls the page's onSignSuccess().
 */
function showSignPanel() {
	document.getElementById("signaturePanel").style.display = "";
}

function signPad() {
	var panel = document.getElementById("signaturePanel");
	if (!panel)
		return;
	panel.style.display = "none";
	var canvas = document.createElement("canvas");
	canvas.width = 300;
	canvas.height = 170;
	canvas.style.border = "1px solid #999";
	canvas.style.background = "#fff";
	var button = document.createElement("button");
	button.type = "button";
	button.innerHTML = "Sign";
	panel.appendChild(canvas);
	panel.appendChild(button);

	var context = canvas.getContext ? canvas.getContext("2d") : null;
	var drawing = false;
	function point(e) {
		var box = canvas.getBoundingClientRect();
		return { x: e.clientX - box.left, y: e.clientY - box.top };
	}
	canvas.onmousedown = function (e) {
		drawing = true;
		if (context) {
			var p = point(e);
			context.beginPath();
			context.moveTo(p.x, p.y);
		}
	};
	canvas.onmousemove = function (e) {
		if (drawing && context) {
			var p = point(e);
			context.lineTo(p.x, p.y);
			context.stroke();
		}
	};
	canvas.onmouseup = canvas.onmouseleave = function () {
		drawing = false;
	};
	button.onclick = function () {
		if (!signatureContext) {
			onSignSuccess();
			return;
		}
		var request = new XMLHttpRequest();
		request.open("POST", signatureContext, true);
		request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		request.onload = function () {
			onSignSuccess();
		};
		request.send(signatureParams + "&signature=" + encodeURIComponent(canvas.toDataURL("image/png")));
	};
}

if (document.readyState == "loading")
	document.addEventListener("DOMContentLoaded", signPad);
else
	signPad();
