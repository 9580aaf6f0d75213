package jp.mellevio.steroidrds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The settings popup, inflated from the main layout: a LinearLayout that paints a translucent
 * rounded panel behind its children.
 */
public class TransparentPanel extends LinearLayout {
	private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		panelPaint.setColor(Color.argb(200, 32, 32, 32));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 12, 12, panelPaint);
		super.dispatchDraw(canvas);
	}
}
