/*
 * A fixed-size text button that carries an integer position and swaps its background drawable to
 * show whether it is highlighted.
 */
package com.torderex.android.guitar.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.torderex.android.guitarfgh.R;

public class ChordButton extends TextView {
	private int position;
	
	public ChordButton(final Context context) {
		super(context);
		setHighlighted(false);
		setTextColor(Color.BLACK);
	}
	
	public void setPosition(final int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setHighlighted(final boolean highlighted) {
		if (highlighted) {
			setBackgroundResource(R.drawable.button_selected);
		} else {
			setBackgroundResource(R.drawable.button_normal);
		}
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both measure specs, so the parent's constraints never change the size and the
		// button is always 100 by 40 pixels.
		setMeasuredDimension(100, 40);
	}	
}
