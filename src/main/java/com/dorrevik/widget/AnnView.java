/*
 * Shows a list of announcements one at a time, skipping any the database reports as read, and
 * hides itself and notifies an OnFinishListener once none remain. setItems resets the position and
 * starts the walk, and showNext advances through showCurrent until one item is displayed. The next
 * button first persists the "no more" checkbox for the current item, then moves on. The index
 * field is shared by the click handler, the link handler and the walk, and it points at the item
 * on screen while one is displayed.
 */
package com.dorrevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.Announcement;
import com.dorrevik.util.R;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.notice.AnnouncementDetail;

import java.util.List;

public class AnnView extends FrameLayout {
    
    private TitleLayout titleLayout;
    private WebView webView;
    private CheckBox noMoreCheckBox;
    /**
     * Position in items of the announcement being considered or shown; it runs from 0 up to
     * items.size(), and reaching the size ends the walk.
     */
    private int index = 0;
    private List<Announcement> items;
    private DatabaseUtil database;
    private Context context;
    /**
     * Link target written into each announcement's HTML; the WebView client intercepts it to open
     * the detail dialog instead of navigating.
     */
    private static final String ACTIVITY_URL = "sdk://local/activity";
    
    private OnFinishListener finishListener;
    private View contentView;
    
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Order matters: persistNoMore reads items.get(index) for the announcement still on
            // screen, so it must run before index moves on.
            if (R.id.dcn_next == id) {
                persistNoMore();
                index++;
                showNext();
            }
        }
    };

    public AnnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AnnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private AnnView(Context context) {
        super(context);
        init(context);
    }
    
    private void init (Context context) {
        this.context = context;
        database = DatabaseUtil.getInstance(context);
        // The same listener is set on the whole view, but its id check means it acts only when the
        // tapped view has the next button's id.
        setOnClickListener(clickListener);
        LayoutInflater.from(context).inflate(R.layout.dcn_widget_annlayout, this);
        contentView = findViewById(R.id.dcn_annview_content);
        titleLayout = (TitleLayout) findViewById(R.id.dcn_titlelayout);
        webView = (WebView) findViewById(R.id.dcn_content);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL is consumed by returning true, so the WebView never navigates; only
                // the detail link does anything, opening a full-screen dialog for the announcement
                // at the current index.
                if (url.equals(ACTIVITY_URL)) {
                    if (null == items) {
                        return true;
                    }
                    Announcement announcement = items.get(index);
                    if (null == announcement){
                        return true;
                    }
                    Context context = getContext();
                    BackPressDialog dialog = new BackPressDialog(context, R.style.dcn_full_screen_dialog);
                    dialog.setContentView(new AnnouncementDetail(context, dialog, announcement.title, announcement.url).getView());
                    dialog.show();
                    return true;
                }
                return true;
            }
        });
        noMoreCheckBox = (CheckBox) findViewById(R.id.dcn_show_nomore);
        findViewById(R.id.dcn_next).setOnClickListener(clickListener);
    }
    
    /**
     * Replaces the list and restarts from the first item. Both the content and the view are hidden
     * first so nothing from the earlier list stays visible if every item turns out read; in that
     * case showNext hides the view and fires the finish listener straight away.
     */
    public final void setItems (List<Announcement> items) {
        this.items = items;
        this.index = 0;
        contentView.setVisibility(View.GONE);
        setVisibility(View.GONE);
        showNext();
    }
    
    private void showItem (final Announcement announcement) {
        contentView.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        // The title's close action only hides the view; it neither marks the item read nor calls
        // the finish listener.
        titleLayout.setTitle(R.drawable.dcn_ann_pre, announcement.title, new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
            }
        });
        // The page is the announcement's own HTML, followed by a body tag, a detail link pointing
        // at ACTIVITY_URL and a style block that colors links the same in every state; it is
        // loaded with a null base URL.
        StringBuffer content = new StringBuffer(announcement.content)
            .append("<body style=\"margin: 0; padding: 0\">")
            .append("<p/><a href='").append(ACTIVITY_URL).append("'>查看详情</a>");
        content.append("<style>\n")
	        .append("a:link {text-decoration:none; color:#ff6b22;}")
	            .append("    /* 未被访问的链接 */\n")
	        .append("a:visited {text-decoration:none;color:#ff6b22;}")
	            .append(" /* 已被访问的链接 */\n")
	        .append("a:hover {text-decoration:none;color:#ff6b22;}")
	            .append("   /* 鼠标指针移动到链接上 */\n")
	        .append("a:active {text-decoration:none;color:#ff6b22;}")
	            .append("  /* 正在被点击的链接 */\n")
	        .append("</style>");
        webView.loadDataWithBaseURL(null, content.toString(), "text/html", "utf-8", null);
        // The checkbox is reset for every new item so one choice never carries over to the next
        // announcement.
        noMoreCheckBox.setChecked(false);
    }
    
    public interface OnFinishListener { public abstract void onFinish (); }
    
    private void showNext () {
        // finished is local to each call, so in the recursive walk only the innermost call that
        // runs off the end sets it, and the listener fires once.
        boolean finished = false;
        //showCurrent() return true if there is a valid announcement that shows
        if (!(items != null && index < items.size() && showCurrent())) {
            //switch to next if there are--
            if (null != items && index < items.size()) {
                // Example with three items where items 0 and 1 are read: indexes 0 and 1 both fail
                // showCurrent and are skipped, and index 2 is shown. If item 2 were read too,
                // index would reach 3, the size, and the else branch would finish.
                ++index;
                showNext();
            } else {//finish!
                setVisibility(View.GONE);
                finished = true;
            }
        }
        if (finished) {
            if (null != finishListener) {
                finishListener.onFinish();
            }
        }
    }
    /**
     * try to show the current indexed announcement
     * @return true if it does show
     */
    private boolean showCurrent () {
        if (null == items || items.size() == 0 || index >= items.size()) {
            setVisibility(View.GONE);
            return false;
        }
        setVisibility(View.VISIBLE);
        Announcement announcement = items.get(index);
        if (!database.isAnnouncementUnread(announcement.id)) {
            //not to be shown any more, just switch to next
            return false;
        }
        showItem(announcement);
        return true;
    }
    
    /**
     * Marks the current item read only when the user ticked the checkbox and the item is still
     * unread, so later setItems calls will skip it.
     */
    private void persistNoMore () {
        if (null == items) {
            return;
        }
        Announcement announcement = items.get(index);
        if (null == announcement) {
            return;
        }
        
        if (database.isAnnouncementUnread(announcement.id) && noMoreCheckBox.isChecked()) {
            database.markAnnouncementRead(announcement.id);
        }
    }

    public final void setOnFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }
}
