/*
 * Switches one vertical, centred panel between a loading row and an action button, both built
 * hidden in the constructor. showLoading reveals the loading row. showLoadMore and showError hide
 * it and reuse the same button with different text and a different click listener. The listeners
 * are read when a show method runs, so they must be set before that call to take effect.
 */
package com.dorrevik.widget.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;

@SuppressWarnings("deprecation")
public final class LoadingStatusView extends LinearLayout {

	private LoadingItem loadingItem;
	private ActionButtonView actionButton;
	private OnClickListener moreListener;
	private OnClickListener retryListener;

	private LoadingStatusView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(getResources().getColor(R.color.dcn_info_bg));

		// One size, from Util.getInt applied to 60, gives the height of both children; the
		// button's params are replaced below with full width.
		final int size = Util.getInt(context, 60);
		actionButton = new ActionButtonView(context);
		addView(actionButton);
		loadingItem = new LoadingItem(context);
		loadingItem.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, size));
		addView(loadingItem);

		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, size);
		actionButton.setLayoutParams(params);
		actionButton.setVisibility(View.GONE);
		loadingItem.setVisibility(View.GONE);
	}

	/**
	 * 请求数据中状态<br>
	 * 显示加载图标+正在加载数据，请稍候...
	 */
	private void showLoading() {
		loadingItem.setVisibility(View.VISIBLE);
		actionButton.setVisibility(View.GONE);
	}

	/**
	 * 显示“加载更多信息…”
	 */
	private void showLoadMore() {
		loadingItem.setVisibility(View.GONE);
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setButtonText("加载更多信息...");
		if (moreListener != null) {
			actionButton.setButtonClickListener(moreListener);
		} else {
			// An empty listener replaces any listener left by the other state, so clicking the
			// button after a switch does not run the previous action.
			actionButton.setButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	/**
	 * 数据失败状态<br>
	 * 显示“加载失败，点击重试”
	 */
	private void showError() {
		loadingItem.setVisibility(View.GONE);
		actionButton.setButtonText("加载失败，点击重试...");
		actionButton.setVisibility(View.VISIBLE);
		if (retryListener != null) {
			actionButton.setButtonClickListener(retryListener);
		} else {
			actionButton.setButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	private void setLoadMoreListener(OnClickListener moreListener) {
		this.moreListener = moreListener;
	}

	private void setRetryListener(OnClickListener retryListener) {
		this.retryListener = retryListener;
	}
}
