/*
 * Builds a settings view that callers obtain through getRootView and place themselves. A
 * ViewFlipper switches between the main page and a position picker: tapping the position label
 * slides to the picker, and cancel slides back and copies the picker's selected text into the
 * label. Two toggles are restored from stored values at construction and saved when confirm is
 * pressed, which also dismisses the owner dialog if it is showing. The constructor calls bindViews
 * before restoreSwitches because the toggles are looked up in bindViews.
 */
package com.dorrevik.widget.floating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.DialogTitleLayer;
import com.dorrevik.widget.FMSettingsPositionView;
import com.dorrevik.widget.base.BackPressDialog;

/**
 * settings.
 * 
 */
public final class FloatingSettings {
	Context context;
	private ViewGroup rootView;
	private LayoutInflater inflater;
	private DialogTitleLayer titleLayer;
	ViewFlipper flipper;
	FMSettingsPositionView positionView;
	TextView positionText;
	private Button cancelButton;
	ToggleButton sysMsgToggle;
	ToggleButton actMsgToggle;
	private Button confirmButton;
	BackPressDialog owner;

	public FloatingSettings(Context context, BackPressDialog owner) {
		this.context = context;
		this.owner = owner;
		this.inflater = LayoutInflater.from(this.context);
		// Inflated without a parent, so it is not attached to anything until the caller adds it.
		rootView = (ViewGroup) inflater.inflate(R.layout.dcn_float_menu_settings, null);
		bindViews();
		restoreSwitches();
	}

	public ViewGroup getRootView() {
		return this.rootView;
	}

	private void bindViews() {
		this.titleLayer = (DialogTitleLayer) this.rootView.findViewById(R.id.dcn_float_settings_title);
		this.titleLayer.setTitle(R.string.dcn_floating_menu_title);
		this.flipper = (ViewFlipper) this.rootView.findViewById(R.id.dcn_flipper);
		this.positionView = (FMSettingsPositionView) this.flipper.findViewById(R.id.dcn_fm_settings_position);
		this.cancelButton = (Button) this.flipper.findViewById(R.id.dcn_float_settings_cancel);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slides in from the left to mirror the forward animation used by the position
				// label.
				flipper.setInAnimation(context, R.anim.dcn_from_left);
				flipper.setOutAnimation(context, R.anim.dcn_to_right);
				flipper.showPrevious();
				final String selectedText = positionView.getSelectedText();
				// Updates the label only when the picker's selection differs from the text already
				// shown.
				if (!positionText.getText().toString().equals(selectedText)) {
					positionText.setText(selectedText);
				}
			}
		});
		// Assigned after the cancel listener, which still works because that listener reads
		// positionText only when clicked.
		this.positionText = (TextView) this.rootView.findViewById(R.id.dcn_settings_mp);
		this.positionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.setInAnimation(context, R.anim.dcn_from_right);
				flipper.setOutAnimation(context, R.anim.dcn_to_left);
				flipper.showNext();
			}
		});
		this.positionText.setText(this.positionView.getSelectedText());
		this.sysMsgToggle = (ToggleButton) this.rootView.findViewById(R.id.dcn_settings_sysmsg);
		this.actMsgToggle = (ToggleButton) this.rootView.findViewById(R.id.dcn_settings_actmsg);
		this.confirmButton = (Button) this.rootView.findViewById(R.id.dcn_float_settings_confirm);
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.saveFloatingSettingStatus(context, sysMsgToggle.isChecked(), actMsgToggle.isChecked());
				// The owner may be null, and dismiss is skipped when the dialog is not showing.
				if (null != owner && owner.isShowing()) {
					owner.dismiss();
				}
			}
		});
	}

	private void restoreSwitches() {
		final boolean sysMsgChecked = Util.getFloatingSettingSysMsgChecked(this.context);
		final boolean actMsgChecked = Util.getFloatingSettingActMsgChecked(this.context);
		this.sysMsgToggle.setChecked(sysMsgChecked);
		this.actMsgToggle.setChecked(actMsgChecked);
	}
}
