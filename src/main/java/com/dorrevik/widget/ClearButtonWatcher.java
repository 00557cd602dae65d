/*
 * Keeps a clear button visible only while its field has focus and holds text, rechecking on focus
 * changes and after each text change, and empties and refocuses the field when the button is
 * tapped. The constructor wires the focus and click listeners but does not add itself as a
 * TextWatcher, so the caller must do that for afterTextChanged to run.
 */
package com.dorrevik.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public final class ClearButtonWatcher implements TextWatcher, View.OnClickListener {
	private EditText editText;
	private View clearButton;

	public ClearButtonWatcher(final EditText editText, View clearButton) {
		this.clearButton = clearButton;
		this.editText = editText;
		// This replaces any focus listener already set on the field.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if (ClearButtonWatcher.this.editText.getText().length() > 0 && isFocused) {
					ClearButtonWatcher.this.clearButton.setVisibility(View.VISIBLE);
				} else {
					ClearButtonWatcher.this.clearButton.setVisibility(View.GONE);
				}
			}
		});
		clearButton.setOnClickListener(this);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		if (this.editText.isFocused() && this.editText.getText().length() > 0) {
			this.clearButton.setVisibility(View.VISIBLE);
		} else {
			this.clearButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onClick(View v) {
		// Once the watcher is registered, setting empty text runs afterTextChanged, which hides
		// the button because the length is then 0.
		this.editText.setText("");
		this.editText.requestFocus();
	}
}
