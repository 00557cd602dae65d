/*
 * Binds a list of HelpGroup to an expandable list: each group row shows the title and each child
 * row shows one item string. Both rows are inflated from their own layouts and reused through
 * convertView.
 */
package com.dorrevik.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorrevik.util.R;

import java.util.ArrayList;

/**
 * 充值帮助列表的适配器：分组显示一级标题，子项显示二级条目
 * 
 */
public final class HelpListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;

    private final ArrayList<HelpGroup> groups;

    public HelpListAdapter(Context context, ArrayList<HelpGroup> groups) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes empty; a given list is kept, not copied, so later changes to it show
        // once the adapter is notified.
        this.groups = groups != null ? groups : new ArrayList<HelpGroup>();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Out-of-range positions throw from ArrayList.get.
        return groups.get(groupPosition).items.size();
    }

    @Override
    public HelpGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, so child ids repeat across groups; the ids reported as stable hold
        // only while the lists keep their order.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.dcn_recharge_help_first_title_item, parent, false);
        }
        // Both layouts must contain a view with id dcn_help_title, or findViewById returns null
        // and setText throws.
        TextView title = (TextView) view.findViewById(R.id.dcn_help_title);
        title.setText(getGroup(groupPosition).title);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.dcn_recharge_help_second_title_item, parent, false);
        }
        TextView title = (TextView) view.findViewById(R.id.dcn_help_title);
        title.setText(getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows take no selection; only group rows react, by expanding and collapsing.
        return false;
    }
}
