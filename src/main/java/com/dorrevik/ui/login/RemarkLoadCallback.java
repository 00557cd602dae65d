/*
 * Receives the account remarks loaded for the login panel and merges them into the panel's
 * userRemarks map by memberId. When the account chooser is already showing, it passes the map to
 * updateRemarks so the visible rows refresh. A failed request, a code other than 2000 or an empty
 * entry list leaves the map unchanged.
 */
package com.dorrevik.ui.login;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.EntryListResTO;
import com.dorrevik.to.Promotion;
import com.dorrevik.to.ResTO;

import java.util.List;

/**
 * 账号备注加载完成回调
 */
final class RemarkLoadCallback implements DataCallback {
    
    RemarkLoadCallback(LoginPanel loginPanel) {
    	this.loginPanel = loginPanel;
	}

	private void handleRemarkResult(ResTO resultTO) {
        if (resultTO.code == 2000L) {
            List<Promotion> entries = ((EntryListResTO) resultTO).entries;
            if (null == entries || entries.size() <= 0) {
                return;
            }
            for (Promotion remark : entries) {
            	loginPanel.userRemarks.put(remark.memberId, remark);
            }
            // 如果弹框已经打开，去更新弹框的备注
            if (loginPanel.accountChooser != null && loginPanel.accountChooser.isShowing()) {
            	loginPanel.accountChooser.updateRemarks(loginPanel.userRemarks);
            }
        }
    }
    /**
     * Owner of the userRemarks map and the accountChooser dialog that this callback updates.
     */
    final LoginPanel loginPanel;

	@Override
	public void onFailure(Throwable e) {
		// do nothing
	}

	@Override
	public void onSuccess(Object results) {
		ResTO resultTO = (ResTO) results;
        if (resultTO.code == 2000L) {
            List<Promotion> entries = ((EntryListResTO) resultTO).entries;
            // A missing or empty list returns early, so the chooser is not refreshed.
            if (null == entries || entries.size() <= 0) {
                return;
            }
            for (Promotion remark : entries) {
            	// Entries are keyed by memberId, and the chooser looks remarks up by account
            	// memberId, so the two must match. A repeated key replaces the older remark.
            	loginPanel.userRemarks.put(remark.memberId, remark);
            }
            // 如果弹框已经打开，去更新弹框的备注
            if (loginPanel.accountChooser != null && loginPanel.accountChooser.isShowing()) {
            	loginPanel.accountChooser.updateRemarks(loginPanel.userRemarks);
            }
        }
	}
}
