/*
 * Lets a row slide sideways without the list scrolling at the same time, by routing each gesture
 * to the row it started on.
 */
package com.rd.grcf.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 行为SliderView的ListView:把触摸交给按下的那一行,横向拖动时不再滚动列表
 */
public class SilderListView extends ListView {
	private SliderView mFocusedItemView;

	public SilderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The row is chosen only on ACTION_DOWN. getChildAt takes an index among visible
			// children, hence the subtraction, and every row must be a SliderView for the cast to
			// hold.
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			SliderView view = position == INVALID_POSITION ? null
					: (SliderView) getChildAt(position - getFirstVisiblePosition());
			// Touching a different row, or empty space, closes the row that was open.
			if (mFocusedItemView != null && mFocusedItemView != view)
				mFocusedItemView.shrink();
			mFocusedItemView = view;
		}
		if (mFocusedItemView != null && mFocusedItemView.onRequireTouchEvent(event)) {
			// Once the row claims the gesture, the list is sent a cancel instead, so it drops its
			// own press or scroll state while the row slides.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
