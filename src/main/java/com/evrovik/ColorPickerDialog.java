/*
 * Shows a dialog whose only content is a square-celled grid of twelve swatches, four per row: the
 * caller's starting colour, its default, then ten fixed colours. The colors array is filled once
 * in the constructor and read by both drawing and touch handling, so a swatch's index in it is
 * also its grid position. A finished tap calls the listener with the dialog's key and that colour,
 * then dismisses.
 */
package com.evrovik;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of colour swatches: the first is the colour the dialog opens on, framed, the second the
 * default colour, then a palette. A tap on a swatch reports its colour and closes the dialog.
 */
public class ColorPickerDialog extends Dialog
{
	public interface OnColorChangedListener
	{
		void colorChanged(String key, int color);
	}

	private static final int COLUMNS = 4;
	private static final int[] PALETTE = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE,
			Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA };

	private final OnColorChangedListener listener;
	private final String key;
	/**
	 * Two slots come before the palette, for the starting and default colours; with ten palette
	 * colours that makes 12 cells, exactly three full rows of four.
	 */
	private final int[] colors = new int[PALETTE.length + 2];

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor)
	{
		super(context);
		this.listener = listener;
		this.key = key;
		colors[0] = initialColor;
		colors[1] = defaultColor;
		System.arraycopy(PALETTE, 0, colors, 2, PALETTE.length);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.background_color_title);
		setContentView(new SwatchView(getContext()));
	}

	private class SwatchView extends View
	{
		private final Paint paint = new Paint();

		SwatchView(Context c)
		{
			super(c);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height is one row per four colours, each row width/4 high: for 480 wide, 480 * (12 /
			// 4) / 4 = 360.
			setMeasuredDimension(width, width * (colors.length / COLUMNS) / COLUMNS);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			float side = getWidth() / (float) COLUMNS;
			for (int i = 0; i < colors.length; i++)
			{
				float left = (i % COLUMNS) * side, top = (i / COLUMNS) * side;
				// The opening colour is framed in the colour opposite to its own.
				paint.setColor(i == 0 ? colors[0] ^ 0x00FFFFFF : Color.TRANSPARENT);
				canvas.drawRect(left, top, left + side, top + side, paint);
				// Forces the swatch opaque whatever the colour's alpha, while the frame above
				// keeps the first colour's own alpha.
				paint.setColor(colors[i] | 0xFF000000);
				// Inset by a tenth of the side on each edge, so a band of the frame colour shows
				// around the first swatch.
				canvas.drawRect(left + side / 10, top + side / 10, left + side * 9 / 10, top + side * 9 / 10, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Only the lifting finger selects; every other action still returns true so the view
			// keeps receiving the gesture up to ACTION_UP.
			if (event.getAction() != MotionEvent.ACTION_UP)
			{
				return true;
			}
			float side = getWidth() / (float) COLUMNS;
			// Row times four plus column: a tap at (400, 150) in a 480-wide view, side 120, gives
			// row 1, column 3, index 7, the palette's red.
			int i = (int) (event.getY() / side) * COLUMNS + (int) (event.getX() / side);
			// The x bounds matter because a tap right of the grid would otherwise wrap into the
			// first cell of the next row.
			if (i >= 0 && i < colors.length && event.getX() >= 0 && event.getX() < getWidth())
			{
				listener.colorChanged(key, colors[i]);
				dismiss();
			}
			return true;
		}
	}
}
