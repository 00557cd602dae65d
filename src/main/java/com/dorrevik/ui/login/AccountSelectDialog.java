/*
 * Shows the locally stored accounts in a list dialog where the user can pick one, mark one as
 * default, delete one or edit its remark. The constructor loads the accounts from DatabaseUtil and
 * keeps the remark map passed in by the caller. The inner adapter draws each row from both,
 * looking remarks up by memberId. Row state lives in the adapter as deletePosition and
 * editPosition, and each click handler changes that state and then calls notifyDataSetChanged so
 * getView redraws the rows. Tapping a row posts a message with what 100007 and the chosen UserTO
 * to the supplied handler and closes the dialog, while saving a remark goes through changeRemark
 * and ChangeAnswerCallback.
 */
package com.dorrevik.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.request.ResRequest;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.to.Promotion;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.DialogTitleLayer;
import com.dorrevik.widget.verify.VerifyDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 选择帐号框类
 */

final class AccountSelectDialog extends Dialog {
    Context context;
    private LayoutInflater inflater;
    private View contentView;
    private DialogTitleLayer titleLayer;
    private List<UserTO> accounts;
    /**
     * Remarks keyed by memberId. getView calls get on this map directly, so it must be non-null
     * before the first row is drawn, and ChangeAnswerCallback puts new entries into it.
     */
    HashMap<Long, Promotion> remarks;
    private ListView listView;
    /**
     * Package-visible so ChangeAnswerCallback can ask for a redraw after a remark changes.
     */
    AccountAdapter adapter;
    /**
     * Receives the selected account, and onClick is the only place that posts to it.
     */
    private Handler handler;

    public AccountSelectDialog(Context context, int theme, Handler accountSelectHandler, HashMap<Long, Promotion> remarks) {
        super(context, theme);
        this.context = context;
        this.handler = accountSelectHandler;
        // The instance returned here is discarded. Only the call itself is kept, ahead of the
        // static getUsers.
        DatabaseUtil.getInstance(this.context);
        // This list is the adapter's backing data, and deleting a row removes the account from
        // this same list.
        accounts = DatabaseUtil.getUsers();
        this.remarks = remarks;
        inflater = LayoutInflater.from(this.context);
        contentView = inflater.inflate(R.layout.dcn_select_account, null);
        setContentView(contentView);
        titleLayer = contentView.findViewById(R.id.dcn_float_settings_title);
        titleLayer.setTitle(R.string.dcn_select_account_title);
        titleLayer.setOnCloseClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleLayer.refresh();
        listView = contentView.findViewById(R.id.dcn_accounts);
        // A centered grey hint row is added as a list footer before setAdapter, which older
        // Android versions require. The adapter sets no listeners on it, so tapping it triggers
        // none of the row actions.
        TextView tv = new TextView(this.context);
        tv.setTextSize(16);
        tv.setTextColor(Color.parseColor("#acacac"));
        tv.setText(this.context.getString(R.string.dcn_select_account_tip_delete));
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER);
        listView.addFooterView(tv);
        adapter = new AccountAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Swaps in the new map reference and redraws the rows so they read their remarks from it.
     */
    public void updateRemarks(HashMap<Long, Promotion> remarks) {
        this.remarks = remarks;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter and the single listener for every clickable view in a row. Each such view's tag
     * holds the row's ViewHolder, which is how onClick, onLongClick and onTouch learn which
     * account and position were hit.
     */
    final class AccountAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        /**
         * Position of the row showing its delete button, or -1 for none, so at most one row shows
         * it at a time.
         */
        private int deletePosition = -1;

        /**
         * Position of the row whose remark editor is open, or -1. The edit icon sets it, and
         * delete and save clear it.
         */
        private int editPosition = -1;

        /**
         * memberId of the default account, read from shared preferences under the same key that
         * onClick writes, and -1 when none is set.
         */
        private long defaultAccountId;
        
        /**
         * Shared with ChangeAnswerCallback, which creates this dialog on the first verification
         * request and clears the reference once a final reply arrives.
         */
        VerifyDialog verifyDialog;

        /**
         * Lets ChangeAnswerCallback reach the dialog's context, its remark map and its adapter
         * through the adapter alone.
         */
        final AccountSelectDialog accountSelectDialog = AccountSelectDialog.this;

        public AccountAdapter() {
            defaultAccountId = Util.getFromSharedPreferences("dj__default_account", context, -1L);
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id because rows carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserTO account = accounts.get(position);
            // remark is null when the map has no entry for this account, and the row then falls
            // back to placeholder texts below.
            Promotion remark = remarks.get(account.memberId);
            ViewHolder viewHolder = null;
            // Child views are looked up only for newly inflated rows, and recycled rows reuse the
            // holder kept in their tag. Because of that, every view state set below has to be set
            // again on each call, or it would carry over from the row the view showed before.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.dcn_select_account_item, null);
                viewHolder.usernameView = convertView.findViewById(R.id.dcn_select_account_tv_username);
                viewHolder.midView = convertView.findViewById(R.id.dcn_select_account_tv_mid);
                viewHolder.deleteButton = convertView.findViewById(R.id.dcn_delete);
                viewHolder.remarkEdit = convertView.findViewById(R.id.dcn_select_account_remarks);
                viewHolder.okButton = convertView.findViewById(R.id.dcn_select_account_btn_ok);
                viewHolder.lastAppView = convertView.findViewById(R.id.dcn_select_account_tv_lastapp);
                viewHolder.dateView = convertView.findViewById(R.id.dcn_select_account_tv_date);
                viewHolder.remarkShowLayout = convertView.findViewById(R.id.dcn_select_account_ll_show_remark);
                viewHolder.remarkEditLayout = convertView.findViewById(R.id.dcn_select_account_ll_edit_remark);
                viewHolder.defaultRadio = convertView.findViewById(R.id.dcn_select_account_default_radio);
                viewHolder.remarkContentView = convertView.findViewById(R.id.dcn_select_account_tv_remark_content);
                viewHolder.editIcon = convertView.findViewById(R.id.dcn_select_account_edit_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The holder fields are refreshed on each call because a recycled view may have shown
            // a different account.
            viewHolder.account = account;
            viewHolder.remark = remark;
            viewHolder.position = position;
            // 控制显示和修改备注的layout
            if (editPosition == position) {
                viewHolder.remarkShowLayout.setVisibility(View.GONE);
                viewHolder.remarkEditLayout.setVisibility(View.VISIBLE);
                viewHolder.remarkEdit.requestFocus();
            } else {
                viewHolder.remarkShowLayout.setVisibility(View.VISIBLE);
                viewHolder.remarkEditLayout.setVisibility(View.GONE);
                viewHolder.remarkEdit.clearFocus();
                viewHolder.remarkEdit.setText("");
            }
            viewHolder.usernameView.setText(account.userName);
            String mid = context.getString(R.string.dcn_select_account_mid_tag, account.memberId);
            viewHolder.midView.setText(mid);
            if (remark != null) {
                if (!TextUtils.isEmpty(remark.lastAppName)) {
                    viewHolder.lastAppView.setText(remark.lastAppName);
                } else {
                    String lastAppNone = context.getString(R.string.dcn_select_account_last_app_none);
                    viewHolder.lastAppView.setText(lastAppNone);
                }
                // formatDate returns an empty string when the stored time is missing or cannot be
                // parsed.
                String newDate = formatDate(remark.lastTime);
                viewHolder.dateView.setText(newDate);
                if (!TextUtils.isEmpty(remark.remark)) {
                    viewHolder.remarkContentView.setText(remark.remark);
                    viewHolder.remarkEdit.setText(remark.remark);
                    viewHolder.remarkEdit.setSelection(remark.remark.length());
                } else {
                    String noRemark = context.getString(R.string.dcn_select_account_no_remark);
                    viewHolder.remarkContentView.setText(noRemark);
                }
            } else {
                // With no remark entry, the row shows placeholder texts and an empty date, because
                // formatDate(null) returns an empty string.
                String lastAppNone = context.getString(R.string.dcn_select_account_last_app_none);
                viewHolder.lastAppView.setText(lastAppNone);
                String newDate = formatDate(null);
                viewHolder.dateView.setText(newDate);
                String noRemark = context.getString(R.string.dcn_select_account_no_remark);
                viewHolder.remarkContentView.setText(noRemark);

            }
            // Only the row at deletePosition gets a visible, enabled delete button with a
            // listener. The other rows also lose the listener, so a recycled view cannot keep one
            // from a previous row.
            if (position == deletePosition) {
                viewHolder.deleteButton.setOnClickListener(this);
                viewHolder.deleteButton.setTag(viewHolder);
                viewHolder.deleteButton.setEnabled(true);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteButton.setOnClickListener(null);
                viewHolder.deleteButton.setTag(viewHolder);
                viewHolder.deleteButton.setEnabled(false);
                viewHolder.deleteButton.setVisibility(View.GONE);
            }
            viewHolder.okButton.setTag(viewHolder);
            viewHolder.okButton.setOnClickListener(this);
            viewHolder.editIcon.setTag(viewHolder);
            viewHolder.editIcon.setOnClickListener(this);
            // The checkbox is checked only for the default account, and onClick toggles it.
            viewHolder.defaultRadio.setChecked(account.memberId == defaultAccountId);
            viewHolder.defaultRadio.setTag(viewHolder);
            viewHolder.defaultRadio.setOnClickListener(this);
            // A red background marks the row whose delete button is showing.
            if (position == deletePosition) {
                convertView.setBackgroundResource(R.drawable.dcn_select_account_item_bg_red);
            } else {
                convertView.setBackgroundResource(R.drawable.dcn_select_account_item_selector);
            }

            // The row itself uses the same listener, and its tag is the ViewHolder set above,
            // which each handler reads.
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);
            convertView.setOnTouchListener(this);
            return convertView;
        }

        private final class ViewHolder {
            UserTO account;

            TextView usernameView;

            TextView midView;

            EditText remarkEdit;

            TextView okButton;

            View deleteButton;

            int position;

            TextView lastAppView;

            TextView dateView;

            Promotion remark;

            View remarkShowLayout;

            View remarkEditLayout;

            CheckBox defaultRadio;

            TextView remarkContentView;

            ImageView editIcon;
        }

        @Override
        public void onClick(View v) {
            // Every view this adapter registers carries a ViewHolder tag. The branch is chosen by
            // view id, and a tap on the row itself falls into the last branch.
            ViewHolder holder = (ViewHolder) v.getTag();
            int id = v.getId();
            if (id == R.id.dcn_delete) {
                // Removes the item at deletePosition, which equals holder.position because the
                // button is enabled only on that row. The account is dropped from the list and
                // from the database, and the editor is closed because the positions shift.
                accounts.remove(deletePosition);
                DatabaseUtil.getInstance(context).deleteUser(holder.account.memberId);
                editPosition = -1;
            } else if (id == R.id.dcn_select_account_btn_ok) {
                editPosition = -1;
                // The trimmed text is sent with an empty code. The list redraws at once, but the
                // shown remark changes only when ChangeAnswerCallback reports success.
                String strRemark = holder.remarkEdit.getText().toString().trim();
                changeRemark(holder.account.memberId, holder.remark, strRemark, "");
            } else if (id == R.id.dcn_select_account_edit_iv) {
                editPosition = holder.position;
            } else if (id == R.id.dcn_select_account_default_radio) {
                // Tapping the current default clears it and stores -1, while tapping any other
                // account makes that account the default. For example, with default 5, tapping
                // account 5 stores -1 and tapping account 8 stores 8.
                if (defaultAccountId != holder.account.memberId) {
                    Util.sharedPreferencesSave("dj__default_account", holder.account.memberId, context);
                    defaultAccountId = holder.account.memberId;
                } else {
                    Util.sharedPreferencesSave("dj__default_account", -1L, context);
                    defaultAccountId = -1L;
                }

            } else {
                // A plain row tap hands the account to the handler with what 100007 and closes the
                // dialog.
                handler.obtainMessage(100007, holder.account).sendToTarget();
                dismiss();
            }
            // Every click hides a pending delete button before the redraw.
            deletePosition = -1;
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onLongClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // Long-pressing the row that shows the delete button hides it, and long-pressing any
            // other row moves the button there.
            if (holder.position == deletePosition) {
                deletePosition = -1;
            } else {
                deletePosition = holder.position;
            }
            adapter.notifyDataSetChanged();
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.dcn_select_account_item_bg_blue);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL && holder.position != deletePosition) {
                v.setBackgroundResource(R.drawable.dcn_select_account_item_bg_grey);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.dcn_select_account_item_bg_red);
            }
            return false;
        }

        /**
         * 格式化日期字符串
         */
        private String formatDate(String oldDate) {
            String newDate = "";
            if (!TextUtils.isEmpty(oldDate)) {
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
                DateFormat temp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                Date date = null;
                try {
                    date = temp.parse(oldDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    newDate = df.format(date);
                }
            }
            return newDate;
        }
        
        /**
         * Posts the new remark for memberId. remark may be null for an account with no entry yet,
         * and code is the verification value, empty on the first attempt. The reply goes to
         * ChangeAnswerCallback, which may show a VerifyDialog for a further step.
         */
        void changeRemark(final long memberId, final Promotion remark, final String answer, String code) {
            Uri uri = UrlBuilder.buildRemarkUri();
            HashMap<String, String> params = UrlBuilder.buildRemarkParams(memberId, answer, code);
            ResRequest request = new ResRequest(uri, true, new ChangeAnswerCallback(this, remark, answer, memberId));
            request.setParams(params);
            request.execute();
        }

    }
}
