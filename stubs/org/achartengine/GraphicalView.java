/*
 * Stand-in written for this project for the AChartEngine charting library, which no package
 * registry serves. It holds only the members that DB/HistoricPage.java calls (and what this
 * stand-in itself needs); it is not the library.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series as a line in its renderer's colour, scaled to the view over the minimum and
 * maximum of all x and y values.
 */
public class GraphicalView extends View {

	static final float PAD=10f;
	XYMultipleSeriesDataset dataset;
	XYMultipleSeriesRenderer renderer;
	Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	float minX,maxX,minY,maxY;
	boolean touched=false;
	float touchX,touchY;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset=dataset;
		this.renderer=renderer;
		paint.setStyle(Paint.Style.STROKE);
	}

	public void repaint() {
		invalidate();
	}

	/**
	 * The point nearest the last touch-down, or null when there was no touch or there are no points.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		// Any distance counts here; AChartEngine gives null when the touch is not near a point.
		if (!touched || !Range()) return null;
		SeriesSelection sel=null;
		float best=Float.MAX_VALUE;
		for (int s=0;s<dataset.getSeriesCount();s++) {
			XYSeries serie=dataset.getSeriesAt(s);
			for (int i=0;i<serie.getItemCount();i++) {
				float dx=PosX(serie.getX(i))-touchX,dy=PosY(serie.getY(i))-touchY;
				float dist=dx*dx+dy*dy;
				if (dist<best) {
					best=dist;
					sel=new SeriesSelection(s, i, serie.getX(i), serie.getY(i));
				}
			}
		}
		return sel;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked()==MotionEvent.ACTION_DOWN) {
			touched=true;
			touchX=event.getX();
			touchY=event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the lines are drawn; AChartEngine also draws axes, labels, legend and point
		// markers.
		if (!Range()) return;
		for (int s=0;s<dataset.getSeriesCount();s++) {
			XYSeries serie=dataset.getSeriesAt(s);
			if (serie.getItemCount()==0) continue;
			paint.setColor(0xFF000000);
			paint.setStrokeWidth(1f);
			if (s<renderer.getSeriesRendererCount()) {
				SimpleSeriesRenderer r=renderer.getSeriesRendererAt(s);
				paint.setColor(r.getColor());
				if (r instanceof XYSeriesRenderer) paint.setStrokeWidth(((XYSeriesRenderer)r).getLineWidth());
			}
			Path path=new Path();
			path.moveTo(PosX(serie.getX(0)), PosY(serie.getY(0)));
			for (int i=1;i<serie.getItemCount();i++) path.lineTo(PosX(serie.getX(i)), PosY(serie.getY(i)));
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * Minimum and maximum over all series; false when there is no point.
	 */
	boolean Range() {
		boolean any=false;
		for (int s=0;s<dataset.getSeriesCount();s++) {
			XYSeries serie=dataset.getSeriesAt(s);
			for (int i=0;i<serie.getItemCount();i++) {
				float x=(float)serie.getX(i),y=(float)serie.getY(i);
				if (!any || x<minX) minX=x;
				if (!any || x>maxX) maxX=x;
				if (!any || y<minY) minY=y;
				if (!any || y>maxY) maxY=y;
				any=true;
			}
		}
		return any;
	}

	float PosX(double x) {
		if (maxX==minX) return getWidth()/2f;
		return PAD+(float)(x-minX)*(getWidth()-2*PAD)/(maxX-minX);
	}

	float PosY(double y) {
		if (maxY==minY) return getHeight()/2f;
		return getHeight()-PAD-(float)(y-minY)*(getHeight()-2*PAD)/(maxY-minY);
	}
}
