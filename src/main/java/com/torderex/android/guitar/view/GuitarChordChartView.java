/*
 * Draws a five-fret, six-string chord diagram from one entry per string: null is a muted string
 * shown as x, 0 an open string, and a positive number a dot on that fret. Every entry is also
 * printed above its string. onDraw first scans the fretted entries to decide whether to shift the
 * diagram up the neck, then draws the grid, dots and labels.
 */
package com.torderex.android.guitar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GuitarChordChartView extends View {
	private static final int GAP = 16;
	private static final int NUM_FRETS = 5;
	
	/**
	 * Exactly six entries, one per string from left to right on the grid; the initial values are
	 * drawn until setPositions is called.
	 */
	private final Integer[] positions = new Integer[] {null, 3, 5, 4, 0, 0};

	public GuitarChordChartView(final Context context) {
		super(context);
	}

	public GuitarChordChartView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	public GuitarChordChartView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPositions(final Integer[] positions) {
		// Copies exactly six entries, so the source needs at least six, and later changes to the
		// caller's array are not seen.
		System.arraycopy(positions, 0, this.positions, 0, this.positions.length);
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(1f);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(12f);
		
		int greatest_fret = 0, least_fret = 999;
		int i;
		for (i=0; i<this.positions.length; ++i) {
			if (positions[i] != null && positions[i].intValue() > 0) {
				greatest_fret = Math.max(greatest_fret, positions[i].intValue());
				least_fret = Math.min(least_fret, positions[i].intValue());
			}
		}

		// Above fret 5, the lowest fretted fret becomes the top row. For example, frets 7 to 9
		// give a shift of 6, so fret 9 is drawn in row 3 and the label 7 appears left of the grid.
		final int fret_shift = (greatest_fret > NUM_FRETS) ? least_fret - 1 : 0;
		
		canvas.save();
		canvas.translate(20f, 20f);
		
		int d;
			
		for (d=0; d<6; ++d) {
			canvas.drawLine(d*GAP, 0, d*GAP, 5*GAP, p);
		}
		
		for (d=0; d<6; ++d) {
			canvas.drawLine(0, d*GAP, 5*GAP, d*GAP, p);
		}
		
		for (i=0; i<this.positions.length; ++i) {
			final Integer position = this.positions[i];
			if (position != null) {
				if (position.intValue() != 0) {
					// Centers the dot in its fret cell: fret 3 unshifted lands at 3*16 - 8 = 40.
					canvas.drawCircle(i * GAP, 
							(position.intValue() - fret_shift)* GAP - GAP / 2, GAP / 4, p);
				}
	
				canvas.drawText(position.toString(), i * GAP, -GAP / 4, p);
			} else {
				canvas.drawText("x", i * GAP, -GAP / 4, p);
			}
		}
		if (fret_shift > 0) {
			canvas.drawText(Integer.toString(fret_shift + 1), -GAP * 3 / 4, GAP * 3 / 4, p);
		}
		
		canvas.restore();
	}

}
