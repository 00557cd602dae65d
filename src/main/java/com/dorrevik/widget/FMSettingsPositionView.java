/*
 * Lets the user choose among three floating-menu placements with a radio group and applies the
 * choice at once. init restores the saved radio id, falling back to the first option when none is
 * stored, applies it, and listens for changes. Each change applies the new option, updates the
 * label, saves the id and then taps the cancel view. applyPosition switches between the floating
 * button and a status-bar notification and keeps the shared singleton's floatMenuSetDorrevikIcon
 * flag in step.
 */
package com.dorrevik.widget;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.util.FloatingMenuHelper;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

public class FMSettingsPositionView extends FrameLayout {

	public FMSettingsPositionView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FMSettingsPositionView(final Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private FMSettingsPositionView(final Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Returns the label of the checked button; init checks one button during construction.
     */
    public final String getSelectedText () {
        RadioButton button = (RadioButton) radioGroup
                .findViewById(radioGroup.getCheckedRadioButtonId());
        return button.getText().toString();
    }
    
    private View cancelView;
    private TextView label;
    private RadioGroup radioGroup;
    
    private void init(final Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.dcn_float_menu_settings_position, this);
		label = (TextView) findViewById(R.id.dcn_fm_postion_label);
		radioGroup = (RadioGroup) findViewById(R.id.dcn_fm_postion_value_group);
		cancelView = findViewById(R.id.dcn_float_settings_cancel);
		int checkId = Util.getFloatingSettingRadioId(context);
		// A stored value of 0 or less means nothing has been saved yet, so the first option is
		// used.
		checkId = checkId > 0 ? checkId : R.id.dcn_fm_postion_value_0;
		radioGroup.check(checkId);
		label.setText(((RadioButton)radioGroup.findViewById(checkId)).getText());
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The choice is applied and saved before the cancel view is tapped, so the label,
				// the stored id and the visible state all reflect it by the time that view's click
				// handler runs.
				applyPosition(checkedId, context);
				label.setText(((RadioButton)group.findViewById(checkedId)).getText());
				Util.setFloatingSettingRadioId(context, group.getCheckedRadioButtonId());
				// Simulates a tap on the cancel view so whatever click handler it has runs after
				// the choice is stored.
				cancelView.performClick();
			}
		});
		// Runs on every inflation, so the saved choice is reapplied; for example, the notification
		// is posted again when the second option is stored.
		applyPosition(checkId, 
				context);
	}

	private static void applyPosition (int checkId,
			final Context context) {
		// Ids outside the three options fall through every branch and change nothing. The first
		// option sets the flag, shows the floating button only when the singleton reports
		// isPaused, and removes the notification.
		if (checkId == R.id.dcn_fm_postion_value_0) {
			Dorrevik.getInstance().floatMenuSetDorrevikIcon = true;
			if (Dorrevik.isPaused) {
				Dorrevik.getInstance().showFloatingButton();
			}
			FloatingMenuHelper.cancelNotification(context);
		} else if (checkId == R.id.dcn_fm_postion_value_1) {
 			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(context.getString(R.string.dcn_floating_menu_notify_ticker_01))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.dcn_bear_normal)
                    .setAutoCancel(true)
                    .setContentTitle(
                            context.getString(R.string.dcn_floating_menu_notify_title))
                    .setContentText(
                            context.getString(R.string.dcn_floating_menu_notify_text_02))
                    .setTicker(
                            context.getString(R.string.dcn_floating_menu_notify_ticker_02));
            // intent opened when the notification is tapped
            Intent intent = new Intent(context, SdkActivity.class);
            // The extra tells SdkActivity to open at its floating position; NEW_TASK is required
            // because the context here need not be an activity.
            intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_FLOATING);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across selections
            // and refreshes its extras each time.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                    100, builder.build());
            // The notification is posted under id 100, so choosing this option again replaces it
            // rather than adding a second one.
            Dorrevik.getInstance().hideFloatingButton();
            Dorrevik.getInstance().floatMenuSetDorrevikIcon = false;
		} else if (checkId == R.id.dcn_fm_postion_value_2) {
			// The third option removes both the notification and the floating button.
			FloatingMenuHelper.cancelNotification(context);
			Dorrevik.getInstance().hideFloatingButton();
			Dorrevik.getInstance().floatMenuSetDorrevikIcon = false;
		}
	}
}
