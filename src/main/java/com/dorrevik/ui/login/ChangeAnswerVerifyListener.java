package com.dorrevik.ui.login;

import com.dorrevik.to.Promotion;
import com.dorrevik.widget.verify.VerifyView;

/**
 * Verify-code listener that resubmits the pending answer, adding the code the user typed.
 */
final class ChangeAnswerVerifyListener implements VerifyView.OnSubmitListener {
    final ChangeAnswerCallback callback;
    private final long requestId;
    private final Promotion promotion;
    private final String answer;

    ChangeAnswerVerifyListener(ChangeAnswerCallback answerCallback, long requestId,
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
        if (callback.adapter.verifyDialog != null
                && callback.adapter.verifyDialog.isShowing()) {
            callback.adapter.verifyDialog.dismiss();
        }
        callback.adapter.changeSecurityAnswer(requestId, promotion, answer, verifyCode);
    }
}
