/*
 * Builds a view that hosts a WebView inside a BackPressDialog, with an action bar, a navigation
 * menu, an optional tab strip and a back/home/refresh/forward footer. The constructor loads the
 * tab menus, creates the handler, inflates and wires the views, starts loading the URL, and makes
 * the dialog's back key step back through web history. Page callbacks drive the loading dialog,
 * the title and the footer button states, and they share the isHomeReload and isBackNavigating
 * flags with the click handlers. Intercepted links either report payment results or start one of
 * three payment channels, each of which fetches order data over HTTP and hands it to a payment
 * SDK.
 */
package com.dorrevik.ui.ucenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dorrevik.Dorrevik;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.base.ResizeLinearLayout;
import com.dorrevik.widget.notice.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;
import com.wepayplugin.nfcstd.WepayPlugin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

/**
 * 通用WebView布局界面封装类.
 */
public final class CommonWebLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  /** 标题栏和底部栏显示隐藏变换动作. */
  Handler handler = null;
  /**
   * 清除历史记录，并刷新前进后退按钮状态.
   */
  Runnable clearHistoryTask = new Runnable() {
    @Override
    public void run() {
      // Posted once a home or tab reload finishes, so the reloaded page is left as the only
      // history entry. It then clears isHomeReload and refreshes the footer arrows, which
      // onPageFinished skipped for this load.
      webView.clearHistory();
      isHomeReload = false;
      goBackButton.setEnabled(webView.canGoBack());
      goForwardButton.setEnabled(webView.canGoForward());
    }
  };
  /**
   * Assigned in initWebView. The back listener and the loading-cancel listener null-check it; the
   * other handlers assume initViews has already run.
   */
  WebView webView;
  /** 主页重新加载. */
  boolean isHomeReload;
  /** 标题. */
  String title;
  /** 是否是回退操作. */
  boolean isBackNavigating = false;

  /**
   * initViews reads context, resources, url, title, tabs and showActionBar, so they are set first.
   * The handler is created before the resize listener and the JavaScript bridge can post to it.
   * The tab list is read from the database only once and is reused by onPageStarted for title
   * lookup.
   */
  public CommonWebLayout(Context hostContext, BackPressDialog dialog, String url, String title, boolean showActionBar) {
    this.isHomeReload = false;
    this.context = hostContext;
    this.resources = this.context.getResources();
    this.dialog = dialog;
    this.url = url;
    this.title = title;
    this.tabs = DatabaseUtil.getInstance(this.context).getMenus(4);
    this.hasTitleBar = false;
    this.showActionBar = showActionBar;
    createHandler();
    initViews();
    this.dialog.setOnBackListener(new BackPressDialog.OnBackListener() {
      @Override
      public boolean onBack() {
        // Returning true consumes the back key while the page has history, so back steps through
        // pages first. Only when history is empty does the dialog handle the key itself. Setting
        // isBackNavigating makes onPageFinished restore the title.
        if (webView != null && webView.canGoBack()) {
          isBackNavigating = true;
          webView.goBack();
          return true;
        }
        return false;
      }
    });
  }

  RadioGroup titleBar;
  LinearLayout footerBar;
  ImageView goBackButton;
  ImageView goForwardButton;
  /** 是否显示用于切换顶部标题tab栏. */
  boolean hasTitleBar;
  /** 对话框实例. */
  BackPressDialog dialog;
  /** 加载中的对话框. */
  LoadingDialog loadingDialog;
  /** 是否显示title区域. */
  private boolean showActionBar = false;
  /** 标题tab栏的菜单数据. */
  List<FloatMenu> tabs;
  /** 跳转中心菜单项. */
  CommonNavigationMenu navMenu;
  /**
   * Checked means the navigation menu is closed; every path that hides navMenu also checks this
   * box.
   */
  CheckBox settingCheckBox;
  Context context;

  /** 承载本页面的支付界面，非支付页面为null. */
  RechargeView payment;
  /** 是否正在请求银联支付. */
  private boolean isUnionPaying = false;
  /**
   * Like isUnionPaying, each of these flags blocks a second request on its channel until the HTTP
   * response, failure or finish callback clears it.
   */
  private boolean isNfcPaying = false;
  /**
   * Server response body, passed to UPPayAssistEx as the transaction number.
   */
  private String unionPayTn;
  private boolean isAlipaying = false;
  /**
   * Static order string kept between the HTTP response and the PayTask call that runAlipayPay
   * makes on its worker thread.
   */
  private static String alipayParams;
  private static final String UNIONPAY_MODE_NORMAL = "00";
  /**
   * These prefixes are removed from an intercepted link, and only the remaining text is appended
   * to the server request for that channel.
   */
  private static final String ALIPAY_QPAY_IDENTIFIER = "http://quickpay_alipay:";
  private static final String UNION_QPAY_IDENTIFIER = "http://quickpay_udpay:";
  
  /** 显示标题tab栏和底部栏. */
  private static final int MSG_SHOW_BARS = 1;
  /** 隐藏标题tab栏和底部栏. */
  private static final int MSG_HIDE_BARS = 2;
  
  private Resources resources;
  /**
   * Page that the home button reloads. The constructor sets it and a tab selection replaces it, so
   * home returns to the last chosen tab.
   */
  private String url;
  /** 替代ActionBar的视图. */
  private TextView titleView, countView;
  /** 界面层次结构. */
  private ResizeLinearLayout rootLayout;
  /**
   * Clicking it toggles navMenu. When showActionBar is false it is made INVISIBLE, which keeps its
   * space in the layout.
   */
  private View menuGroup;
  /** 返回游戏按钮. */
  private View backGameButton;
  private ImageView homeButton, refreshButton;
  
  /**
   * The handler uses the looper of the thread that builds this layout. Messages other than
   * MSG_SHOW_BARS and MSG_HIDE_BARS return false and fall through to the handler's default
   * handling.
   */
  private void createHandler() {
    handler = new Handler(new Handler.Callback() {
      public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SHOW_BARS) {
          footerBar.setVisibility(View.VISIBLE);
          titleBar.setVisibility(View.VISIBLE);
          return true;
        } else if (msg.what == MSG_HIDE_BARS) {
          footerBar.setVisibility(View.GONE);
          titleBar.setVisibility(View.GONE);
          return true;
        }
        return false;
      }
    });
  }
  
  /**
   * The resize listener, action bar, WebView, tab strip and footer are set up in that order. The
   * tab loop needs webView to exist, because checking a tab loads its page.
   */
  private void initViews() {
    // 监听输入法，等待输入法出现时隐藏tab标题栏跟底部工具栏
    rootLayout = (ResizeLinearLayout)LayoutInflater.from(context).inflate(R.layout.dcn_common_web, null);
    // Full display height; a resize event is ignored when either its old or its new height equals
    // this value.
    final int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
    rootLayout.onResizeListener = new ResizeLinearLayout.OnResizeListener() {
      @Override
      public void onResize(int w, int h, int oldw, int oldh) {
        // Acts only when the tab bar is in use, the width is unchanged and neither height is the
        // full display height; a taller result shows the bars and a shorter one hides them.
        // Example: with a 1920 display, going from 1700 to 1000 at the same width hides both bars,
        // and going back from 1000 to 1700 shows them.
        if (hasTitleBar && (h != heightPixels && oldh != heightPixels)
            && (w == oldw)) {
          if (h >= oldh) {  // 显示
            if (handler != null) {
              handler.obtainMessage(MSG_SHOW_BARS).sendToTarget();
            }
          } else {          // 隐藏
            if (handler != null) {
              handler.obtainMessage(MSG_HIDE_BARS).sendToTarget();
            }
          }
        }
      }
    };
    
    // ActionBar和中心导航菜单
    initActionBar();
    initWebView();
    
    // tab标题栏
    titleBar = (RadioGroup)rootLayout.findViewById(R.id.dcn_rg_web_title_bar);
    /*
     * 逐条添加每一个选项，根据数量确定每项宽度和底部指示条大小
     */
    LayoutInflater inflater = LayoutInflater.from(context);
    // calcItemWidth divides by the tab count, so the loop only runs for a non-empty list.
    int size = tabs.size();
    if (size > 0) {
      int itemWidth = calcItemWidth(size);
      // Example: on a 1080-pixel screen with three tabs, each item is 360 wide and its indicator
      // is 216 wide and Util.getInt(context, 5) tall.
      int indicatorWidth = itemWidth * 3 / 5;
      int indicatorHeight = Util.getInt(context, 5);
      FloatMenu menu;
      RadioButton button;
      for (int i = 0; i < size; i++) {
        menu = tabs.get(i);
        button = (RadioButton)inflater.inflate(R.layout.dcn_web_title_bar_item,
                                               null);
        // The id is the tab's index, and the tag carries the FloatMenu that onCheckedChanged
        // reads.
        button.setId(i);
        button.setLayoutParams(new RadioGroup.LayoutParams(itemWidth, RadioGroup.LayoutParams.MATCH_PARENT));

        Drawable indicator = resources.getDrawable(R.drawable.dcn_web_title);
        indicator.setBounds(0, 0, indicatorWidth, indicatorHeight);
        button.setCompoundDrawables(null, null, null, indicator);
        button.setText(menu.title);
        button.setTag(menu);
        // The listener is attached before setChecked, so checking the tab that matches the start
        // URL calls onCheckedChanged. That reloads the same URL with isHomeReload set.
        button.setOnCheckedChangeListener(this);
        if (url.equalsIgnoreCase(menu.url)) {
          button.setChecked(true);
        }
        titleBar.addView(button);
      }
    }
    // The constructor sets hasTitleBar to false; while it stays false, the tab strip is hidden and
    // the resize listener does nothing.
    titleBar.setVisibility(hasTitleBar ? View.VISIBLE : View.GONE);
    // 设置底部操作项
    initFooterBar();
  }
  private void initActionBar(){
    //设置普通ActionBar
    menuGroup = rootLayout.findViewById(R.id.dcn_actionbar_menu_group);
    menuGroup.setOnClickListener(this);
    backGameButton = rootLayout
        .findViewById(R.id.dcn_actionbar_btn_back_game);
    backGameButton.setOnClickListener(this);
    titleView = (TextView)rootLayout.findViewById(R.id.dcn_actionbar_tv_title);
    countView = (TextView)rootLayout.findViewById(R.id.dcn_actionbar_tv_count);
    titleView.setText(title);
    if (showActionBar) {
      // The unread count only decides whether the badge is visible; its text is not set here.
      int count = Dorrevik.getInstance().getNewMsgNum();
      setMessageCount(count);
    }
    menuGroup.setVisibility(showActionBar ? View.VISIBLE : View.INVISIBLE);
    //设置中心导航菜单
    navMenu = 
        (CommonNavigationMenu)rootLayout.findViewById(R.id.dcn_nav_menu);
    // Highlights the menu entry that matches the start URL.
    navMenu.selectMenuItem(url);
    navMenu.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View v, int position,
              long id) {
            // 末尾的内置"消息中心"项打开消息中心，其余按位置打开各栏目
            if ("sdk_msg".equals(((FloatMenu) parent.getItemAtPosition(position)).url)) {
              Intent intent = new Intent();
              intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_USER_CENTER);
              intent.setClass(context, SdkActivity.class);
              context.startActivity(intent);
            } else switch (position) {
              case 0:
                new GameListActivity(dialog).startActivity();
                break;
              case 1:
                new CollectionActivity(dialog).startActivity();
                break;
              case 2:
                new UpdateGameActivity(dialog).startActivity();
                break;
              case 3:
                new PurseActivity(dialog).startActivity();
                break;
              case 4:
                new PersonalActivity(dialog).startActivity();
                break;
              case 5:
                new SettingActivity(dialog).startActivity();
                break;
              case 6:
                new SettingPaymentPasswordActivity(dialog).startActivity();
                break;
              case 7:
                new FeedbackActivity(dialog).startActivity();
                break;
              case 8:
                new AboutActivity(dialog).startActivity();
                break;
              case 9:
                new LotteryActivity(dialog).startActivity();
                break;
            }
            // Hiding the menu and checking the box together keeps them in step, as onClick and the
            // WebView touch listener also do.
            navMenu.setVisibility(View.GONE);
            settingCheckBox.setChecked(true);
          }
        });
    settingCheckBox = (CheckBox)rootLayout
        .findViewById(R.id.dcn_actionbar_iv_setting);
  }
  
  private void initWebView() {
      // WebView实例初始化
      webView = (WebView)rootLayout
          .findViewById(R.id.dcn_common_wv_content);
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setJavaScriptEnabled(true);
      // Removes the "Mozilla/5.0" token from the platform's default user agent and keeps the rest
      // unchanged.
      String userAgent = webView.getSettings().getUserAgentString()
          .replace("Mozilla/5.0", "");
      webView.getSettings().setUserAgentString(userAgent);
      // Online, the normal cache rules apply. Offline, cached pages are used even when stale, and
      // the network is tried only on a cache miss.
      if (Util.hasConnectedNetwork(context)) {
          webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      } else {
          webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      }
      webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      webView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
              /*
               * 获取发起请求的Context.
               */
              Context context = view.getContext();

              /*
               * 支付界面由RechargeView处理支付结果.
               */
              if (payment != null && url.contains("djpaymentresult://")) {
                  return payment.onPaymentResult(url);
              }
              /*
               * 处理支付成功的情况.
               */
            if (url.contains("djpaymentresult://success")) {
              return dismissWebDialog();
            }
              /*
               * 处理支付失败的情况.
               */
            if (url.contains("djpaymentresult://fail")) {
              return dismissWebDialog();
            }
              /*
               * 处理支付等待的情况.
               */
            if (url.contains("djpaymentresult://wait")) {
              return dismissWebDialog();
            }

              /*
               * 处理支付宝支付的情况.
               */
              if (url.contains("alipayclient.do")) {
                  return handleAlipayUrl(context, url);
              }

              /*
               * 处理银联支付请求
               */
            if (url.contains("upmpclient.do")) {
              return handleUnionPayUrl(context, url);
            }
              /*
               * 处理微付通支付请求(NFC)
               */ 
            if (url.contains("nfcclient.do")) {
              return handleNfcPayUrl(context, url);
            }
              return false;
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
              super.onPageStarted(view, url, favicon);
              // No loading dialog is shown once the host activity is finishing. A payment view
              // gets the recharge loading text and every other page gets the forum text.
              if (((Activity)context).isFinishing()) {
                  return;
              }
              showLoading(context.getString(payment != null ? R.string.dcn_recharge_web_loading
                  : R.string.dcn_forum_web_loading));
              // A page whose URL matches a tab's URL takes that tab's title as the preset, which
              // onReceivedTitle uses once. If several tabs share a URL, the last match wins.
              for (int i = 0; i < tabs.size(); i++) {
                  FloatMenu menu = tabs.get(i);
                  if (url.equalsIgnoreCase(menu.url)) {
                      title = menu.title;
                  }
              }
          }

          @Override
          public void onPageFinished(WebView view, String url) {
              super.onPageFinished(view, url);
              hideLoading();

              /*
               * Android 4.4及以上系统中发生回退操作时，重新设置标题.
               */
              if (Util.hasKitKat()) {
                  // On KitKat and later, after back, forward or loading-cancel navigation, the
                  // title is re-applied here from the preset or from the page title. Example:
                  // "News_Portal" becomes "News", while "_News" stays whole because an index of 0
                  // is not cut.
                  if (isBackNavigating) {
                      if (!TextUtils.isEmpty(title)) {
                          setTitle(title);
                          // Clearing the preset means it applies to one page only.
                          title = "";
                          return;
                      } else {
                          String oldTitle = view.getTitle();
                          if (!TextUtils.isEmpty(oldTitle)) {
                              // 截取"_"前面
                              int index = oldTitle.indexOf("_");
                              if (index > 0) {
                                  oldTitle = oldTitle.substring(0, index);
                              }
                              setTitle(oldTitle);
                          } else {
                              setTitle(null);
                          }
                      }
                  }
              }

              /*
               * 主页重新加载时，通过post清除历史记录.
               */
              if (isHomeReload) {
                  webView.post(clearHistoryTask);
              } else {
                  goBackButton.setEnabled(view.canGoBack());
                  goForwardButton.setEnabled(view.canGoForward());
              }
              // Reset after every finished load, so the flag covers a single navigation.
              isBackNavigating = false;
          }

          @Override 
          public void onReceivedError(WebView view, int errorCode,
                  String description, String failingUrl) {
              super.onReceivedError(view, errorCode, description, failingUrl);
          }

          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler,
                  SslError error) {
              // Default handling, which cancels the load on a certificate error.
              super.onReceivedSslError(view, handler, error);
          }

          @Override
          public void doUpdateVisitedHistory(WebView view, String url,
                  boolean isReload) {
              super.doUpdateVisitedHistory(view, url, isReload);
          }
      });
      webView.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onReceivedTitle(WebView view, String text) {
              super.onReceivedTitle(view, text);
              /*
               * 优先使用预设的标题，否则使用网页标题.
               */
              if (!TextUtils.isEmpty(title)) {
                  setTitle(title);
                  title = "";
              } else if (!TextUtils.isEmpty(text)) {
                  // 截取"_"前面
                  int index = text.indexOf("_");
                  if (index > 0) {
                      text = text.substring(0, index);
                  }
                  setTitle(text);
              } else {
                  setTitle(null);
              }
          }
      });
      // 4.2以下网页可通过反射调用桥对象的任意方法，因此只在4.2及以上（仅注解方法可见）添加
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          webView.addJavascriptInterface(new AndroidObject(), "androidtojs");
      }
      // Touching the page closes the navigation menu; returning false still lets the WebView
      // handle the touch.
      webView.setOnTouchListener(new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {
              navMenu.setVisibility(View.GONE);
              settingCheckBox.setChecked(true);
              return false;
          }
      });
      webView.loadUrl(url);
  }

  /**
   * 设置底部操作项.
   */
  private void initFooterBar() {
    footerBar = (LinearLayout)rootLayout.findViewById(R.id.dcn_ll_web_footer_bar);
    goBackButton = (ImageView)rootLayout.findViewById(R.id.dcn_footerbar_iv_go_back);
    goBackButton.setOnClickListener(this);
    homeButton = (ImageView)rootLayout.findViewById(R.id.dcn_footerbar_iv_home);
    homeButton.setOnClickListener(this);
    refreshButton = (ImageView)rootLayout.findViewById(R.id.dcn_footerbar_iv_refresh);
    refreshButton.setOnClickListener(this);
    goForwardButton = (ImageView)rootLayout.findViewById(R.id.dcn_footerbar_iv_go_forward);
    goForwardButton.setOnClickListener(this);
  }

  /**
   * Exposed to page script as androidtojs in initWebView. Every method posts its UI work through
   * handler, which the constructor creates before any page loads.
   */
  class AndroidObject {
      /**
       * 复制内容到剪切板，提供Toast提示文案.
       * 
       * @param content
       *            待复制的内容
       * @param message
       *            Toast的提示文案,如果文字为空，就显示默认文案。
       */
      @JavascriptInterface
      public void copyToClipboard(String content, final String message) {
          ClipboardManager clip = (ClipboardManager)context
                  .getSystemService(Context.CLIPBOARD_SERVICE);
          // Without a clipboard service, nothing is copied and no toast is shown.
          if (clip == null) {
              return;
          }
          clip.setText(content);
          // 网页在后台线程调用，Toast需在主线程显示
          handler.post(new Runnable() {
              public void run() {
                  if (!TextUtils.isEmpty(message)) {
                      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                  } else {
                      Toast.makeText(context, R.string.dcn_copy_success,
                        Toast.LENGTH_LONG).show();
                  }
              }
          });
      }

      /**
       * 修改标题栏内容.
       * 
       * @param title
       *            标题栏的题目
       */
      @JavascriptInterface
      public void setActionBarTitle(final String title) {
          // 网页在后台线程调用，标题需在主线程设置
          handler.post(new Runnable() {
              public void run() {
                  setTitle(title);
              }
          });
      }

      /**
       * 用户登出.
       */
      @JavascriptInterface
      public void logout() {
          // After one second, clicking the back-game button hides the loading dialog and dismisses
          // the host dialog. The SDK singleton then logs out if it exists.
          handler.postDelayed(new Runnable() {
              public void run() {
                  backGameButton.performClick();
                  Dorrevik dorrevik = Dorrevik.getInstance();
                if (null != dorrevik) {
                  dorrevik.logout(context);
                }
              }
        }, 1000);
      }
  }

  /**
   * 关闭WebView对话框.
   *
   * @return 返回true
   */
  private boolean dismissWebDialog() {
    // Always returns true, so shouldOverrideUrlLoading can return the result directly and the
    // WebView does not load the result link.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    return true;
  }

  /**
   * 处理支付宝支付页面.
   *
   * @return 返回值代表是否需要禁止webview自行对URL处理
   */
  final boolean handleAlipayUrl(Context context, String url) {
      // Strips the channel prefix, then reinterprets the text's ISO-8859-1 bytes as UTF-8, which
      // rebuilds multi-byte characters that had been read one per byte. If the conversion throws,
      // the stripped text is used unchanged.
      String params = url.replace(ALIPAY_QPAY_IDENTIFIER, "");
      try {
          params = new String(params.getBytes("ISO-8859-1"), "UTF-8");
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      }
      // When a request is already in flight or there is no network, the link is swallowed and the
      // loading dialog is hidden.
      if (isAlipaying) {
        hideLoading();
        return true;
      }
      if (!Util.checkNet(context)) {
        hideLoading();
        return true;
      }
      isAlipaying = true;
      String alipayUrl = new StringBuilder(UrlBuilder.getPayAsyncUrl())
          .append("?act=getquickpay_alipay&").append(params)
          .append(UrlBuilder.buildCommonParams()).toString();
      AsyncHttpClient client = new AsyncHttpClient();
      client.get(alipayUrl, new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(String content) {
              // A non-empty body is the order string for PayTask. An empty body ends the flow, and
              // onFinish hides the loading dialog.
              isAlipaying = false;
              if (!TextUtils.isEmpty(content)) {
                  alipayParams = content;
                  runAlipayPay();
              }
          }

          @Override
          public void onFailure(Throwable error, String content) {
              super.onFailure(error, content);
              hideLoading();
              isAlipaying = false;
          }

          @Override
          public void onFinish() {
              super.onFinish();
              hideLoading();
              isAlipaying = false;
          }
      });
      return true;
  }

  /**
   * 处理银联支付页面.
   *
   * @return 返回值代表是否需要禁止webview自行对URL处理
   */
  final boolean handleUnionPayUrl(Context context, String url) {
      String params = url.replace(UNION_QPAY_IDENTIFIER, "");
      try {
          params = new String(params.getBytes("ISO-8859-1"), "UTF-8");
      } catch (Exception e) {
          e.printStackTrace();
      }
      // Unlike the PayTask path, these early returns leave the loading dialog as it is.
      if (isUnionPaying) {
        return true;
      }
      if (!Util.checkNet(context)) {
        return true;
      }
      isUnionPaying = true;
      // Built the same way as the PayTask request, but against the notify URL with
      // act=getquickpay_udpay.
      String urlStr = new StringBuilder(UrlBuilder.getPayAsyncNotifyUrl())
          .append("?act=getquickpay_udpay&").append(params)
          .append(UrlBuilder.buildCommonParams()).toString();
      AsyncHttpClient client = new AsyncHttpClient();
      client.get(urlStr, new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(String content) {
              isUnionPaying = false;
              if (!TextUtils.isEmpty(content)) {
                  unionPayTn = content;
                  // The host context must be an Activity. The response body is passed as the
                  // transaction number with mode UNIONPAY_MODE_NORMAL.
                  UPPayAssistEx.startPayByJAR((Activity)CommonWebLayout.this.context,
                          PayActivity.class, null, null, unionPayTn,
                          UNIONPAY_MODE_NORMAL);
              }
          }

          @Override
          public void onFailure(Throwable error, String content) {
              super.onFailure(error, content);
              isUnionPaying = false;
          }

          @Override
          public void onFinish() {
              super.onFinish();
              isUnionPaying = false;
          }
      });
      return true;
  }
  
    /**
     * 处理微付通支付(NFC)页面.
     *
     * @return 返回值代表是否需要禁止webview自行对URL处理
     */
    final boolean handleNfcPayUrl(Context context, String url) {
        String params = null;
        try {
            // Here the whole link, prefix included, is re-decoded and appended.
            params = new String(url.getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isNfcPaying) {
            return true;
        }
        if (!Util.checkNet(context)) {
            return true;
        }
        isNfcPaying = true;
        String urlStr = new StringBuilder(UrlBuilder.getPayAsyncNotifyUrl())
                .append("?act=getquickpay_nfc&").append(params)
                .append(UrlBuilder.buildCommonParams()).toString();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urlStr, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                isNfcPaying = false;
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // The body is URL-decoded, parsed as JSON and passed on as a JSON string,
                        // and the host context must be an SdkActivity. If parsing or the plugin
                        // throws, the error is printed and the flow stops.
                        JSONObject payRequest = new JSONObject(
                                URLDecoder.decode(content));
                        WepayPlugin.genWepayPayRequestJar((SdkActivity)CommonWebLayout.this.context,
                                SdkActivity.class, payRequest.toString(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                isNfcPaying = false;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                isNfcPaying = false;
            }
        });
        return true;
    }

  /**
   * Reads alipayParams, so call it only after a server response has set it. pay runs on a new
   * thread while this method returns at once, and the loading dialog is hidden as soon as the
   * thread starts rather than when payment ends.
   */
  public final void runAlipayPay() {
      Runnable payRunnable = new Runnable() {
          @Override
          public void run() {
              // 构造PayTask 对象
              PayTask alipay = new PayTask((Activity)context);
              // 调用支付接口
              String result = alipay.pay(alipayParams);
              // 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
              PayResult payResult = new PayResult(result);
              String resultStatus = payResult.resultStatus;
              // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
              if (TextUtils.equals(resultStatus, "9000")) {
            	  RechargeView.finishPayment();
            	  dismissWebDialog();
              } else if(TextUtils.equals(resultStatus, "8000")){//表示订单未知的状态,不需要关闭窗口
              }else {
                  // 判断resultStatus 为非"9000"则代表可能支付失败
                  // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认
            	  dismissWebDialog();
              }
          }
      };
      Thread payThread = new Thread(payRunnable);
      payThread.start();
      hideLoading();
  }

  /**
   * 获取最外层View实例.
   *
   * @return View实例
   */
  public final View getView() {
    return rootLayout;
  }

  /**
   * 更改标题栏内容.
   * 
   * @param title
   *            标题栏标题
   */
  public final void setTitle(String title) {
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * 显示或者隐藏跳转中心菜单按钮.
   */
  private void setMenuGroupHidden(boolean hidden) {
    if (menuGroup != null) {
      menuGroup.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * 根据新消息数显示或隐藏数目提示.
   */
  private void setMessageCount(int count) {
    // INVISIBLE keeps the badge's space in the layout when there are no new messages.
    if (countView != null) {
      countView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public final void onClick(View v) {
      int id = v.getId();
      // Back-to-game also hides the loading dialog. The logout bridge method reaches this branch
      // through performClick.
      if (id == R.id.dcn_actionbar_btn_back_game) {
          hideLoading();
          if (dialog != null && dialog.isShowing()) {
              dialog.dismiss();
          }
      } else if (id == R.id.dcn_actionbar_menu_group) {
          // Toggles the menu and keeps the checkbox checked while the menu is hidden. The menu is
          // reloaded on every click, whether it is opening or closing.
          int visibility = navMenu.getVisibility() == View.VISIBLE ? View.GONE
                  : View.VISIBLE;
          navMenu.setVisibility(visibility);
          settingCheckBox.setChecked(navMenu.getVisibility() != View.VISIBLE);
          navMenu.reload();
      } else if (id == R.id.dcn_footerbar_iv_go_back) {
          isBackNavigating = true;
          webView.goBack();
      } else if (id == R.id.dcn_footerbar_iv_home) {
          // Reloads the current tab's URL and marks the load, so onPageFinished clears history and
          // the home page becomes the first entry.
          isHomeReload = true;
          webView.loadUrl(url);
      } else if (id == R.id.dcn_footerbar_iv_refresh) {
          webView.reload();
      } else if (id == R.id.dcn_footerbar_iv_go_forward) {
          // Forward also sets isBackNavigating, so onPageFinished re-applies the title after
          // moving in either direction.
          isBackNavigating = true;
          webView.goForward();
      }
  }

  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only a newly checked tab acts; the callback for the tab being unchecked is ignored. It drops
    // any history clear still queued from an earlier load, switches url so that home follows the
    // tab, and shows the tab title at once.
    if (isChecked && buttonView instanceof RadioButton) {
      FloatMenu menu = (FloatMenu)buttonView.getTag();
      isHomeReload = true;
      webView.removeCallbacks(clearHistoryTask);
      url = menu.url;
      webView.loadUrl(url);
      setTitle(menu.title);
    }
  }

  /**
   * Up to five tabs share the screen width equally; beyond five, each takes a fifth, so the row is
   * wider than the screen. Example: at 1080 pixels with 8 tabs, each is 216 wide and the row is
   * 1728 in all. size must be positive.
   */
  private int calcItemWidth(int size) {
    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    int itemWidth;
    if (size <= 5) {
      itemWidth = screenWidth / size;
    } else {
      itemWidth = screenWidth / 5;
    }
    return itemWidth;
  }

  /**
   * 等待对话框.
   *
   * @param msg
   *            字符串，基本上都会是“加载中...”.
   */
  private void showLoading(String msg) {
    // The dialog is created once and reused, and later calls only change its message. Canceling it
    // steps back in web history, or dismisses the host dialog when there is no history left.
    if (loadingDialog == null) {
      loadingDialog = new LoadingDialog(context);
      loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
              if (null != webView) {
                  if (webView.canGoBack()) {
                      isBackNavigating = true;
                      webView.goBack();
                  } else {
                      CommonWebLayout.this.dialog.dismiss();
                  }
              }
          }
      });
    }
    loadingDialog.setMessage(msg);
    if (!loadingDialog.isShowing()) {
      loadingDialog.show();
    }
  }

  /**
   * 隐藏等待中活动框.
   */
  final void hideLoading() {
    // Does nothing if the dialog was never created or is already hidden.
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

}
