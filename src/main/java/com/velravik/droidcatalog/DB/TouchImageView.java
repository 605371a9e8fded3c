/*
 * Keeps all of the image's geometry in one Matrix MAT, applied with setImageMatrix, while ESCALA
 * tracks the zoom relative to the fitted image. Ajustar resets MAT to a centred fit and ESCALA to
 * 1 whenever a bitmap is set, the view's size changes or a pinch comes back to 1. onTouchEvent
 * passes every event to the ScaleGestureDetector first. It then uses single-finger moves beyond
 * the touch slop either to pan, when zoomed, or to add up horizontal distance that turns the
 * frames.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Image viewer: pinch zoom up to setMaxZoom, panning while zoomed, and for a 360 set a horizontal
 * drag (not zoomed) turns through the frames. A tap that is neither a drag nor a pinch is passed
 * on as a click.
 */
public class TouchImageView extends ImageView {

	Matrix MAT=new Matrix();
	float ESCALA=1f,MAX_ZOOM=3f;
	float DOWN_X,DOWN_Y,LAST_X,LAST_Y,ACUM=0;
	boolean MOVIDO=false;
	int SLOP;
	CImg360[] FRAMES=null;
	int FRAME=0;
	ScaleGestureDetector SGD;

	public TouchImageView(Context context) {
		super(context);
		Init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	void Init(Context context) {
		SLOP=ViewConfiguration.get(context).getScaledTouchSlop();
		setScaleType(ScaleType.MATRIX);
		SGD=new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// The new scale is clamped to the range 1 to MAX_ZOOM, and MAT is scaled only by
				// the ratio actually applied. For example, ESCALA 2.5 with factor 1.5 and maximum
				// 3 gives nueva 3 and f 1.2.
				float nueva=Math.max(1f, Math.min(MAX_ZOOM, ESCALA*d.getScaleFactor()));
				float f=nueva/ESCALA;
				ESCALA=nueva;
				// Reaching 1 refits the image instead of scaling it, which also undoes any pan.
				if (ESCALA<=1f) Ajustar();
				else {
					MAT.postScale(f, f, d.getFocusX(), d.getFocusY());
					setImageMatrix(MAT);
				}
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		MAX_ZOOM=max;
	}

	/**
	 * Frames in NUM order; each LOGO is one encoded image. Shows frame 0.
	 */
	public void setImage360(CImg360[] frames) {
		FRAMES=frames;
		// A null or empty set keeps the current image. A frame whose LOGO is null or cannot be
		// decoded still becomes the current FRAME, even though nothing is drawn.
		if (FRAMES!=null && FRAMES.length>0) MostrarFrame(0);
	}

	void MostrarFrame(int i) {
		FRAME=i;
		byte[] b=FRAMES[i].LOGO;
		if (b==null) return;
		Bitmap bmp=BitmapFactory.decodeByteArray(b, 0, b.length);
		if (bmp!=null) setImageBitmap(bmp);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		Ajustar();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Ajustar();
	}

	/**
	 * Fits the image centred in the view and drops the zoom.
	 */
	void Ajustar() {
		Drawable d=getDrawable();
		ESCALA=1f;
		// ESCALA is reset even when there is no image or size yet; onSizeChanged calls this again
		// once the view has a size.
		if (d==null || getWidth()==0 || getHeight()==0) return;
		MAT.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(MAT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		SGD.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			DOWN_X=LAST_X=ev.getX();
			DOWN_Y=LAST_Y=ev.getY();
			ACUM=0;
			MOVIDO=false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger marks the gesture as moved, so lifting it never counts as a click.
			MOVIDO=true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Continue from the finger that stays down.
			int resto=(ev.getActionIndex()==0) ? 1 : 0;
			LAST_X=ev.getX(resto);
			LAST_Y=ev.getY(resto);
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount()>1) break;
			float x=ev.getX(),y=ev.getY();
			// Nothing moves until the finger leaves the slop square around the down point; after
			// that, small moves count too.
			if (!MOVIDO && Math.abs(x-DOWN_X)<SLOP && Math.abs(y-DOWN_Y)<SLOP) break;
			MOVIDO=true;
			if (ESCALA>1f) {
				MAT.postTranslate(x-LAST_X, y-LAST_Y);
				setImageMatrix(MAT);
			}
			else if (FRAMES!=null && FRAMES.length>1) {
				int n=FRAMES.length;
				// Each frame takes width/n pixels of drag, at least 10. On a 300 px view with 3
				// frames, a 250 px drag right gives d 2, leaves 50 in ACUM and moves FRAME back by
				// 2.
				float paso=Math.max(10f, (float)getWidth()/n);
				ACUM+=x-LAST_X;
				int d=(int)(ACUM/paso);
				if (d!=0) {
					ACUM-=d*paso;
					// The double modulo keeps the index within 0 to n-1 for negative values: FRAME
					// 0, d 1 and n 3 give ((-1)%3+3)%3 = 2.
					MostrarFrame(((FRAME-d)%n+n)%n);
				}
			}
			LAST_X=x;
			LAST_Y=y;
			break;
		case MotionEvent.ACTION_UP:
			if (!MOVIDO) performClick();
			break;
		}
		// Every event is consumed, so the moves and the up that follow a down keep arriving here.
		return true;
	}
}
