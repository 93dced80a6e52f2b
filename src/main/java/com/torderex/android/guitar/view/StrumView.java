/*
 * Turns horizontal finger motion across six string positions into plucks and strums for a
 * StrumListener. It also draws a pick image above the finger and a row of fret labels.
 * onTouchEvent routes each event to the strum or pick handlers according to isInStrumMode. Both
 * sets of handlers update the shared finger, direction and lastX state, and onTouchEvent then
 * repaints the old and new pick areas. Volume always comes from the touch's Y position via
 * computeStrumVolume. The listener must be set before any touch that plucks or strums, because it
 * is called without a null check.
 */
package com.torderex.android.guitar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitarfgh.R;

public class StrumView extends View {
	private static final String TAG = Constants.TAG_PREFIX + StrumView.class.getSimpleName();
	
	private static final boolean LOG_EVENTS = false;
	
	private static final int FAT_FINGER_Y_OFFSET = 30;
	
	/**
	 * X coordinates of the six strings, 40 pixels apart. The index is the channel passed to pluck
	 * and the slot in positions.
	 */
	private static final int[] STRINGS = new int[] {
		60, 100, 140, 180, 220, 260
	};
	
	/**
	 * Width of each string's touch band on a pick down. A string at 100 accepts x from 80 up to
	 * but not including 120, so adjacent bands meet without overlapping.
	 */
	private static final int STRING_GAP_X = 40;
	
	private static final int POSITION_TEXT_SIZE = 12;
	private static final int POSITION_TEXT_Y_OFFSET = 42;  /* Y coordinate of view */
	private static final int POSITION_TEXT_X_STRING_OFFSET = -POSITION_TEXT_SIZE / 4;
	
	private static final Paint TEXT_PAINT = new Paint();
	static {
		TEXT_PAINT.setColor(Color.WHITE);
		TEXT_PAINT.setTextSize(POSITION_TEXT_SIZE);
		TEXT_PAINT.setTypeface(Typeface.SANS_SERIF);
		TEXT_PAINT.setAntiAlias(true);
	}
	
	/**
	 * Held by reference, not copied, so later changes to the caller's array show up on the next
	 * draw. Null, or a length other than six, hides the labels.
	 */
	private Integer[] positions = new Integer[] { 0, 1, 2, 3, 4, 5 };
	
	private StrumListener strumListener;

	/**
	 * Starts false, so the view plucks until setInStrumMode(true) is called.
	 */
	private boolean isInStrumMode;
	
	private int width, height;
	
	private boolean drawPick = false;
	private int fingerX = -1, fingerY = -1;
	
	private static final int NON_STRUMMABLE_HEIGHT = 70;
	
	private Drawable pick;
	/**
	 * Bounds of the pick as last drawn, kept so the next touch can invalidate the area it must be
	 * erased from.
	 */
	private int pickLastLeft = -1, pickLastTop = -1;
	private int pickWidth, pickHeight;
	
	/**
	 * Set whenever a handler moves, shows or hides the pick; onTouchEvent clears it after
	 * requesting the repaint.
	 */
	private boolean needsPickInvalidate = false;
	
	public StrumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StrumView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public StrumView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		pick = getContext().getResources().getDrawable(R.drawable.pick);
		pickWidth = pick.getIntrinsicWidth();
		pickHeight = pick.getIntrinsicHeight();
	}
	
	public void setPositions(Integer[] positions) {
		this.positions = positions;
		postInvalidate(POSITION_TEXT_Y_OFFSET, 0, width, POSITION_TEXT_Y_OFFSET + POSITION_TEXT_SIZE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Caches the spec sizes before the default measurement. height becomes the bottom of the
		// volume scale in computeStrumVolume.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (drawPick) {
			// Centers the pick horizontally on the finger, with its bottom 30 pixels above the
			// finger. With the finger at (100, 200) and a 40 by 50 image, the bounds are 80,120 to
			// 120,170.
			final int left = fingerX - pickWidth / 2, top = fingerY - pickHeight - FAT_FINGER_Y_OFFSET;
			pick.setBounds(left, top, left + pickWidth, top + pickHeight);
			pick.draw(canvas);
			pickLastLeft = left;
			pickLastTop = top;
		}
		
		if (positions == null || positions.length != 6) {
			return;
		}
		for (int d=0; d<6; ++d) {
			final int string_x = STRINGS[d];
			final Integer position = this.positions[d];
			final String symbol = (position == null) ? "x" : position.toString();
			canvas.drawText(symbol, 
					string_x + POSITION_TEXT_X_STRING_OFFSET, POSITION_TEXT_Y_OFFSET + POSITION_TEXT_SIZE, TEXT_PAINT);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isInStrumMode) {
			strum(event);
		} else {
			pick(event);
		}

		// The first rectangle repeats the bounds onDraw is about to use, and the second the bounds
		// it last used, so both the new and the old pick areas get repainted.
		if (needsPickInvalidate) {
			/* invalidate region of last pick draw and new draw */
			invalidate(fingerX - pickWidth / 2, fingerY - pickHeight - FAT_FINGER_Y_OFFSET, 
					fingerX - pickWidth / 2 + pickWidth, fingerY - pickHeight - FAT_FINGER_Y_OFFSET + pickHeight);
			invalidate(pickLastLeft, pickLastTop, pickLastLeft + pickWidth, pickLastTop + pickHeight);
			needsPickInvalidate = false;
		}
		
		return true;
	}
	
	public void setInStrumMode(final boolean inStrumMode) {
		this.isInStrumMode = inStrumMode;
	}
	
	public void setStrumListener(final StrumListener strumListener) {
		this.strumListener = strumListener;
	}
	
	/*****************************************************************************************
	 * PICK-SPECIFIC CODE
	 *****************************************************************************************/
	
	private int lastX = -1;
	
	private void pick(final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handlePickDown(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			drawPick = false;
			needsPickInvalidate = true;
			break;
		case MotionEvent.ACTION_UP:
			drawPick = false;
			needsPickInvalidate = true;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			drawPick = false;
			needsPickInvalidate = true;
			break;
		case MotionEvent.ACTION_MOVE:
			handlePickMove(event);
			break;
		}
	}
	
	/**
	 * Index of the string plucked by the last pick down, or -1. Its first crossing during the
	 * following moves is skipped, so one touch does not sound it twice.
	 */
	private int mayNotPickOnMove = -1;
	
	private void handlePickDown(final MotionEvent event) {
		final int x = (int) event.getX();
		mayNotPickOnMove = -1;
		for (int i=0; i<STRINGS.length; ++i) {
			// Takes the first string whose band contains x. For example, x = 95 falls in [80, 120)
			// and plucks string 1, while x below 40, or at 280 and beyond, plucks nothing.
			if (x >= (STRINGS[i] - STRING_GAP_X / 2) && 
					x < (STRINGS[i] + STRING_GAP_X / 2)) {
				final float vol = computePickVolume((int) event.getY());
				strumListener.pluck(i, vol);
				mayNotPickOnMove = i;
				break;
			}
		}
		
		dirX = DIR_UNKNOWN;
		
		drawPick = true;
		fingerX = x;
		fingerY = (int) event.getY();
		lastX = x;
		needsPickInvalidate = true;	
	}
	
	private void handlePickMove(final MotionEvent event) {
		final int x = (int) event.getX();
		if (x != lastX) {
			if (x > lastX) {
				dirX = DIR_DOWN;
			} else if (x < lastX) {
				dirX = DIR_UP;
			}
			for (int i=0; i<STRINGS.length; ++i) {
				// A string is plucked when lastX and x lie on opposite sides of its x, with the
				// end point inclusive. Moving right from 95 to 145 crosses 100 and 140, so strings
				// 1 and then 2 are plucked in one event.
				if ((dirX == DIR_DOWN && lastX < STRINGS[i] && x >= STRINGS[i]) ||
						(dirX == DIR_UP && lastX > STRINGS[i] && x <= STRINGS[i])) {
					/* pluck the string on this position */
					if (i == mayNotPickOnMove) {
						/* the string was already plucked on down, so skip this
						 * crossing once to avoid plucking it twice.
						 */
						mayNotPickOnMove = -1;
					} else {
						final float vol = computePickVolume((int) event.getY());
						strumListener.pluck(i, vol);
					}
				}
			}
		}
		drawPick = true;
		fingerX = x;
		fingerY = (int) event.getY();
		lastX = x;
		needsPickInvalidate = true;
	}
	
	/*****************************************************************************************
	 * STRUM-SPECIFIC CODE
	 *****************************************************************************************/
	
	private static final int DIR_UNKNOWN = 0;
	private static final int DIR_DOWN = 1;
	private static final int DIR_UP = 2;
	
	private int beginXMotion = -1;
	private int dirX = DIR_UNKNOWN;
	private boolean strummedThisMotion = false;
	
	private void strum(final MotionEvent event) {
		// Hides the pick first. Down and move set it again, so it stays hidden after up, cancel
		// and outside.
		if (drawPick) {
			drawPick = false;
			needsPickInvalidate = true;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleStrumDown(event);
			break;
		case MotionEvent.ACTION_CANCEL:

			break;
		case MotionEvent.ACTION_OUTSIDE:
			beginXMotion = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			handleStrumMove(event);
			break;
		}
	}
	
	private void handleStrumDown(final MotionEvent event) {
		beginXMotion = (int) event.getX();
		lastX = beginXMotion;
		dirX = DIR_UNKNOWN;
		strummedThisMotion = false;
		
		/*
		 * The following code is just here in order to get a pick to draw slightly 
		 * above the user's fingers in strum mode.
		 */
		final int x = (int) event.getX();
		drawPick = true;
		fingerX = x;
		fingerY = (int) event.getY();
		lastX = x;
		needsPickInvalidate = true;	
	}
	
	private void handleStrumMove(final MotionEvent event) {
		final int x = (int) event.getX();
		// Once a strum has fired, only a reversal (x moving back past lastX) restarts detection,
		// with the new direction and the reversal point as beginXMotion.
		if (strummedThisMotion) {
			/* If we've already strummed this motion, we have to see if we've
			 * switched direction.  If so, we start over from the new position.
			 */
			if (dirX == DIR_UP) {
				if (x > lastX) {
					beginXMotion = x;
					dirX = DIR_DOWN;
					strummedThisMotion = false;
				}
			} else if (dirX == DIR_DOWN) {
				if (x < lastX) {
					beginXMotion = x;
					dirX = DIR_UP;
					strummedThisMotion = false;
				}
			}
		} else {
			// Before a strum fires, the first move that changes x picks the direction. After that,
			// a reversal is ignored, and only travelling more than 10 pixels past beginXMotion
			// fires. Example: down at 100, then a move to 103 sets DIR_DOWN with beginXMotion 103,
			// and a move to 114 calls strumDown once.
			switch (dirX) {
			case DIR_UNKNOWN:
				if (x > lastX) {
					beginXMotion = x;
					dirX = DIR_DOWN;
					strummedThisMotion = false;
				} else if (x < lastX) {
					beginXMotion = x;
					dirX = DIR_UP;
					strummedThisMotion = false;
				}
				break;
			case DIR_DOWN:
				if (x > (beginXMotion + 10)) {
					strummedThisMotion = true;
					strumListener.strumDown(computeStrumVolume((int) event.getY()));
				}
				break;
			case DIR_UP:
				if (x < (beginXMotion - 10)) {
					strummedThisMotion = true;
					strumListener.strumUp(computeStrumVolume((int) event.getY()));
				}
				break;
			}
		}
		lastX = x;
		
		/*
		 * The following code is just here in order to get a pick to draw slightly 
		 * above the user's fingers in strum mode.
		 */
		drawPick = true;
		fingerX = x;
		fingerY = (int) event.getY();
		lastX = x;
		needsPickInvalidate = true;	
	}
	
	/*****************************************************************************************
	 * MUSIC COMPUTATIONAL CODE
	 *****************************************************************************************/
	
	/**
	 * Computes the strum volume based on the Y position on the view.  The closer
	 * the user's finger is to the top of the view, the higher the volume.  If
	 * the finger is above the constant NON_STRUMMABLE_HEIGHT then we assume to 
	 * have an invalid strum event.
	 * @param y y axis of view
	 * @return value between 0 and 1 representing the volume of strum
	 */
	private final float computeStrumVolume(final int y) {
		// Example with height 470: y = 270 gives y_norm 200/400 = 0.5 and volume 0.8, and y = 470
		// gives 0.3. Any y from 70 to 190 gives 1 or more and is capped at 1.
		float volume;
		if (y < NON_STRUMMABLE_HEIGHT) {
			// Touches above the cut-off still reach the listener, just with zero volume.
			volume = 0f;
		} else {
			final float y_bottom = height;
			final float y_norm = (y - NON_STRUMMABLE_HEIGHT) 
					    / (y_bottom - NON_STRUMMABLE_HEIGHT);
			volume = 1.3f - y_norm;
			if (volume > 1f) volume = 1f;
		}
		return volume;
	}
	
	private final float computePickVolume(final int y) {
		return computeStrumVolume(y);
	}
	
	/**
	 * pluck receives a string index from 0 to 5. strumDown is reported for rightward motion (x
	 * increasing) and strumUp for leftward motion.
	 */
	public static interface StrumListener {
		public void pluck(int channel, float volume);
		public void strumDown(float volume);
		public void strumUp(float volume);
	}
}
