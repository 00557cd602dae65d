/*
 * Links a verify-code dialog back to the answer change that needed it. The member id, remark and
 * answer are captured when the listener is built. Each submit closes the adapter's dialog and
 * calls changeRemark again with the entered code.
 */
package com.dorrevik.ui.login;

import com.dorrevik.to.Promotion;
import com.dorrevik.widget.verify.VerifyView;

/**
 * Verify-code listener that resubmits the pending answer, adding the code the user typed.
 */
final class ChangeAnswerVerifyListener implements VerifyView.OnSubmitListener {
    /**
     * Only its adapter is used, for the dialog and for changeRemark.
     */
    final ChangeAnswerCallback callback;
    private final long memberId;
    private final Promotion remark;
    private final String answer;

    ChangeAnswerVerifyListener(ChangeAnswerCallback callback, long memberId,
            Promotion remark, String answer) {
        this.callback = callback;
        this.memberId = memberId;
        this.remark = remark;
        this.answer = answer;
    }

    @Override
    public final void onSubmit(String verifyCode) {
        // Closes the verify dialog only if it exists and is showing. The captured member id,
        // remark and answer are then sent again with the new code.
        if (callback.adapter.verifyDialog != null
                && callback.adapter.verifyDialog.isShowing()) {
            callback.adapter.verifyDialog.dismiss();
        }
        callback.adapter.changeRemark(memberId, remark, answer, verifyCode);
    }
}
