/*
 * Draws a TextView's text itself, character by character, with its own line wrapping, and paints
 * characters whose indices fall in the ranges list in blue instead of the normal color. Sizes come
 * from attributes in a custom namespace with fixed defaults, and the usable line width comes from
 * the parent's measured width. After each draw the view's height is set from the number of lines
 * used. super.onDraw is not called, so TextView's own rendering does not appear.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.util.Util;

import org.json.JSONArray;
import org.json.JSONException;

public class PlainTextView extends TextView {

	private Paint textPaint = new Paint();
	private Paint highlightPaint = new Paint();

	private float maxLineWidth;

	private float extraCharSpacing = 0;
	private float lineSpacing = 1.3f;
	private float textSize;
	private float paddingLeft;
	private float paddingRight;
	private float paddingTop;
	private float marginLeft;
	private float marginRight;
	private int textColor;

	private String text;

	/**
	 * Each element is a two-number array [start, end) of character indices to highlight; null
	 * means nothing is highlighted.
	 */
	private JSONArray ranges;
	
	private final String namespace = "rong.android.TextView";

	public PlainTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = attrs
				.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		// These attributes are read as raw integers and used directly as pixel values; only the
		// text size default is converted from sp.
		textSize = attrs.getAttributeIntValue(namespace, "textSize", Util.sp2px(context, 16f));
		textColor = attrs.getAttributeIntValue(namespace, "textColor", 0xFF686868);
		paddingLeft = attrs.getAttributeIntValue(namespace, "paddingLeft", 15);
		paddingRight = attrs.getAttributeIntValue(namespace, "paddingRight", 15);
		paddingTop = attrs.getAttributeIntValue(namespace, "paddingTop", 15);
		marginLeft = attrs.getAttributeIntValue(namespace, "marginLeft", 0);
		marginRight = attrs.getAttributeIntValue(namespace, "marginRight", 0);

		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);

		highlightPaint.setAntiAlias(true);
		highlightPaint.setTextSize(textSize);
		highlightPaint.setColor(Color.BLUE);
	}

	private PlainTextView(Context context, float textSize, int textColor, float paddingLeft,
			float paddingRight, float marginLeft, float marginRight) {
		super(context);
		this.textSize = textSize;
		this.textColor = textColor;
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;

		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);

		highlightPaint.setAntiAlias(true);
		highlightPaint.setTextSize(textSize);
		highlightPaint.setColor(Color.BLUE);
	}

	private JSONArray getRanges() {
		return ranges;
	}

	private void setRanges(JSONArray ranges) {
		this.ranges = ranges;
	}
	
	/**
	 * The end is exclusive: a range [2, 5] matches indices 2, 3 and 4. Every range is scanned for
	 * each character, and a malformed entry throws JSONException, which onDraw logs and treats as
	 * not highlighted.
	 */
	private boolean isInRange (int index) throws JSONException {
		if (null == ranges) {
			return false;
		}
		for (int i = 0; i < ranges.length(); ++i) {
			JSONArray range = ranges.getJSONArray(i);
			int start = range.getInt(0);
			int end = range.getInt(1) - 1;
			if (index >= start && index <= end) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		View parent = (View) getParent();
		maxLineWidth = parent.getMeasuredWidth() - paddingLeft - paddingRight
				- marginLeft - marginRight;
		int line = 0;
		float currentWidth = 0;
		// The text is re-read on every draw, so it replaces the value taken from the android:text
		// attribute in the constructor.
		text = getText().toString();

		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			float charWidth = textPaint.measureText(chars, i, 1);
			// A newline starts a new line and is not drawn; its measured width is discarded.
			if (chars[i] == '\n') {
				line++;
				currentWidth = 0;
				continue;
			}
			// Wrapping happens before drawing a character that would not fit: with 330 available,
			// 325 used and a character 10 wide, 5 < 10, so the character goes to the start of the
			// next line.
			if (maxLineWidth - currentWidth < charWidth) {
				line++;
				currentWidth = 0;
			}
			boolean inRange = false;
			try {
				inRange = isInRange(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (inRange) {
				// The baseline y is (line + 1) * textSize * lineSpacing; with text size 16 and
				// spacing 1.3, lines sit at 20.8, 41.6 and so on.
				canvas.drawText(chars, i, 1, currentWidth + paddingLeft,
						(line + 1) * textSize * lineSpacing, highlightPaint);
			} else {
				canvas.drawText(chars, i, 1, currentWidth + paddingLeft,
					(line + 1) * textSize * lineSpacing, textPaint);
			}
			// extra spacing only after non-ASCII characters other than common full-width punctuation
			if (chars[i] > 0x7F
					&& chars[i] != '\u3001' && chars[i] != '\uFF0C'
					&& chars[i] != '\u3002' && chars[i] != '\uFF1A' && chars[i] != '\uFF01') {
				currentWidth += charWidth + extraCharSpacing;
			} else {
				currentWidth += charWidth;
			}
		}
		// Example: three lines at size 16 give 3 * 16 = 48; times 1.3 that is 62.4, plus 10 is
		// 72.4, truncated to a height of 72.
		setHeight((int) ((line + 1) * (int) textSize * lineSpacing + 10));
	}

	private float getExtraCharSpacing() {
		return extraCharSpacing;
	}

	private void setExtraCharSpacing(float extraCharSpacing) {
		this.extraCharSpacing = extraCharSpacing;
	}

	private float getLineSpacing() {
		return lineSpacing;
	}

	private void setLineSpacing(float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	private float getFontSize() {
		return textSize;
	}

	/**
	 * Both paints are updated so highlighted and normal characters keep the same size.
	 */
	private void setFontSize(float fontSize) {
		this.textSize = fontSize;
		textPaint.setTextSize(fontSize);
		highlightPaint.setTextSize(fontSize);
	}

}
