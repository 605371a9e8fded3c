/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine.renderer;

import java.util.ArrayList;

/**
 * Holds the series renderers; the other settings are only stored.
 */
public class XYMultipleSeriesRenderer {

	ArrayList<SimpleSeriesRenderer> renderers=new ArrayList<SimpleSeriesRenderer>();
	/**
	 * Text sizes and margins start at zero and null here; AChartEngine gives them nonzero
	 * defaults.
	 */
	float axisTitleTextSize,chartTitleTextSize,labelsTextSize,legendTextSize,pointSize;
	int[] margins;
	double barSpacing;
	boolean zoomButtonsVisible,clickEnabled;
	int selectableBuffer;

	public XYMultipleSeriesRenderer() {
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) { renderers.add(renderer); }

	public int getSeriesRendererCount() { return renderers.size(); }

	public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

	public void setAxisTitleTextSize(float size) { axisTitleTextSize=size; }

	public void setChartTitleTextSize(float size) { chartTitleTextSize=size; }

	public void setLabelsTextSize(float size) { labelsTextSize=size; }

	public void setLegendTextSize(float size) { legendTextSize=size; }

	public void setMargins(int[] margins) { this.margins=margins; }

	public void setPointSize(float size) { pointSize=size; }

	public void setBarSpacing(double spacing) { barSpacing=spacing; }

	public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible=visible; }

	public void setClickEnabled(boolean enabled) { clickEnabled=enabled; }

	public void setSelectableBuffer(int buffer) { selectableBuffer=buffer; }
}
