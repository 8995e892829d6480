/*
 * Draws a filled circle behind a TextView's centred text. The circle starts in a fixed blue, and
 * setBackgroundColor changes it.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Round label: the background colour fills a circle behind the centred text.
 */
public class CircleView extends TextView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.parseColor("#0079ff"));
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setBackgroundColor(int color) {
		// super is not called, so the view's own background stays unchanged and only the circle's
		// colour changes.
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side, so a 100x60 view gets a circle of radius 30 centred
		// at (50,30). The text is drawn after the circle, on top of it.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
		super.onDraw(canvas);
	}
}
