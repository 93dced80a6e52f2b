/*
 * Draws one of two images depending on whether the view is being pressed, and turns a lifted touch
 * into a click. onTouchEvent updates isDepressed from the touch action and invalidates. onDraw
 * then picks the pressed or released drawable. Clicks go through performClick to whatever
 * OnClickListener the activity has set.
 */
package com.torderex.android.guitar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitarfgh.R;

public class PressyButton extends View {
	@SuppressWarnings("unused")
	private static final String TAG = 
			Constants.TAG_PREFIX + PressyButton.class.getSimpleName();

	private static final boolean LOG_EVENTS = false;
	
	/**
	 * Instead of doing an OnClickListener, the PressyButton calls performClick()
	 * which calls the default onClickListener.  To handle button clicks, set
	 * an {@link OnClickListener} in the activity.
	 */

	private Drawable out, in;
	private int width, height;
	
	/**
	 * True between a down and the next up, cancel or outside action; read only by onDraw.
	 */
	private boolean isDepressed = false;
	
	public PressyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PressyButton(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}
	
	public PressyButton(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		in = getContext().getResources().getDrawable(R.drawable.next_prog_down);
		out = getContext().getResources().getDrawable(R.drawable.next_prog_up);
		// Both images are drawn at the released image's intrinsic size, so the pressed one is
		// scaled to it if their sizes differ.
		width = out.getIntrinsicWidth();
		height = out.getIntrinsicHeight();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (isDepressed) {
			in.setBounds(0, 0, width, height);
			in.draw(canvas);
		} else {
			out.setBounds(0, 0, width, height);
			out.draw(canvas);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isDepressed = true;
			break;
		case MotionEvent.ACTION_UP:
			isDepressed = false;
			// Any up clears the pressed state and clicks, wherever the finger is when it lifts.
			performClick();
			break;
		case MotionEvent.ACTION_CANCEL:
			isDepressed = false;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			isDepressed = false;
			break;
		}
		invalidate();
		// Always consumes the event, so the view keeps receiving the rest of the gesture after the
		// down.
		return true;
	}
}
