/*
 * Binds a list of SystemMessage to list rows. Each row shows the title, HTML-rendered content and
 * publish time, styled as read or unread. New rows are inflated with a ViewHolder stored in their
 * tag, and recycled rows reuse that holder instead of searching the layout again.
 */
package com.dorrevik.ui.ucenter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrevik.to.SystemMessage;
import com.dorrevik.util.R;

import java.util.List;

final class MessageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<SystemMessage> messages;

    public MessageAdapter(Context context,
            List<SystemMessage> messages) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.messages = messages;
    }

    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        int count = 0;
        if (this.messages != null) {
            count = this.messages.size();
        }
        return count;
    }

    public Object getItem(int position) {
        // Null only when there is no list; a position outside the list throws from List.get.
        Object result = null;
        if (this.messages != null) {
            result = this.messages.get(position);
        }
        return result;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Recycled rows must have come from this method, since their tag is cast straight to
        // ViewHolder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = this.inflater.inflate(
                    R.layout.dcn_ucenter_message_item, null);
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.dcn_ucenter_message_tv_title);
            viewHolder.content = (TextView) convertView
                    .findViewById(R.id.dcn_ucenter_message_tv_content);
            viewHolder.date = (TextView) convertView
                    .findViewById(R.id.dcn_ucenter_message_tv_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SystemMessage message = (SystemMessage) getItem(position);
        // Both branches set alpha and background, so a recycled row never keeps the previous
        // message's look. Rows flagged read are drawn at half alpha.
        if (message.read) {
            viewHolder.title.setAlpha(0.5f);
            viewHolder.content.setAlpha(0.5f);
            viewHolder.date.setAlpha(0.5f);
            convertView
                    .setBackgroundResource(R.drawable.dcn_ucenter_message_bg_read);
        } else {
            viewHolder.title.setAlpha(1.0f);
            viewHolder.content.setAlpha(1.0f);
            viewHolder.date.setAlpha(1.0f);
            convertView
                    .setBackgroundResource(R.drawable.dcn_ucenter_message_bg_unread);
        }
        viewHolder.title.setText(message.title);
        // Content is parsed as HTML, so markup in a message shows as styled text rather than raw
        // tags.
        viewHolder.content.setText(Html.fromHtml(message.content));
        viewHolder.date.setText(message.publishTime);
        return convertView;
    }

    /**
     * Holds the three text views of one row, found once when the row is inflated.
     */
    static final class ViewHolder {
        TextView title;
        TextView content;
        TextView date;
    }
}
