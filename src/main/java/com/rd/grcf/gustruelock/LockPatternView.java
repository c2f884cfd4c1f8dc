/*
 * A 3x3 gesture grid. Touches are hit-tested against circles in each cell, and the chosen cells
 * are kept in order together with a lookup of which are taken. The listener hears when a pattern
 * starts, grows, ends or is cancelled. onDraw paints the ring states, the connecting path and a
 * trailing line to the finger, all in the colour of the current display mode. Patterns are stored
 * as digit strings through stringToPattern and patternToString.
 */
package com.rd.grcf.gustruelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势密码九宫格
 */
public class LockPatternView extends View {

	/**
	 * Nine shared instances are created once, so cells compare by identity and of() never
	 * allocates; row and column must be 0..2 or of() throws.
	 */
	public static class Cell {
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					sCells[i][j] = new Cell(i, j);
		}
		public final int row;
		public final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return sCells[row][column];
		}
	}

	/**
	 * Only Wrong changes the drawing colour; Correct and Animate are drawn alike.
	 */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	/**
	 * The cells in touch order. mDrawLookup marks the same cells by position, and the two must
	 * always change together.
	 */
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	private boolean[][] mDrawLookup = new boolean[3][3];
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	private boolean mPatternInProgress = false;
	private float mInProgressX, mInProgressY;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Each character is read as a digit 0..8, giving row b/3 and column b%3, so "048" becomes
	 * (0,0),(1,1),(2,2). Any other character falls outside the grid and throws.
	 */
	public static List<Cell> stringToPattern(String string) {
		List<Cell> result = new ArrayList<Cell>();
		for (int i = 0; i < string.length(); i++) {
			int b = string.charAt(i) - '0';
			result.add(Cell.of(b / 3, b % 3));
		}
		return result;
	}

	/**
	 * The inverse of stringToPattern: each cell becomes row*3+column, so (1,2) is written as 5.
	 */
	public static String patternToString(List<Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (Cell cell : pattern)
			sb.append(cell.row * 3 + cell.column);
		return sb.toString();
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	/**
	 * Also resets the display mode, so a Wrong colour never carries over to the next attempt.
	 */
	public void clearPattern() {
		mPattern.clear();
		mDrawLookup = new boolean[3][3];
		mPatternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	/**
	 * While disabled, every touch is ignored, including the rest of a gesture already under way.
	 */
	public void disableInput() {
		mInputEnabled = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Forces a square using the smaller measured side.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(size, size);
	}

	private float squareWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float squareHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + column * squareWidth() + squareWidth() / 2;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * squareHeight() + squareHeight() / 2;
	}

	// 命中的格子(点到圆心距离小于格宽的1/3),已连过的不算
	private Cell detectCell(float x, float y) {
		// For a 300x300 view with no padding each cell is 100 px, so the point (160,40) falls in
		// row 0, column 1, centred at (150,50), with r at 33.3. Its distance of about 14 is
		// inside, so the cell is hit. Cells already taken are skipped first.
		int row = (int) ((y - getPaddingTop()) / squareHeight());
		int column = (int) ((x - getPaddingLeft()) / squareWidth());
		if (row < 0 || row > 2 || column < 0 || column > 2 || mDrawLookup[row][column])
			return null;
		float r = Math.min(squareWidth(), squareHeight()) / 3;
		float dx = x - centerX(column), dy = y - centerY(row);
		return dx * dx + dy * dy <= r * r ? Cell.of(row, column) : null;
	}

	private void addCell(Cell cell) {
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			// Only even steps in both directions (0 or ±2) have a cell exactly halfway: (0,0) to
			// (2,2) passes (1,1), while (0,0) to (1,2) passes none. The recursive call adds the
			// middle cell first, so touch order is kept.
			int dr = cell.row - last.row, dc = cell.column - last.column;
			// 跨过中间的点时把中间点也连上
			if (dr % 2 == 0 && dc % 2 == 0 && !mDrawLookup[last.row + dr / 2][last.column + dc / 2])
				addCell(Cell.of(last.row + dr / 2, last.column + dc / 2));
		}
		mDrawLookup[cell.row][cell.column] = true;
		mPattern.add(cell);
		// The listener gets a copy, so keeping it is unaffected by later cells.
		if (mOnPatternListener != null)
			mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInputEnabled || !isEnabled())
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
		// DOWN falls through to here after clearing, so a first touch that lands on a cell adds it
		// at once.
		case MotionEvent.ACTION_MOVE:
			Cell cell = detectCell(x, y);
			if (cell != null) {
				// The start callback fires on the first cell hit, not on touch down; a touch that
				// never hits a cell gives no start and no detected callback.
				if (!mPatternInProgress) {
					mPatternInProgress = true;
					if (mOnPatternListener != null)
						mOnPatternListener.onPatternStart();
				}
				addCell(cell);
			}
			// Kept for the trailing line that onDraw extends from the last cell to the finger.
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// The pattern stays on screen after release until the listener or the next touch
			// clears it.
			if (mPatternInProgress) {
				mPatternInProgress = false;
				if (mOnPatternListener != null)
					mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			}
			invalidate();
			return true;
		// Fires onPatternCleared even when no cell had been hit.
		case MotionEvent.ACTION_CANCEL:
			mPatternInProgress = false;
			clearPattern();
			if (mOnPatternListener != null)
				mOnPatternListener.onPatternCleared();
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring radius is a third of the smaller cell side; the stroke is r/6 and the filled
		// dots r/3.
		float r = Math.min(squareWidth(), squareHeight()) / 3;
		int color = mPatternDisplayMode == DisplayMode.Wrong ? Color.rgb(0xe8, 0x4c, 0x3d) : Color.rgb(0x3d, 0x8b, 0xe8);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(r / 6);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mPaint.setColor(mDrawLookup[i][j] ? color : Color.LTGRAY);
				canvas.drawCircle(centerX(j), centerY(i), r, mPaint);
			}
		}
		if (mPattern.isEmpty())
			return;
		mPaint.setColor(color);
		Path path = new Path();
		for (int i = 0; i < mPattern.size(); i++) {
			Cell cell = mPattern.get(i);
			if (i == 0)
				path.moveTo(centerX(cell.column), centerY(cell.row));
			else
				path.lineTo(centerX(cell.column), centerY(cell.row));
		}
		// The trailing segment to the finger is drawn only while a gesture is under way.
		if (mPatternInProgress)
			path.lineTo(mInProgressX, mInProgressY);
		canvas.drawPath(path, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		for (Cell cell : mPattern)
			canvas.drawCircle(centerX(cell.column), centerY(cell.row), r / 3, mPaint);
	}
}
