/*
 * Hosts a login web page inside a BackPressDialog. The constructor inflates the layout, configures
 * its WebView and starts loading url at once, so the caller only needs getView to place the
 * result. When navigation reaches a URL containing the intercept marker, that URL is sent to
 * handler as message 100024 and the dialog closes. A LoadingDialog follows page loads, and both
 * back press and cancelling the loading dialog step back through web history before closing the
 * dialog.
 */
package com.dorrevik.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.notice.LoadingDialog;

final class WeiboLoginHelper implements View.OnClickListener {
    Context context;
    private Resources resources;
    private View view;
    BackPressDialog dialog;
    Handler handler;
    WebView webView;
    LoadingDialog loadingDialog;
    private String url;

    public WeiboLoginHelper(Context context, BackPressDialog dialog,
            String url, Handler handler) {
        this.context = context;
        this.resources = this.context.getResources();
        this.dialog = dialog;
        this.url = url;
        this.handler = handler;
        initWebView();
    }

    private void initWebView() {
        // Inflated with no parent; the caller attaches it through getView.
        view = LayoutInflater.from(context).inflate(
                R.layout.dcn_weibo_login_web, null);
        webView = view.findViewById(R.id.dcn_weibo_wv_content);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        String oldAgent = settings.getUserAgentString();
        // Only the Mozilla/5.0 token is removed, so an agent such as "Mozilla/5.0 (Linux;
        // Android)" becomes " (Linux; Android)" with its leading space kept.
        String newAgent = oldAgent.replace("Mozilla/5.0", "");
        settings.setUserAgentString(newAgent);
        // Offline, pages come from the cache when present and only otherwise from the network.
        if (Util.hasConnectedNetwork(context)) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A plain substring test, so the marker may sit anywhere in the URL. Returning
                // true stops the WebView from loading it, while any other URL returns false and
                // loads normally.
                if (url.contains("login/intercept?login=weibo")) {
                    handler.obtainMessage(100024, url).sendToTarget();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                    Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start shows or updates the loading dialog, and the matching
                // onPageFinished hides it.
                String mess = context
                        .getString(R.string.dcn_forum_web_loading);
                showLoading(mess);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissLoading();
            }
        });
        dialog.setOnBackListener(new BackPressDialog.OnBackListener() {
            @Override
            public boolean onBack() {
                // Returns true only when a history step was taken; otherwise the press is not
                // consumed here.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        // Loaded last, after the client is set, so even the first page goes through the intercept
        // check and the loading dialog.
        webView.loadUrl(this.url);
    }

    public View getView() {
        return this.view;
    }

    @Override
    public void onClick(View v) {
    }

    private void showLoading(String mess) {
        // Created once and reused. Its cancel listener goes back a page, or dismisses the login
        // dialog when there is no history.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (webView != null) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            WeiboLoginHelper.this.dialog.dismiss();
                        }
                    }
                }
            });
        }
        loadingDialog.setMessage(mess);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
