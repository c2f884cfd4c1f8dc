/*
 * Row that scrolls its own content left to reveal a fixed-width holder, driven by touch events
 * that SilderListView forwards. A drag starts only when horizontal travel wins, then follows the
 * finger within bounds and snaps open or shut on release.
 */
package com.rd.grcf.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.rd.grcf.R;

/**
 * 列表行:向左滑动露出后面的删除按钮(R.id.holder)
 */
public class SliderView extends LinearLayout {
	private LinearLayout mViewContent;
	private int mHolderWidth;
	private int mTouchSlop;
	private int mDownX, mDownY, mStartScrollX;
	private boolean mDragging;

	public SliderView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		View.inflate(context, R.layout.slide_view_merge, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		// The width comes from the layout params, so the holder must declare a fixed width in the
		// layout; that width is the furthest the row can scroll.
		mHolderWidth = findViewById(R.id.holder).getLayoutParams().width;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContentView(View view) {
		mViewContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void shrink() {
		scrollTo(0, 0);
	}

	/**
	 * 由SilderListView转来的触摸事件,横向拖动时返回true
	 */
	public boolean onRequireTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mStartScrollX = getScrollX();
			mDragging = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			// dx is positive when the finger moves left. Dragging begins once horizontal travel
			// passes both the touch slop and the vertical travel, and then stays on for the rest
			// of the gesture.
			int dx = mDownX - x;
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(y - mDownY))
				mDragging = true;
			if (mDragging)
				scrollTo(Math.max(0, Math.min(mHolderWidth, mStartScrollX + dx)), 0);
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				scrollTo(getScrollX() > mHolderWidth / 2 ? mHolderWidth : 0, 0);
			return mDragging;
		}
		return false;
	}
}
