/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * Only CIRCLE exists here; AChartEngine has more styles.
	 */
	CIRCLE
}
