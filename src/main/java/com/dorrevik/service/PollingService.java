/*
 * Polls the server for system and activity messages once per service start. Each onStart spawns a
 * PollingThread that reads the user and two floating-setting flags from Util, picks a message type
 * and requests the message list. On a success response it replaces the stored messages in
 * DatabaseUtil and passes the unread count and the first message's title to Dorrevik.setNewMsgNum.
 * When both flags are false it clears the messages and zeroes the count without sending a request.
 * The context field, set in onCreate, is shared with the thread.
 */
package com.dorrevik.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.dorrevik.Dorrevik;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.request.ResRequest;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.to.NotificationListResTO;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.SystemMessage;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.Util;

public class PollingService extends Service {

    private static final String TAG            = PollingService.class.getSimpleName();
    public static final String  ACTION_POLLING = "action.dorrevik.polling.service";
    Context                     context;                                          // 服务上下文

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStart, so context is set before any PollingThread reads it.
        context = this;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Each start launches its own thread, so repeated starts run separate polls side by side.
        new PollingThread().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    final class PollingThread extends Thread {
        @Override
        public final void run() {
            final UserTO userTO = Util.getUserTO(context);
            final DatabaseUtil db = DatabaseUtil.getInstance(context);
            db.getTimestamp().equals("-1");
            final boolean disableSystem = Util.getFloatingSettingSysMsgChecked(context);
            final boolean disableActivity = Util.getFloatingSettingActMsgChecked(context);
            // Mapping from the flags: system true and activity false gives 2, the reverse gives 3,
            // and both true keeps 0.
            int type = 0;
            if (disableSystem == true && disableActivity == false) {
                type = 2;
            } else if (disableSystem == false && disableActivity == true) {
                type = 3;
            } else if (disableSystem == false && disableActivity == false) {
                // 清空消息记录
                db.replaceSystemMessages(null);
                Dorrevik.getInstance().setNewMsgNum(0, null);
                return;
            }
            final Uri uri = UrlBuilder.buildMessageListUri(context, userTO.memberId, userTO.token, type);
            // Without a URI the poll ends, and the stored messages and count stay as they were.
            if (uri == null) {
                return;
            }
            final ResRequest pollRequest = new ResRequest(uri, false, new DataCallback<ResTO>() {

                @Override
                public void onSuccess(ResTO result) {
                    // Only code 2000 is applied; any other code leaves the database and the count
                    // unchanged.
                    if (result.code == 2000L) {
                        if (result instanceof NotificationListResTO) {
                            final NotificationListResTO systemMsgListResTO = (NotificationListResTO) result;
                            final DatabaseUtil db = DatabaseUtil.getInstance(context);
                            // Messages are stored before counting, so an empty or null list is
                            // written too.
                            db.replaceSystemMessages(systemMsgListResTO.notifications);
                            if (systemMsgListResTO.notifications != null && systemMsgListResTO.notifications.size() > 0) {
                                int counter = 0;
                                for (SystemMessage msg : systemMsgListResTO.notifications) {
                                    if (msg.read == false) {
                                        counter++;
                                    }
                                }
                                // Counts the entries whose read flag is false and takes the first
                                // entry's title, e.g. read flags false, true, false give 2.
                                Dorrevik.getInstance().setNewMsgNum(counter, systemMsgListResTO.notifications.get(0).title);
                            } else {
                                Dorrevik.getInstance().setNewMsgNum(0, null);
                            }
                        } else {
                            // A success response of any other type clears the stored messages, the
                            // same as the disabled case.
                            final DatabaseUtil db = DatabaseUtil.getInstance(context);
                            db.replaceSystemMessages(null);
                            final Dorrevik dorrevik = Dorrevik.getInstance();
                            if (dorrevik != null) {
                                dorrevik.setNewMsgNum(0, null);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // 轮询失败时不做处理
                }
            });
            pollRequest.execute();
        }
    }
}
