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
 * Draws each series as a line with its points (and values) in its renderer's colour, scaled to the
 * view over the minimum and maximum of all x and y values, with the x labels and a legend of the
 * series' titles below.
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
		if (!Range()) return;
		Paint text=new Paint(Paint.ANTI_ALIAS_FLAG);
		// x axis with its labels, under the lowest value
		paint.setColor(0xFF808080);
		paint.setStrokeWidth(1f);
		canvas.drawLine(PAD, PosY(minY), getWidth()-PAD, PosY(minY), paint);
		text.setColor(0xFF404040);
		text.setTextSize(renderer.getLabelsTextSize()>0 ? renderer.getLabelsTextSize() : 12f);
		text.setTextAlign(Paint.Align.CENTER);
		for (int x=(int)Math.ceil(minX);x<=maxX;x++) canvas.drawText(String.valueOf(x), PosX(x), PosY(minY)+text.getTextSize()+2, text);
		float legendX=PAD;
		for (int s=0;s<dataset.getSeriesCount();s++) {
			XYSeries serie=dataset.getSeriesAt(s);
			if (serie.getItemCount()==0) continue;
			paint.setColor(0xFF000000);
			paint.setStrokeWidth(1f);
			boolean values=false;
			if (s<renderer.getSeriesRendererCount()) {
				SimpleSeriesRenderer r=renderer.getSeriesRendererAt(s);
				paint.setColor(r.getColor());
				if (r instanceof XYSeriesRenderer) {
					paint.setStrokeWidth(((XYSeriesRenderer)r).getLineWidth());
					values=((XYSeriesRenderer)r).isDisplayChartValues();
				}
			}
			Path path=new Path();
			path.moveTo(PosX(serie.getX(0)), PosY(serie.getY(0)));
			for (int i=1;i<serie.getItemCount();i++) path.lineTo(PosX(serie.getX(i)), PosY(serie.getY(i)));
			canvas.drawPath(path, paint);
			// points, their values (zeros left out) and the series' name in the legend, in its colour
			text.setColor(paint.getColor());
			paint.setStyle(Paint.Style.FILL);
			for (int i=0;i<serie.getItemCount();i++) {
				canvas.drawCircle(PosX(serie.getX(i)), PosY(serie.getY(i)), Math.max(renderer.getPointSize(), 2f), paint);
				if (values && serie.getY(i)!=0) canvas.drawText(Label(serie.getY(i)), PosX(serie.getX(i)), PosY(serie.getY(i))-6, text);
			}
			text.setTextAlign(Paint.Align.LEFT);
			text.setTextSize(renderer.getLegendTextSize()>0 ? renderer.getLegendTextSize() : 12f);
			canvas.drawRect(legendX, getHeight()-PAD-text.getTextSize()*0.8f, legendX+text.getTextSize()*0.8f, getHeight()-PAD, paint);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawText(serie.getTitle(), legendX+text.getTextSize(), getHeight()-PAD, text);
			legendX+=text.getTextSize()*2+text.measureText(serie.getTitle());
			text.setTextAlign(Paint.Align.CENTER);
			text.setTextSize(renderer.getLabelsTextSize()>0 ? renderer.getLabelsTextSize() : 12f);
		}
	}

	static String Label(double v) {
		return v==Math.rint(v) ? String.valueOf((long)v) : String.valueOf(v);
	}

	/** Room above the highest point for its value. */
	float Top() {
		return PAD+renderer.getLabelsTextSize();
	}

	/** Height kept under the plot for the x labels and the legend. */
	float Bottom() {
		return 2*Math.max(renderer.getLabelsTextSize(), renderer.getLegendTextSize())+3*PAD;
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
		if (maxY==minY) return (getHeight()-Bottom()+Top())/2f;
		return getHeight()-Bottom()-(float)(y-minY)*(getHeight()-Bottom()-Top())/(maxY-minY);
	}
}
