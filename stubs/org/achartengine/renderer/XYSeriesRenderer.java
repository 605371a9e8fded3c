/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Only the colour (inherited) and the line width are drawn; the other settings are stored.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	float lineWidth=1f;
	/**
	 * Null here; AChartEngine defaults it to PointStyle.POINT.
	 */
	PointStyle pointStyle;
	boolean fillPoints,displayChartValues;

	public XYSeriesRenderer() {
	}

	public void setPointStyle(PointStyle style) { pointStyle=style; }

	public void setFillPoints(boolean fill) { fillPoints=fill; }

	public void setDisplayChartValues(boolean display) { displayChartValues=display; }

	public void setLineWidth(float width) { lineWidth=width; }

	public float getLineWidth() { return lineWidth; }
}
