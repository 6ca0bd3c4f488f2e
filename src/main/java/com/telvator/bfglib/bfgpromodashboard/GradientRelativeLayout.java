/*
 * RelativeLayout that fills its area with a vertical gradient, from a fixed start color at the top
 * to a stop color at the bottom, drawn under its children.
 */
package com.telvator.bfglib.bfgpromodashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.RelativeLayout;

public class GradientRelativeLayout extends RelativeLayout
{
	private static final int kDefaultStartColor = 0xFF2573BE;
	private static final int kDefaultStopColor = 0xFF00264B;

	int[] mColors = new int[2];
	Paint mPaint;

	public GradientRelativeLayout(Context context) {
		super(context);
		mColors[0] = kDefaultStartColor;
		mColors[1] = kDefaultStopColor;
		// ViewGroups skip onDraw by default, so clearing this flag is what lets the gradient be
		// painted.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (null == mPaint)
		{
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(false);
			mPaint.setFilterBitmap(false);
			mPaint.setDither(false);
			// The shader is built once, using the height at the first draw, and the cached paint
			// then reuses that gradient span.
			Shader shader=new LinearGradient(0, 0, 0, getHeight(), mColors, null, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
		}
		
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}
}
