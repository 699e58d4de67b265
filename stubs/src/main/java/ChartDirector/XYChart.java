/*
 * Plain stand-in for ChartDirector's XYChart (a commercial chart renderer that no registry
 * serves), so that the code runs: a chart of the given size whose image is the plain image of
 * BaseChart; data layers are accepted and not drawn. Only the members the project calls.
 */
package ChartDirector;

public class XYChart extends BaseChart {

	public XYChart(int width, int height) {
		super(width, height);
	}

	public void addBarLayer(double[] data) {
	}
}
