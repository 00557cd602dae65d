/*
 * Shows a list of announcements one at a time in a PopupWindow, moving to the next one every 3
 * seconds through a Handler, then dismissing itself when the list runs out. showItem fills the
 * views from one item, stores its url and title as tags on the info link, increments index and
 * posts MSG_NEXT_ITEM. On each message the handler either shows items.get(index) or dismisses. The
 * close icon dismisses the popup, and the underlined info text opens an AnnouncementDetail dialog
 * for the item last shown.
 */
package com.dorrevik.widget.notice;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrevik.to.Announcement;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;

import java.util.List;

/**
 * 公告小窗口
 */
public final class AnnouncementPopup extends PopupWindow implements
		View.OnClickListener {
	public static final int MSG_NEXT_ITEM = 1;
	/**
	 * Keys for View.setTag(int, Object), which takes only application resource ids: those of two
	 * views of this popup. onClick reads the same keys back from infoText.
	 */
	private static final int TAG_URL_KEY = R.id.dcn_announcement_info_tx;
	private static final int TAG_TITLE_KEY = R.id.dcn_announcement_tv;

	private Context context;
	private List<Announcement> items;
	private int index = 0;
	private Handler handler = null;

	private TextView contentText;
	private View closeButton;
	private TextView infoText;
	private TextView titleText;
	private TextView publishTimeText;
	private TextView countText;

	/**
	 * The list must hold at least one item, because the first item is shown here; an empty list
	 * makes get(0) throw.
	 */
	private AnnouncementPopup(final Context context,
			final List<Announcement> items) {
		super(context);
		this.context = context;
		this.items = items;
		this.index = 0;
		// With 3 items, showItem runs at 0s, 3s and 6s, and the message at 9s finds index equal to
		// the size and dismisses the popup.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (index >= AnnouncementPopup.this.items.size()) {
					if (isShowing()) {
						dismiss();
					}
				} else {
					showItem(AnnouncementPopup.this.items.get(index));
				}
				return true;
			}
		});

		View v = LayoutInflater.from(context).inflate(
				R.layout.dcn_announcement, null);
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		contentText = v.findViewById(R.id.dcn_announcement_content_tv);
		closeButton = v.findViewById(R.id.dcn_announcement_close_iv);
		closeButton.setOnClickListener(this);
		infoText = v.findViewById(R.id.dcn_announcement_info_tx);
		TextPaint tp = infoText.getPaint();
		tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		infoText.setOnClickListener(this);
		titleText = v.findViewById(R.id.dcn_announcement_tv);
		publishTimeText = v.findViewById(R.id.dcn_announcement_tv_publish_time);
		countText = v.findViewById(R.id.dcn_announcement_count);
		showItem(this.items.get(index));
		setContentView(v);
		setWidth(Util.getInt(this.context, this.context.getResources()
				.getInteger(R.integer.dcn_dialog_width_scale_large)));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(false);
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Removing pending messages stops the cycle, so showItem is not called after the
				// popup is gone.
				handler.removeMessages(MSG_NEXT_ITEM);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			dismiss();
		} else if (v == infoText) {
			final BackPressDialog detailDialog = new BackPressDialog(this.context, R.style.dcn_dialog_login);
	        // The title and URL come from the tags showItem stored, so they belong to the item
	        // currently displayed.
	        AnnouncementDetail detail = new AnnouncementDetail(context, detailDialog, (String)v.getTag(TAG_TITLE_KEY), (String)v.getTag(TAG_URL_KEY));
	        detailDialog.setContentView(detail.getView());
	        detailDialog.setCanceledOnTouchOutside(false);
	        detailDialog.setCancelable(false);
	        detailDialog.show();
	        // The size is applied after show(), and the width and height both use the large
	        // dialog-width resource value passed through Util.getInt.
	        WindowManager.LayoutParams lp = detailDialog.getWindow().getAttributes();
			lp.width = Util.getInt(context, context.getResources().getInteger(
					R.integer.dcn_dialog_width_scale_large));
			lp.height = Util.getInt(context, context.getResources().getInteger(
					R.integer.dcn_dialog_width_scale_large));
	        detailDialog.getWindow().setAttributes(lp);
		}
	}

	private void showItem(Announcement item) {
		titleText.setText(item.title.trim());
		contentText.setText(Html.fromHtml(item.content.trim()));
		publishTimeText.setText(item.publishTime.trim());
		// At this point index is still this item's position, so the count shown is one-based.
		countText.setText(context.getString(R.string.dcn_announcement_index, index+1));
		infoText.setTag(TAG_URL_KEY, item.url);
		infoText.setTag(TAG_TITLE_KEY, item.title);
		index++;
		// Each call posts one message, so the chain advances by one item every 3000 ms.
		handler.sendEmptyMessageDelayed(MSG_NEXT_ITEM, 3000);
	}
}
