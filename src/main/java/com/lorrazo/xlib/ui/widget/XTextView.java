/*
 * Text view that shows at most maxLines lines and, when the text is longer, cuts it and appends
 * three dots itself instead of using platform ellipsizing. Every outside text change is kept in
 * fullText. At the next draw, a layout is built at the current width, the text is trimmed until
 * the dots fit, and the result is set while settingText is raised so it is not taken as new text.
 * With auto-link on, touches are reported unhandled when no clickable span covers the selection.
 */
package com.lorrazo.xlib.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView的扩展类。支持按最大行数省略显示文本。
 * 
 */
public class XTextView extends TextView {

	private String fullText;
	/**
	 * 0 means no limit; trimming happens only for limits above 1.
	 */
	private int maxLinesLimit = 0;
	private float lineSpacingMultiplier = 1.0f;
	private float lineSpacingExtra = 0.0f;
	private boolean needsEllipsize = false;
	private boolean settingText = false;
	private boolean ellipsized = false;

	public XTextView(Context context) {
		super(context);
	}

	public XTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}

	public XTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines, android.R.attr.lineSpacingExtra,
				android.R.attr.lineSpacingMultiplier });
		// Field initializers run after the TextView constructor, so the limit and spacing are read
		// from the attributes again here. A missing or non-positive maxLines leaves the limit at
		// 0, and spacing defaults to 0 extra and a 1.0 multiplier.
		int maxLines = a.getInt(0, 0);
		if (maxLines > 0) {
			setMaxLines(maxLines);
		}
		setLineSpacing(a.getDimension(1, lineSpacingExtra), a.getFloat(2, lineSpacingMultiplier));
		a.recycle();
	}

	/**
	 * 返回当前文本是否进行了部分显示处理。
	 * @return
	 * 
	 */
	public boolean isEllipsized() {
		return ellipsized;
	}

	/**
	 * 返回文本最大显示行数。
	 * @return
	 * 
	 */
	public int getMaxLines() {
		return maxLinesLimit;
	}

	/**
	 * 设置文本最大显示行数。
	 * 
	 * @param maxLines
	 * 
	 */
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLinesLimit = maxLines;
		// A limit of 1 is passed to TextView but never trimmed here.
		if (maxLines > 1) {
			needsEllipsize = true;
		}
	}

	/**
	 * 设置行间距参数。
	 * 
	 * @param add
	 * @param mult
	 * 
	 */
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		// The values are kept so buildLayout measures with the same spacing the view draws with.
		this.lineSpacingExtra = add;
		this.lineSpacingMultiplier = mult;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!settingText) {
			// Changes made by ellipsizeText itself are skipped, so fullText keeps the untrimmed
			// text.
			fullText = text.toString();
			if (maxLinesLimit > 1) {
				needsEllipsize = true;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (needsEllipsize) {
			// Platform ellipsizing is switched off before the manual trim.
			super.setEllipsize(null);
			ellipsizeText();
		}
		super.onDraw(canvas);
	}

	private void ellipsizeText() {
		boolean change = false;
		int maxLines = getMaxLines();
		String adaptedText = fullText;
		if (maxLines > 1) {
			Layout layout = buildLayout(adaptedText);
			int linecount = layout.getLineCount();
			if (linecount > maxLines) {
				change = true;
				adaptedText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
				while (true) {
					String testStr = adaptedText + "...";
					if (buildLayout(testStr).getLineCount() > maxLines) {
						int len = adaptedText.length();
						if (len > 1) {
							adaptedText = adaptedText.substring(0, len - 1);
						} else {
							// If nothing fits, the result is the dots alone.
							adaptedText = "";
							break;
						}
					} else {
						break;
					}
				}
				adaptedText += "...";
			}
		}
		// setText is skipped for unchanged text, and settingText is reset in finally so a throwing
		// setText does not leave later changes ignored.
		if (!adaptedText.equals(this.getText())) {
			settingText = true;
			try {
				this.setText(adaptedText);
			} finally {
				settingText = false;
			}
		}
		needsEllipsize = false;
		if (change != ellipsized) {
			ellipsized = change;
		}
	}

	private Layout buildLayout(String text) {
		// Measuring uses the view's width less its horizontal padding, matching the area the text
		// is drawn in.
		return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
				lineSpacingExtra, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		if (ret) {
			// With auto-link on, a touch is reported unhandled when no clickable span covers the
			// selection, so taps on plain text can reach the parents.
			if (super.getAutoLinkMask() != 0) {
				CharSequence text = getText();
				Spannable buffer = (Spannable) text;
				int start = getSelectionStart();
				int end = getSelectionEnd();
				ClickableSpan[] spans = buffer.getSpans(start, end, ClickableSpan.class);
				if (spans.length == 0) {
					return false;
				}
			}
		}

		return ret;
	}
}
