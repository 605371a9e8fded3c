/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
