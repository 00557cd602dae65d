/*
 * Builds the content view for an announcement detail dialog by inflating a layout with a title bar
 * and a WebView, then loading the given URL in it. A LoadingDialog shows from each page start
 * until that page finishes. The supplied BackPressDialog is wired so that Back first walks the
 * WebView history. The title bar's close button hides the loading dialog and dismisses the
 * BackPressDialog. The caller must set getView() as the dialog's content and show the dialog.
 */
package com.dorrevik.widget.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.util.R;
import com.dorrevik.widget.TitleLayout;
import com.dorrevik.widget.base.BackPressDialog;

/**
 * 公告详情
 */
public final class AnnouncementDetail {
	private Context context;
	private BackPressDialog dialog;
	private WebView webView;
	private View view;
	private TitleLayout titleLayout;

	private LoadingDialog loadingDialog;

	public AnnouncementDetail(Context context, BackPressDialog dialog,
			String title, String url) {
		// A null title falls back to the default detail title resource; an empty title is kept as
		// given.
		if (title == null) {
			title = context.getString(R.string.dcn_announcement_detail_title);
		}
		this.context = context;
		this.dialog = dialog;
		this.dialog.setOnBackListener(new BackPressDialog.OnBackListener() {
			@Override
			public boolean onBack() {
				// Back is consumed only while the WebView has history; on the first page this
				// returns false.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				return false;
			}
		});
		view = LayoutInflater.from(this.context).inflate(
				R.layout.dcn_announcement_info, null);
		titleLayout = view
				.findViewById(R.id.dcn_float_settings_title);
		titleLayout.setTitle(R.drawable.dcn_ann_pre, title, new View.OnClickListener() {// 关闭按钮
					@Override
					public void onClick(View v) {
						dismissLoading();
						AnnouncementDetail.this.dialog.dismiss();
					}
				});
		webView = view.findViewById(R.id.dcn_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// Every link opens inside this same WebView. Each page start reuses one LoadingDialog and
		// sets its message again.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 使用自己的WebView组件来响应Url加载事件，而不是使用默认浏览器器加载页面
				view.loadUrl(url);
				// 相应完成返回true
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showLoading(AnnouncementDetail.this.context
						.getString(R.string.dcn_forum_web_loading));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dismissLoading();
			}
		});
		webView.loadUrl(url);
	}

	private void showLoading(String msg) {
		// The loading dialog is created lazily on the first page start and then reused. The
		// isShowing check stops repeated page starts from calling show on a dialog that is already
		// visible.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context);
		}
		loadingDialog.setMessage(msg);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public View getView() {
		return view;
	}
}
