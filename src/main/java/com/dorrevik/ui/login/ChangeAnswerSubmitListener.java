package com.dorrevik.ui.login;

import com.dorrevik.to.Promotion;
import com.dorrevik.widget.verify.VerifyView;

/**
 * Verify-code listener that resubmits the pending answer, adding the code the user typed.
 */
final class ChangeAnswerSubmitListener implements VerifyView.OnSubmitListener {
    final ChangePasswordHelper.ChangeAnswerCallback callback;
    private final long requestId;
    private final Promotion promotion;
    private final String answer;

    ChangeAnswerSubmitListener(ChangePasswordHelper.ChangeAnswerCallback answerCallback, long requestId,
            Promotion promotion, String answer) {
        this.callback = answerCallback;
        this.requestId = requestId;
        this.promotion = promotion;
        this.answer = answer;
    }

    @Override
    public final void onSubmit(String verifyCode) {
        // Closes the verify dialog only if it exists and is showing. The captured request id,
        // promotion and answer are then sent again with the new code.
        if (callback.val$a.verifyDialog != null
                && callback.val$a.verifyDialog.isShowing()) {
            callback.val$a.verifyDialog.dismiss();
        }
        callback.val$a.submitAnswer(requestId, promotion, answer, verifyCode);
    }
}
