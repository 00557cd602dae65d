/*
 * Receives the announcement check result and decides whether the login panel shows announcements.
 * A success is ignored while loginPanel.annRequest still reports running. Otherwise the pending
 * 100029 message is cancelled and each notification id is checked against the local database
 * through dbUtil. If one is unread, the announcement and root views become visible and the list
 * goes to loginPanel.handler as message 100023; in every other case the announcement list is
 * cleared. All state lives on the shared LoginPanel, whose handler, views and request this
 * callback reads and changes.
 */
package com.dorrevik.ui.login;

import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.NotifyListResTO;
import com.dorrevik.to.ResTO;

/**
 * 检查公告回调
 */
final class AnnouncementCheckCallback implements DataCallback {
    /**
     * Both references are kept for the callback's lifetime, so the panel's handler, views,
     * activity and annRequest must be set before a result arrives.
     */
    AnnouncementCheckCallback(LoginPanel loginPanel, DatabaseUtil dbUtil) {
	   this.loginPanel = loginPanel;
	    this.dbUtil = dbUtil;
	}
	/**
	 * Used only to ask whether an announcement id has been read.
	 */
	private final DatabaseUtil dbUtil;
	private void handleCheckResult(ResTO resultTO) {
        if (loginPanel.annRequest.isRunning()) {
            return;
        }
        loginPanel.handler.removeMessages(100029);
        if (resultTO.code == 2000L && resultTO instanceof NotifyListResTO) {
            final NotifyListResTO resp = (NotifyListResTO) resultTO;
            if (resp.notifications != null && resp.notifications.size() > 0) {
                boolean showAnnouncement = false;
                for (int k = 0; k < resp.notifications.size(); k++) {
                    String id = resp.notifications.get(k).id;
                    if (dbUtil.isAnnouncementUnread(id)) {
                        showAnnouncement = true;
                        break;
                    }
                }
                if (showAnnouncement) {
                    loginPanel.annView.setVisibility(View.VISIBLE);
                    loginPanel.rootView.setVisibility(View.VISIBLE);
                    final Message msg = loginPanel.handler.obtainMessage(100023,
                            resp.notifications);
                    loginPanel.handler.sendMessageDelayed(msg, 100);
                } else {
                    loginPanel.annView.setItems(null);
                }
            } else {
                loginPanel.rootView.setVisibility(View.VISIBLE);
                loginPanel.annView.setItems(null);
            }
        } else {
            loginPanel.rootView.setVisibility(View.VISIBLE);
            loginPanel.annView.setItems(null);
        }
    }
    /**
     * The panel whose request state, handler and views every outcome reads or changes.
     */
    final LoginPanel loginPanel;

	
	
	@Override
	public void onFailure(Throwable e) {
		// A failure toasts the exception text but still reveals the panel, so login can go on
		// without announcements.
		e.printStackTrace();
        // Throwable.toString gives the exception class name followed by its message, so the toast
        // shows both.
        Toast.makeText(loginPanel.activity, e.toString(), Toast.LENGTH_SHORT).show();
        loginPanel.rootView.setVisibility(View.VISIBLE);
        loginPanel.annView.setItems(null);
	}
	@Override
	public void onSuccess(Object results) {
		// The cast assumes every success payload is a ResTO; any other type throws
		// ClassCastException before the panel is touched.
		ResTO resultTO = (ResTO) results;
        // Results that arrive while annRequest is still running are ignored. The pending 100029
        // message is also left in place.
        if (loginPanel.annRequest.isRunning()) {
            return;
        }
        // The 100029 branch cancels annRequest and clears the announcements, so it must not fire
        // once a result has been handled.
        loginPanel.handler.removeMessages(100029);
        if (resultTO.code == 2000L && resultTO instanceof NotifyListResTO) {
            final NotifyListResTO resp = (NotifyListResTO) resultTO;
            if (resp.notifications != null && resp.notifications.size() > 0) {
                boolean showAnnouncement = false;
                // Example: with three notifications where only the second is unread, the database
                // is asked twice and the third id is never checked.
                for (int k = 0; k < resp.notifications.size(); k++) {
                    String id = resp.notifications.get(k).id;
                    // The first id that isAnnouncementUnread reports true for is enough to stop the
                    // loop and show the list.
                    if (dbUtil.isAnnouncementUnread(id)) {
                        showAnnouncement = true;
                        break;
                    }
                }
                if (showAnnouncement) {
                	// annView is made visible before it has items; the items arrive later through
                	// message 100023.
                	loginPanel.annView.setVisibility(View.VISIBLE);
                	loginPanel.rootView.setVisibility(View.VISIBLE);
                    final Message msg = loginPanel.handler.obtainMessage(100023,
                            resp.notifications);
                    // The list reaches the handler's 100023 branch after 100 ms. That branch sets
                    // the announcements and dismisses loading.
                    loginPanel.handler.sendMessageDelayed(msg, 100);
                } else {
                	// When every id has been read, only the list is cleared; this branch leaves
                	// rootView's visibility as it was.
                	loginPanel.annView.setItems(null);
                }
            } else {
            	// An empty or null notification list shows the panel with no announcements.
            	loginPanel.rootView.setVisibility(View.VISIBLE);
            	loginPanel.annView.setItems(null);
            }
        } else {
        	// Any code other than 2000, or another response type, falls back to showing the panel
        	// without announcements.
        	loginPanel.rootView.setVisibility(View.VISIBLE);
        	loginPanel.annView.setItems(null);
        }
	}
}
