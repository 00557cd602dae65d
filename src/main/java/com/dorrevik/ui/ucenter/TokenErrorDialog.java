/*
 * Shows a dialog whose restart button sends a RESTART_ACTION broadcast, and keeps the latest
 * instance reachable through getCurrent until it is stopped or restarted.
 */
package com.dorrevik.ui.ucenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrevik.receiver.RestartBroadcastReceiver;
import com.dorrevik.util.R;

public final class TokenErrorDialog extends Dialog implements
        View.OnClickListener {
    private Button restartButton;
    private Context context;
    private View contentView;
    private LayoutInflater inflater;
    /**
     * Holds the most recently constructed dialog. The restart button and dismissing the dialog
     * clear it, so it does not keep a closed screen.
     */
    private static Dialog current;

    public TokenErrorDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.contentView = this.inflater.inflate(
                R.layout.dcn_token_error_dialog, null);
        setContentView(this.contentView);
        this.restartButton = ((Button) this.contentView
                .findViewById(R.id.dcn_restart_button));
        this.restartButton.setOnClickListener(this);
        // Set even while an earlier dialog is still showing, which from then on is no longer
        // reachable through getCurrent.
        current = this;
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        // Only the restart button is handled; clicking it does not dismiss the dialog here.
        if (id == R.id.dcn_restart_button) {
            Intent restartIntent = new Intent();
            restartIntent.setAction(RestartBroadcastReceiver.RESTART_ACTION);
            this.context.sendBroadcast(restartIntent);
            current = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The identity check keeps an older dialog's stop from clearing a newer one.
        if (current == this) {
            current = null;
        }
    }

    /**
     * Returns null when no dialog has been built or the latest one was stopped or restarted.
     */
    public static Dialog getCurrent() {
        return current;
    }
}
