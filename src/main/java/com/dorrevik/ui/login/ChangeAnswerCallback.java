/*
 * Handles the server reply to a remark change that AccountSelectDialog's adapter started. A reply
 * with code 2001 is treated as a verification request: the adapter's shared VerifyDialog is
 * created or refreshed and then shown with a listener carrying the same member, remark and answer.
 * A reply with code 2000 carries a boolean, and on true the answer is written into the remark map
 * entry and the list is redrawn. A 2000 reply, any other code and a failed request each drop the
 * adapter's VerifyDialog reference, so the next change starts without one.
 */
package com.dorrevik.ui.login;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.BooleanResTO;
import com.dorrevik.to.Promotion;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.TextResTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.verify.VerifyDialog;

/**
 * 修改问题业务处理
 */
final class ChangeAnswerCallback implements DataCallback {
    /**
     * The remark map entry for this account, or null if it had none when the change started.
     */
    private final Promotion remark;

    /**
     * Trimmed text the user submitted, which becomes the stored remark on success.
     */
    private final String answer;

    private final long memberId;

    ChangeAnswerCallback(AccountSelectDialog.AccountAdapter adapter, Promotion remark, String answer, long memberId) {
    	this.adapter = adapter;
		this.remark = remark;
		this.answer = answer;
		this.memberId = memberId;
	}

	private void handleChangeResult(ResTO resultTO) {
        if (resultTO.code == 2001L) {
            TextResTO verifyInfo = (TextResTO) resultTO;
            ChangeAnswerVerifyListener listener = new ChangeAnswerVerifyListener(this, memberId, remark, answer);
            if (adapter.verifyDialog != null) {
            	adapter.verifyDialog.setVerifyInfo(verifyInfo);
            } else {
            	adapter.verifyDialog = new VerifyDialog(adapter.accountSelectDialog.context, R.style.dcn_dialog_login, verifyInfo);
            }
            adapter.verifyDialog.setOnSubmitListener(listener);
            adapter.verifyDialog.show();
        } else if (resultTO.code == 2000L) {
            BooleanResTO result = (BooleanResTO) resultTO;
            if (result.result) {
                String hint = adapter.accountSelectDialog.context.getString(R.string.dcn_change_answer_success);
                Util.showToast(adapter.accountSelectDialog.context, hint);
                remark.remark = answer;
                if (adapter.accountSelectDialog.adapter != null) {
                	adapter.accountSelectDialog.adapter.notifyDataSetChanged();
                }
            } else {
                String hint = adapter.accountSelectDialog.context.getString(R.string.dcn_change_answer_failed);
                Util.showToast(adapter.accountSelectDialog.context, hint);
            }
            if (adapter.verifyDialog != null) {
            	adapter.verifyDialog = null;
            }
        } else {
            Util.showToast(adapter.accountSelectDialog.context, resultTO.message);
            if (adapter.verifyDialog != null) {
            	adapter.verifyDialog = null;
            }
        }
    }
    /**
     * Adapter that started the request. It gives access to its VerifyDialog and, through
     * accountSelectDialog, to the context, the remark map and the list.
     */
    final AccountSelectDialog.AccountAdapter adapter;

	@Override
	public void onFailure(Throwable e) {
		// A failed request shows the same text as a reply that returns false.
		String hint = adapter.accountSelectDialog.context.getString(R.string.dcn_change_answer_failed);
        Util.showToast(adapter.accountSelectDialog.context, hint);
        if (adapter.verifyDialog != null) {
        	adapter.verifyDialog = null;
        }
	}

	@Override
	public void onSuccess(Object results) {
		// Each branch casts to the subclass that matches its code: 2001 replies are read as
		// TextResTO and 2000 replies as BooleanResTO.
		ResTO resultTO = (ResTO) results;
        if (resultTO.code == 2001L) {
            TextResTO verifyInfo = (TextResTO) resultTO;
            ChangeAnswerVerifyListener listener = new ChangeAnswerVerifyListener(this, memberId, remark, answer);
            // An existing VerifyDialog gets the new info instead of a second dialog being created.
            // A fresh listener is set each time so it carries this request's values.
            if (adapter.verifyDialog != null) {
            	adapter.verifyDialog.setVerifyInfo(verifyInfo);
            } else {
            	adapter.verifyDialog = new VerifyDialog(adapter.accountSelectDialog.context, R.style.dcn_dialog_login, verifyInfo);
            }
            adapter.verifyDialog.setOnSubmitListener(listener);
            adapter.verifyDialog.show();
        } else if (resultTO.code == 2000L) {
            BooleanResTO result = (BooleanResTO) resultTO;
            if (result.result) {
                String hint = adapter.accountSelectDialog.context.getString(R.string.dcn_change_answer_success);
                Util.showToast(adapter.accountSelectDialog.context, hint);
                // remark is the same Promotion object the adapter holds in its remark map. Setting
                // remark here shows the new answer after a redraw without reloading. An account with
                // no entry yet gets one under its memberId.
                Promotion entry = remark;
                if (entry == null) {
                    entry = new Promotion();
                    entry.memberId = memberId;
                    adapter.accountSelectDialog.remarks.put(memberId, entry);
                }
                entry.remark = answer;
                if (adapter.accountSelectDialog.adapter != null) {
                	adapter.accountSelectDialog.adapter.notifyDataSetChanged();
                }
            } else {
                String hint = adapter.accountSelectDialog.context.getString(R.string.dcn_change_answer_failed);
                Util.showToast(adapter.accountSelectDialog.context, hint);
            }
            if (adapter.verifyDialog != null) {
            	adapter.verifyDialog = null;
            }
        } else {
            // For any other code, the server's message is shown as it is.
            Util.showToast(adapter.accountSelectDialog.context, resultTO.message);
            if (adapter.verifyDialog != null) {
            	adapter.verifyDialog = null;
            }
        }
	}
}
