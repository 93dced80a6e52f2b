/*
 * A two-state switch between strum and pick mode that draws one of two toggle images, with STRUM
 * and PICK labels to its right. Each touch down flips the mode through setInStrumMode. That call
 * redraws the view and reports the new value to the optional ToggleListener. The view starts in
 * strum mode, and this initial state is not reported until setInStrumMode is called.
 */
package com.torderex.android.guitar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitarfgh.R;

public class StrumToggleView extends View {
	private static final String TAG = 
			Constants.TAG_PREFIX + StrumToggleView.class.getSimpleName();
	
	private static final boolean LOG_EVENTS = false;
	
	/**
	 * Static, so every instance shares one label paint.
	 */
	private static final Paint LABEL_PAINT = new Paint();
	static {
		LABEL_PAINT.setColor(0xffc7b299);
		LABEL_PAINT.setTextSize(10);
		LABEL_PAINT.setTypeface(Typeface.SANS_SERIF);
		LABEL_PAINT.setAntiAlias(true);
		LABEL_PAINT.setTextAlign(Paint.Align.LEFT);
		LABEL_PAINT.setFakeBoldText(true);
	}
	
	private Drawable vtoggleDown, vtoggleUp;
	private int vtoggleWidth, vtoggleHeight;
	
	private boolean isInStrumMode = true;
	
	private ToggleListener toggleListener;
	
	public StrumToggleView(final Context context) {
		super(context);
		init();
	}
	
	public StrumToggleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StrumToggleView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	private void init() {
		vtoggleDown = getContext().getResources()
				.getDrawable(R.drawable.vtoggle_down);
		vtoggleUp = getContext().getResources()
				.getDrawable(R.drawable.vtoggle_up);
		// Width comes from the up image and height from the down image, and both images are drawn
		// at that size.
		vtoggleWidth = vtoggleUp.getIntrinsicWidth();
		vtoggleHeight = vtoggleDown.getIntrinsicHeight();
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (isInStrumMode) {
			vtoggleUp.setBounds(0, 0, vtoggleWidth, vtoggleHeight);
			vtoggleUp.draw(canvas);
		} else {
			vtoggleDown.setBounds(0, 0, vtoggleWidth, vtoggleHeight);
			vtoggleDown.draw(canvas);
		}
		// Labels start 3 pixels right of the image, with baselines at 15 and 35.
		canvas.drawText("STRUM", 0, "STRUM".length(), vtoggleWidth + 3, 15f, LABEL_PAINT);
		canvas.drawText("PICK", 0, "PICK".length(), vtoggleWidth + 3, 35f, LABEL_PAINT);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only the down action toggles, so one tap flips the mode once even though the move and up
		// events are also consumed. The log shows the mode before the flip.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(TAG, "toggling strum mode " + isInStrumMode);
			setInStrumMode(!isInStrumMode);
		}
		return true;
	}
	
	public void setInStrumMode(final boolean inStrumMode) {
		this.isInStrumMode = inStrumMode;
		invalidate();
		// The listener is called on every call, even when the mode did not change.
		if (toggleListener != null) {
			toggleListener.onToggle(inStrumMode);
		}
	}
	
	public boolean getInStrumMode() {
		return isInStrumMode;
	}
	
	public void setToggleListener(final ToggleListener listener) {
		this.toggleListener = listener;
	}
	
	public static interface ToggleListener {
		public void onToggle(boolean strumMode);
	}
}
