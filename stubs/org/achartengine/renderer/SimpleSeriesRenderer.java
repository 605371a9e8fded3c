/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

	int color=0xFF0000FF;

	public void setColor(int color) { this.color=color; }

	public int getColor() { return color; }
}
