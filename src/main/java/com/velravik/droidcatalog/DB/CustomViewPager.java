/*
 * Extends ViewPager so that a drag past the first or last page is reported to a listener, and so
 * that paging can be switched off. onInterceptTouchEvent records where a drag starts and sets
 * mSWIP to 1 for a rightward drag on page 0, or to 2 for a leftward drag on the last page.
 * ProcessSwip receives the scroll state and fires the matching callback once the pager goes idle.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	OnSwipeOutListener mListener;
	public interface OnSwipeOutListener {
		public void onSwipeOutAtStart();
		public void onSwipeOutAtEnd(); 
	}
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	float mStartDragX;
	boolean in_swipe=false;
	/**
	 * 0 means none, 1 means out at the start and 2 means out at the end; it is reset to 0 once
	 * reported.
	 */
	int mSWIP=0;
	public void setOnSwipeOutListener(OnSwipeOutListener listener) {
		mListener = listener; 
	}
	/**
	 * Expects scroll state changes and needs a listener set beforehand, because mListener is
	 * called directly.
	 */
	public void ProcessSwip(int state) {
		if(state==ViewPager.SCROLL_STATE_IDLE){
			if(mSWIP==1){
				mSWIP=0;
				mListener.onSwipeOutAtStart();
				in_swipe=false;
			}else if(mSWIP==2){
				mSWIP=0;
				mListener.onSwipeOutAtEnd();
				in_swipe=false;
			}
		}
	}
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent event) { 
		if (this.isPagingEnabled) {
			float x = event.getX();
			switch (event.getAction()) { 
			case MotionEvent.ACTION_MOVE: 
				if (mStartDragX < x && getCurrentItem() == 0) { 
					if(!in_swipe){
						in_swipe=true;
						mSWIP=1;
					}
				} else if (mStartDragX > x && getCurrentItem() == getAdapter().getCount() - 1) { 
					if(!in_swipe){
						in_swipe=true;
						mSWIP=2;
					}
				} else {
					in_swipe=false;
				}
				break; 
			case MotionEvent.ACTION_DOWN: 
				mStartDragX = x; 
				break; 
			case MotionEvent.ACTION_UP: 
				in_swipe=false;
				break; 
			} 
			return super.onInterceptTouchEvent(event); 			
		}
		// With paging off, touches are neither intercepted nor handled, so the pager stays on its
		// current page.
		return false;
    } 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isPagingEnabled) {
            return super.onTouchEvent(event);
	    }
	    return false;
	}
    boolean isPagingEnabled = true;  
    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }
}
