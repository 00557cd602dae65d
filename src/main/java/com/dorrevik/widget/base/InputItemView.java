/*
 * Builds a horizontal input row: a square icon view followed by a single-line EditText with a
 * transparent background that fills the rest of the row. Both are sized from one padding value.
 * The other methods reconfigure that EditText. The input-type setters swap the keyboard mode, and
 * the password variants keep the caret at the end. The filter helpers append a length limit or a
 * single-space blocker to the filters already installed, rather than replacing them.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;

@SuppressWarnings("deprecation")
public final class InputItemView extends LinearLayout {

	protected static final int VIEW_ID = 1001;

	protected Context context;

	protected View iconView;
	protected EditText editText;
	protected int padding;

	private InputItemView(Context context) {
		super(context);
		this.context = context;
		setGravity(Gravity.CENTER_VERTICAL);
		// One value, from Util.getInt applied to 16, serves as the icon's width and height and as
		// every margin in the row.
		padding = Util.getInt(context, 16);
		createIconView();
		createEditText();
	}

	private void createIconView() {
		iconView = new View(context);
		iconView.setId(VIEW_ID);
		LinearLayout.LayoutParams iconParams = new LayoutParams(padding,
				padding);
		iconParams.leftMargin = padding;
		iconView.setLayoutParams(iconParams);
		addView(iconView);
	}

	private void createEditText() {
		editText = new EditText(context);
		LinearLayout.LayoutParams textParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textParams.leftMargin = padding;
		textParams.rightMargin = padding;
		editText.setLayoutParams(textParams);
		editText.setSingleLine(true);
		editText.setHintTextColor(getResources().getColor(R.color.dcn_hint));
		editText.setEllipsize(TextUtils.TruncateAt.END);
		editText.setTextSize(Util.getTextSize(context, 18));
		editText.setTextColor(getResources().getColor(
				R.color.dcn_title_button_unchoosed));
		editText.setBackgroundResource(R.drawable.dcn_transparent);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		addView(editText);
	}

	private void setIconResource(int resId) {
		iconView.setBackgroundResource(resId);
	}

	private void setHint(String hint) {
		editText.setHint(hint);
	}

	private EditText getEditText() {
		return editText;
	}

	private String getText() {
		return editText.getText().toString();
	}

	private void setText(String text) {
		// A null argument becomes an empty string, so passing null clears the field.
		if (text == null) {
			text = "";
		}
		editText.setText(text);
	}

	private void setPasswordInput() {
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Changing the input type can move the caret, so it is put back after the last character;
		// with 5 characters, the selection becomes 5 to 5.
		Spannable text = editText.getText();
		Selection.setSelection(text, text.length());
	}

	private void setVisiblePasswordInput() {
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		Spannable text = editText.getText();
		Selection.setSelection(text, text.length());
	}

	private void setNumberInput() {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void setDecimalInput() {
		editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_CLASS_NUMBER);
	}

	private void setUriInput() {
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_URI);
	}

	/**
	 * Appends rather than replaces, so earlier filters keep running before the new one. With 2
	 * existing filters, the new array has 3 entries and the LengthFilter takes index 2.
	 */
	private void addLengthFilter(int length) {
		InputFilter[] filters = editText.getFilters();
		// A null array is replaced by a one-element array holding only the new filter.
		if (filters == null) {
			InputFilter[] newFilters = new InputFilter[1];
			newFilters[0] = new InputFilter.LengthFilter(length);
			editText.setFilters(newFilters);
		} else {
			InputFilter[] newFilters = new InputFilter[filters.length + 1];
			for (int i = 0; i < newFilters.length; i++) {
				if (i == filters.length) {
					newFilters[i] = new InputFilter.LengthFilter(length);
				} else {
					newFilters[i] = filters[i];
				}
			}
			editText.setFilters(newFilters);
		}
	}

	/**
	 * Uses the same append pattern as addLengthFilter, with a WhitespaceFilter as the last entry.
	 */
	private void addWhitespaceFilter() {
		InputFilter[] filters = editText.getFilters();
		if (filters == null) {
			InputFilter[] newFilters = new InputFilter[1];
			newFilters[0] = new WhitespaceFilter();
			editText.setFilters(newFilters);
		} else {
			InputFilter[] newFilters = new InputFilter[filters.length + 1];
			for (int i = 0; i < newFilters.length; i++) {
				if (i == filters.length) {
					newFilters[i] = new WhitespaceFilter();
				} else {
					newFilters[i] = filters[i];
				}
			}
			editText.setFilters(newFilters);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks the input method service to hide the soft keyboard tied to the EditText's window,
		// with no extra flags.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static final class WhitespaceFilter implements InputFilter {

		@Override
		public final CharSequence filter(CharSequence source, int start,
				int end, Spanned dest, int dstart, int dend) {
			// Only an insertion that is exactly one space is dropped, by returning an empty
			// replacement. Pasting "a b" or typing a tab passes through.
			if (" ".equals(source.subSequence(start, end).toString())) {
				return "";
			}
			// Returning null keeps the inserted text unchanged, as the InputFilter contract
			// defines.
			return null;
		}

	}
}
