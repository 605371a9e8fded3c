/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine.model;

public class SeriesSelection {

	int seriesIndex,pointIndex;
	double xValue,value;

	public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
		this.seriesIndex=seriesIndex;
		this.pointIndex=pointIndex;
		this.xValue=xValue;
		this.value=value;
	}

	public int getSeriesIndex() { return seriesIndex; }

	public int getPointIndex() { return pointIndex; }

	public double getXValue() { return xValue; }

	public double getValue() { return value; }
}
