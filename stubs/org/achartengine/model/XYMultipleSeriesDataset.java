/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {

	ArrayList<XYSeries> series=new ArrayList<XYSeries>();

	public XYMultipleSeriesDataset() {
	}

	public void addSeries(XYSeries serie) {
		series.add(serie);
	}

	public int getSeriesCount() { return series.size(); }

	public XYSeries getSeriesAt(int index) { return series.get(index); }
}
