/*
 * Draws a list of remind lines as text on a button, each line fainter than the one before, and
 * sizes the button to fit them.
 */
package com.dalritec.bqcalendar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalritec.bquick.util.Utils;

public class OperatorRemindsView extends Button {
	private String[] remindLines;
	private Paint textPaint;
	private int lineHeight;
	private int textColor;

	private int lineY;

	public OperatorRemindsView(Context context) {
		super(context);
		initPaint();
	}

	public OperatorRemindsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public OperatorRemindsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		// Each line step is 15 dp. The paint's colour and size are copied from the button's text
		// settings once, at construction, so later text colour changes do not reach it.
		lineHeight = Utils.dp2px(getContext(), 15.0F);

		textColor = getCurrentTextColor();
		textPaint = new Paint();
		textPaint.setAntiAlias(true);// 设置画笔的锯齿效果
		textPaint.setTextSize(getTextSize());
		textPaint.setColor(textColor);

		lineY = 0;
	}

	public void setRemindSimpleInfos(String... remindLines) {
		int height = 0;
		this.remindLines = null;
		if (remindLines != null && remindLines.length > 0) {
			// The height allows two steps per line plus one: three lines at 15 dp give 7 × 15 =
			// 105 dp, with baselines at 30, 60 and 90 dp. Null or no lines gives a height of 0,
			// and nothing is drawn.
			height = lineHeight * (remindLines.length * 2 + 1);
			this.remindLines = new String[remindLines.length];
			System.arraycopy(remindLines, 0, this.remindLines, 0, remindLines.length);
		}
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// drawColor fills the whole canvas after the button has drawn, so only the remind text
		// shows on top of it.
		super.onDraw(canvas);
		// 绘制背景默认色
		canvas.drawColor(getDrawingCacheBackgroundColor());
		// 画文本
		if (remindLines != null) {
			int alpha;
			for (int i = 0; i < remindLines.length; i++) {
				// Each following line is 40 alpha steps fainter: 255, 215, 175, and so on, down to 0.
				alpha = Math.max(255 - i * 40, 0);
				textPaint.setColor(textColor & 0xffffff + (alpha << 24));
				lineY = lineHeight * 2 * (i + 1);
				canvas.drawText(remindLines[i], 0, lineY, textPaint);
			}
		}
	}
}
