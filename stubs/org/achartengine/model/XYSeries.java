/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {

	String title;
	ArrayList<Double> xs=new ArrayList<Double>();
	ArrayList<Double> ys=new ArrayList<Double>();

	public XYSeries(String title) {
		this.title=title;
	}

	public void add(double x, double y) {
		xs.add(x);
		ys.add(y);
	}

	public int getItemCount() { return xs.size(); }

	public double getX(int index) { return xs.get(index); }

	public double getY(int index) { return ys.get(index); }
}
