package com.valtator.manager;

/**
 * Positions of the MarkAny watermark, copy-protection mark and page image, read from the
 * markAnyImage element of the report.
 */
public class MarkAnyImage {
	public int wmLeft, wmTop, cpLeft, cpTop, cpWidth, cpHeight, piLeft, piTop;

	MarkAnyImage(AIXmlStruct e) {
		wmLeft = AIFunction.atoi(e.getAttribValue("wmLeft"));
		wmTop = AIFunction.atoi(e.getAttribValue("wmTop"));
		cpLeft = AIFunction.atoi(e.getAttribValue("cpLeft"));
		cpTop = AIFunction.atoi(e.getAttribValue("cpTop"));
		cpWidth = AIFunction.atoi(e.getAttribValue("cpWidth"));
		cpHeight = AIFunction.atoi(e.getAttribValue("cpHeight"));
		piLeft = AIFunction.atoi(e.getAttribValue("piLeft"));
		piTop = AIFunction.atoi(e.getAttribValue("piTop"));
	}
}
