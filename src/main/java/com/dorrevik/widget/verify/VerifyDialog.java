/*
 * Wraps a VerifyView in a dialog that cannot be cancelled and is as wide as 90% of the screen's
 * shorter side. The view is created in onCreate, so a submit listener may be set before or after
 * the dialog is first shown.
 */
package com.dorrevik.widget.verify;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.dorrevik.to.TextResTO;
import com.dorrevik.util.R;
import com.dorrevik.widget.base.BackPressDialog;

public final class VerifyDialog extends BackPressDialog {

    private Context context;

    private VerifyView verifyView;
    private TextResTO verifyInfo;

    /**
     * 点击提交按钮的回调
     */
    private VerifyView.OnSubmitListener listener;

    /**
     * Convenience form using the dcn_dialog_login style, reachable only from inside this class.
     */
    @SuppressWarnings("unused")
    private VerifyDialog(Context context, TextResTO textResTO) {
        this(context, R.style.dcn_dialog_login, textResTO);
    }

    public VerifyDialog(Context context, int theme, TextResTO textResTO) {
        super(context, theme);

        this.context = context;
        verifyInfo = textResTO;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built here, so a listener set before the first show is handed over now;
        // setOnSubmitListener passes later ones to the view directly.
        verifyView = new VerifyView(context, verifyInfo.text);
        if (listener != null) {
            verifyView.setOnSubmitListener(listener);
        }
        setContentView(verifyView.getView());
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // On a 1080x1920 display the shorter side is 1080, giving a width of 972 pixels.
        int width = (int) (Math.min(display.getHeight(), display.getWidth()) * 0.9);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = width;
        
        getWindow().setAttributes(lp);
    }

    public void setOnSubmitListener(VerifyView.OnSubmitListener listener) {
        this.listener = listener;
        if (verifyView != null) {
            verifyView.setOnSubmitListener(listener);
        }
    }

    public void setVerifyInfo(TextResTO info) {
        // Before onCreate the new info is not kept, so the view is still built from the
        // constructor's info; afterwards the captcha reloads from info's text.
        if (verifyView != null) {
            verifyView.updateUrl(info);
        }
    }
}
