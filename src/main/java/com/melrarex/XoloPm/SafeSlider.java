/*
 * Draws a vertical three-slot slider as a bar over an image and reports the chosen slot, 0, 1 or
 * 2, to a SeekBar listener. onSizeChanged calls init to record the view size and build the paint
 * and thumb rectangle, so onDraw relies on layout having run first. While dragging, onTouchEvent
 * moves the bar's top to the finger and onDraw paints it there. On release the touch height is
 * mapped to a slot, the bar snaps to that slot's fixed offset and the listener is told the slot.
 * setCurrentLevel sets the slot from code and redraws.
 */
package com.melrarex.XoloPm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

public class SafeSlider extends ImageView {

	private SeekBar.OnSeekBarChangeListener seekChangeListener;

	private Paint thumbPaint;

	private int widgetHeight;

	private int widgetWidth;

	private Rect thumbRect;

	private int thumbHeight;

	private int thumbWidth;

	private boolean isDragging;

	private final int hotPoints = 3;

	private final int color1 = 0xAFF1C007;

	private final int color2 = 0xFF27ED01;

	/**
	 * -1 means unset; init turns it into 2, the bottom slot, but a level given to setCurrentLevel
	 * before the first sizing is kept.
	 */
	private int currentSelection = -1;

	public SafeSlider(Context context) {
		super(context);
	}

	public SafeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SafeSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener seekChangeListener) {
		this.seekChangeListener = seekChangeListener;
	}

	public void setCurrentLevel(int level) {
		currentSelection = level;
		invalidate();
	}

	private void init() {

		widgetHeight = getHeight();
		widgetWidth = getWidth();
		thumbPaint = new Paint();
		thumbPaint.setAntiAlias(true);
		thumbPaint.setDither(true);
		thumbPaint.setStyle(Paint.Style.FILL);
		thumbPaint.setColor(color2);
		// thumbHeight is a third of the view height and is the upper bound of slot 0 on release; a
		// 300-pixel view gives 100.
		thumbHeight = (widgetHeight / hotPoints);
		thumbWidth = (widgetWidth >> 2);

		thumbRect = new Rect();
		thumbRect.left = (widgetWidth - thumbWidth) >> 1;
		thumbRect.right = thumbRect.left + (widgetWidth >> 2);
		thumbRect.top = 0;
		thumbRect.bottom = thumbRect.top + (widgetHeight >> 2);
		// Only an unset selection is defaulted, so a resize keeps the slot the user or caller
		// chose.
		if (currentSelection == -1) {
			currentSelection = 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isDragging) {
			// Snap offsets: slot 0 sits at the top, slot 1 centres the 20-pixel bar at half height
			// minus 10, slot 2 puts it flush with the bottom; a 300-pixel view gives tops 0, 140
			// and 280. Any other value leaves the top where it was.
			switch (currentSelection) {

			case 0:
				thumbRect.top = 0;
				break;
			case 1:
				thumbRect.top = (widgetHeight >> 1) - 10;
				break;
			case 2:
				thumbRect.top = (widgetHeight - 20);
				break;
			}
			thumbRect.bottom = thumbRect.top + (widgetHeight >> 2);
			final int thumbCenter = (widgetHeight >> 2) >> 1;

			Path path = new Path();
			thumbPaint.setColor(color1);
			// The outer 20-pixel bar in color1 is inset 10 pixels from each side; the inner bar in
			// color2 is inset 2 pixels further on every side, leaving a 2-pixel border.
			path.addRect(10, thumbRect.top, widgetWidth - 10, thumbRect.top + 20, Path.Direction.CW);
			canvas.drawPath(path, thumbPaint);

			thumbPaint.setColor(color2);
			Path path1 = new Path();
			path1.addRect(12, thumbRect.top + 2, widgetWidth - 12, thumbRect.top + 18, Path.Direction.CW);
			canvas.drawPath(path1, thumbPaint);

		} else {

			// While dragging, the top is whatever onTouchEvent last stored, so the bar follows the
			// finger without snapping.
			thumbRect.bottom = thumbRect.top + (widgetHeight >> 2);
			final int thumbCenter = (widgetHeight >> 2) >> 1;

			Path path = new Path();
			thumbPaint.setColor(color1);

			path.addRect(10, thumbRect.top, widgetWidth - 10, thumbRect.top + 20, Path.Direction.CW);
			canvas.drawPath(path, thumbPaint);
			thumbPaint.setColor(color2);
			Path path1 = new Path();

			path1.addRect(12, thumbRect.top + 2, widgetWidth - 12, thumbRect.top + 18, Path.Direction.CW);

			canvas.drawPath(path1, thumbPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		float y = event.getY();

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The bar moves only while y lies strictly inside the view; a finger above or below
			// leaves the bar at its last position.
			isDragging = true;
			// this is where we update the progress
			if ((y > 0) && (y < getHeight())) {
				// update slider position
				thumbRect.top = (int) event.getY();
				invalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			isDragging = false;
			// Release mapping for a 300-pixel view: y below 100 gives 0, between 100 and 225 gives
			// 1, above 225 gives 2. A release at exactly 100 or 225 matches no branch and keeps
			// the previous slot.
			if (y < thumbHeight) {
				currentSelection = 0;
			} else if ((y > thumbHeight) && (y < widgetHeight - (widgetHeight >> 2))) {
				currentSelection = 1;
			} else if (y > widgetHeight - (widgetHeight >> 2)) {
				currentSelection = 2;
			}
			invalidate();
			if (seekChangeListener != null) {
				// Fires on every release even if the slot did not change; the SeekBar argument is
				// null and fromUser is true.
				seekChangeListener.onProgressChanged(null, currentSelection, true);
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled drag ends without a release, so the bar goes back to its slot.
			isDragging = false;
			invalidate();
		}
		// Returning true claims the gesture, so the view keeps getting the MOVE and UP events that
		// follow the DOWN.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// init runs on each size change, so the stored dimensions, paint and rectangle always
		// match the current size.
		init();
	}
}
