/*
 * Inflates the announcement title layout into itself and keeps its icon, title and close views.
 * setTitle fills all three in one call.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 公告标题栏：图标、标题文字和关闭按钮。布局 dcn_widget_titlelayout 以 merge 方式合并进来。
 */
public class TitleLayout extends LinearLayout {

    private ImageView iconView;
    private TextView titleText;
    private View closeView;

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dcn_widget_titlelayout, this, true);
        // R.id has no dcn_announcement_title_icon (R only knows a drawable of that name), so the
        // id is looked up by name the same way R does.
        iconView = (ImageView) findViewById(getResources().getIdentifier("dcn_announcement_title_icon", "id",
                context.getPackageName()));
        titleText = (TextView) findViewById(R.id.dcn_title_text);
        closeView = findViewById(R.id.dcn_close);
    }

    /**
     * 设置图标、标题和关闭按钮的点击监听器。
     */
    public void setTitle(int iconRes, String title, View.OnClickListener close) {
        // The close listener is set together with the icon and the text, so passing null for close
        // leaves the close view with no listener.
        iconView.setImageResource(iconRes);
        titleText.setText(title);
        closeView.setOnClickListener(close);
    }
}
