package com.dorrevik.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * After each edit, removes every character that is not in allowedChars.
 */
public final class CharFilterWatcher implements TextWatcher {
	private String allowedChars;

	private EditText editText;

	private CharFilterWatcher(EditText editText, String allowedChars) {
		this.allowedChars = allowedChars;
		this.editText = editText;
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		previousText = s.toString();
	}

	String previousText = "";

	@Override
	public final void afterTextChanged(Editable s) {
		String newText = s.toString();
		// setText below, called only when a character was removed, re-enters this watcher, and
		// beforeTextChanged records the current text. The filtered text then passes unchanged.
		if (newText.equals(previousText)) {
			return;
		}
		StringBuffer filtered = new StringBuffer();
		for (int i = 0; i < newText.length(); i++) {
			if (allowedChars.indexOf(newText.charAt(i)) >= 0) {
				filtered.append(newText.charAt(i));
			}
		}
		previousText = filtered.toString();
		if (!previousText.equals(newText)) {
			this.editText.setText(previousText);
		}
	}

}
