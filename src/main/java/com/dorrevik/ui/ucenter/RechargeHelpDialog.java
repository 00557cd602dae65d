/*
 * Shows a help screen as a Dialog. The constructor inflates the layout and makes the back area
 * dismiss the dialog. It then fills an ExpandableListView with the groups from HelpDataProvider
 * through a HelpListAdapter. The list styling is applied in the constructor: transparent cache
 * hint, divider and selector, no fading edge and no group indicator. The two private helpers
 * repeat that styling and also rebuild the adapter from freshly fetched provider data.
 */
package com.dorrevik.ui.ucenter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.dorrevik.CallbackListener;
import com.dorrevik.help.HelpGroup;
import com.dorrevik.help.HelpListAdapter;
import com.dorrevik.help.HelpDataProvider;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.R;

import java.util.ArrayList;

final class RechargeHelpDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private Handler mHandler;
    private LayoutInflater mInflater;
    private View mContentView;
    private CallbackListener mCallbackListener;
    private UserTO mParams;
    private LinearLayout mBackLayout;
    private ExpandableListView mListView;

    private ArrayList<HelpGroup> mHelpGroupList;

    private HelpListAdapter adapter;

    public RechargeHelpDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;

        mInflater = LayoutInflater.from(mContext);
        mContentView = mInflater.inflate(R.layout.dcn_recharge_help, null);
        setContentView(mContentView);

        mBackLayout = (LinearLayout) mContentView.findViewById(R.id.dcn_recharge_help_back);
        mBackLayout.setOnClickListener(this);

        mListView = (ExpandableListView) mContentView
                .findViewById(R.id.expandableListView);
        //listview背景设置为透明，防止拖动时黑屏的问题
        mListView.setCacheColorHint(Color.TRANSPARENT);
        //设置dccList的droider为自定义的透明颜色
        mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        //设置没有滑动到顶部或底部时是否显示边缘效果（水波纹效果）
        mListView.setVerticalFadingEdgeEnabled(false);
        //设置点击时的背景或颜色(系统会有默认背景，为避免拖动时发黑，将其设置成透明)
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // A null indicator removes the platform's default expand arrow beside each group row.
        mListView.setGroupIndicator(null);

        // The groups are fetched once here. The list only shows new provider data when a new
        // adapter is built.
        mHelpGroupList = HelpDataProvider.getHelpGroups();
        adapter = new HelpListAdapter(mContext, mHelpGroupList);
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onClick(View v) {
        int vid = v.getId();
        // Only the back area is registered with this listener. Clicks from any other id fall
        // through and do nothing.
        if (vid == R.id.dcn_recharge_help_back) {
            dismiss();
        }
    }

    private void setupHelpList(){
        mHelpGroupList = HelpDataProvider.getHelpGroups();
        adapter = new HelpListAdapter(mContext, mHelpGroupList);
        //listview背景设置为透明，防止拖动时黑屏的问题
        mListView.setCacheColorHint(Color.TRANSPARENT);
        //设置dccList的droider为自定义的透明颜色
        mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        //设置没有滑动到顶部或底部时是否显示边缘效果（水波纹效果）
        mListView.setVerticalFadingEdgeEnabled(false);
        //设置点击时的背景或颜色(系统会有默认背景，为避免拖动时发黑，将其设置成透明)
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mListView.setGroupIndicator(null);
        mListView.setAdapter(adapter);
        // Unlike the constructor, this opens the first group. It expects the provider to return at
        // least one group.
        mListView.expandGroup(0);
    }
    private void refreshHelpList() {
       //listview背景设置为透明，防止拖动时黑屏的问题
       mListView.setCacheColorHint(Color.TRANSPARENT);
       //设置dccList的droider为自定义的透明颜色
       mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
       //设置没有滑动到顶部或底部时是否显示边缘效果（水波纹效果）
       mListView.setVerticalFadingEdgeEnabled(false);
       //设置点击时的背景或颜色(系统会有默认背景，为避免拖动时发黑，将其设置成透明)
       mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
       mListView.setGroupIndicator(null);

       mHelpGroupList = HelpDataProvider.getHelpGroups();
       // Each call replaces both the list reference and the adapter, so any state kept in the
       // previous adapter is dropped.
       adapter = new HelpListAdapter(mContext, mHelpGroupList);
       mListView.setAdapter(adapter);
       adapter.notifyDataSetChanged();
   }

}
