package com.dorrevik.ui.ucenter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.dorrevik.request.ResRequest;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.SystemMessage;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表
 */
public final class MessageListView implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private LayoutInflater inflater;
    private BackPressDialog dialog;
    
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private TextView countDesc;
    private MessageAdapter adapter;
    
    private TextView titleView;
    private Button backButton;
    
    //操作栏菜单所在布局
    private View menuGroup;
    
    private UserTO user;
    
    // 未读信息数
    private int unreadCount;
    
    // 所有展示消息的数目
    private int total;
    
    // 未读信息的ID集合，在移除界面后需要批量上报为已读
    private List<String> unreadIds;

    public MessageListView(final Context context, BackPressDialog dialog) {
        this.context = context;
        this.dialog = dialog;
        inflater = LayoutInflater.from(context);
        user = Util.getUserTO(context);
        initViews();
        loadMessages();
        // The back key runs the same report as the back button. With no connection, neither the
        // server nor the local database is updated, so these messages are counted again next time.
        dialog.setOnBackListener(new BackPressDialog.OnBackListener() {
            @Override
            public boolean onBack() {
                if (Util.hasConnectedNetwork(context)) {
                    // Sends the ids gathered at load time, including those already clicked in this
                    // view.
                    Uri msgUri = UrlBuilder.buildUpdateMsgStatusUri(context, user.memberId, user.token, unreadIds);
                    new ResRequest(msgUri, false, null).execute();
                    DatabaseUtil.getInstance(context).markSystemMessagesRead(unreadIds);
                    Dorrevik.getInstance().setNewMsgNum(0, null);
                }
                return false;
            }
        });
    }
    
    /**
     * 装载Views
     */
    private void initViews() {
        rootView = inflater.inflate(R.layout.dcn_ucenter_message_list, null);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        countDesc = (TextView) rootView.findViewById(R.id.dcn_msg_cnt_desc);
        
        titleView = (TextView) rootView.findViewById(R.id.dcn_actionbar_tv_title);
        titleView.setText(R.string.dcn_navi_menu_message);
        backButton = (Button) rootView.findViewById(R.id.dcn_actionbar_btn_back_game);
        backButton.setOnClickListener(this);
        
        menuGroup = rootView.findViewById(R.id.dcn_actionbar_menu_group);
        menuGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * 加载本地数据库消息
     */
    private void loadMessages() {
        final List<SystemMessage> messages = DatabaseUtil.getInstance(context).getSystemMessages();
        adapter = new MessageAdapter(context, messages);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        
        SystemMessage message = null;
        final int size = messages.size();
        this.total = size;
        unreadIds = new ArrayList<String>();
        // Collects the ids of messages whose read flag is false; only these count toward
        // unreadCount and are reported when the view closes. An empty database gives an empty list
        // and a count of 0.
        for (int i = 0; i < size; i++) {
            message = messages.get(i);
            if (!message.read) {
                // 未读的消息
                unreadIds.add(message.id);
            }
        }
        unreadCount = unreadIds.size();
        updateUnreadCount();
    }

    /**
     * 更新未读消息数目
     */
    private void updateUnreadCount() {
        if (countDesc != null) {
            // Passes the counted messages and the remainder: with 5 messages and 2 counted, the
            // arguments are 2 and 3.
            countDesc.setText(context.getString(R.string.dcn_ucenter_unread_msg_cnt,
                    unreadCount, total - unreadCount));
        }
    }

    /**
     * 获取主视图
     * @return 主视图
     */
    public final View getView(){
        return rootView;
    }
    
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dcn_actionbar_btn_back_game) {
            if (Util.hasConnectedNetwork(context)) {
                Uri msgUri = UrlBuilder.buildUpdateMsgStatusUri(context, user.memberId, user.token, unreadIds);
                new ResRequest(msgUri, false, null).execute();
                DatabaseUtil.getInstance(context).markSystemMessagesRead(unreadIds);
                Dorrevik.getInstance().setNewMsgNum(0, null);
            }
            // Dismisses whether or not the report was sent.
            dialog.dismiss();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && adapter != null) {
            SystemMessage msg = (SystemMessage) adapter.getItem(position);
            // Flipping the flag keeps a second click on the same row from lowering the count
            // again. The id stays in unreadIds, so it is still reported on close.
            if (!msg.read) {
                // 如果是未读消息，则将其修改为已读
                msg.read = true;
                unreadCount--;
                updateUnreadCount();
            }
            // 通知界面更新
            adapter.notifyDataSetChanged();
        }
    }

}
