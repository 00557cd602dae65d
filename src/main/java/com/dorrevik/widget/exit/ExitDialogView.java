/*
 * Builds the content of an exit-confirmation dialog that shows either up to three menu shortcuts
 * or one exit advert, and reports the player's choice through an optional callback. The
 * constructor reads adverts from DatabaseUtil and keeps the first one flagged for the exit
 * trigger. populate then reads the menus and picks the visible group from that advert, the menu
 * count and a stored next-trigger time. One click handler covers the menu slots, the continue and
 * exit buttons, and the advert's close control and picture. Closing or tapping the advert swaps in
 * the menu group and pushes the stored time forward.
 */
package com.dorrevik.widget.exit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.Banner;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.util.Constants;
import com.dorrevik.util.FloatingMenuHelper;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

import java.util.List;

/**
 * 退出游戏对话框的内容视图：菜单入口或广告
 */
public final class ExitDialogView implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private View root;
    private View contentGroup;
    private View advGroup;
    /**
     * The container that is resized to two thirds of its width; advGroup is the container whose
     * visibility is toggled.
     */
    private ViewGroup adsGroup;
    private ImageView advPic;
    /**
     * Slot order: menu i from the database goes into the view with groupIds[i].
     */
    private int[] groupIds = new int[] {
            R.id.dcn_exit_fl_group_01,
            R.id.dcn_exit_fl_group_02,
            R.id.dcn_exit_fl_group_03
    };
    /**
     * Parallel to groupIds and filled in populate.
     */
    private View[] groupViews;
    
    private Bitmap iconDefault;

    private Bitmap advDefault;

    /**选中的广告*/
    private Banner selectedAdv;

    /**宽高自适应标志位*/
    private boolean pendingLayout = true;

    /**
     * May be null; every call is guarded.
     */
    private CallbackListener<String> callback;
    
    /**
     * Set only by the menu, continue and exit clicks, and true only after continue; advert clicks
     * leave it unchanged.
     */
    private boolean continued = false;

	public ExitDialogView(Context context, Dialog dialog, CallbackListener<String> callback) {
        this.context = context;
        this.dialog = dialog;
        this.callback = callback;
        iconDefault = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.dcn_floating_menu_default_icon);
        advDefault = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.dcn_adv_default);
        final List<Banner> adverts = DatabaseUtil.getInstance(this.context).getAdverts();
        for(Banner advert : adverts){
            // triggerPoint is a bit mask in which TRIGGER_EXIT marks the exit point. The first matching
            // advert in database order wins.
            if((advert.triggerPoint & Banner.TRIGGER_EXIT) != 0){
                this.selectedAdv = advert;
                break;
            }
        }
		// Must run after selectedAdv is chosen, because populate reads it to decide which group to
		// show.
		populate();
	}

	private void populate() {
		this.root = LayoutInflater.from(context).inflate(R.layout.dcn_exit_main, null);
		this.adsGroup = (ViewGroup) root.findViewById(R.id.dcn_ads_group);
		adsGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Resizes the container once; setting layout params requests a new layout, so
				// without the flag each pass would repeat the work.
				if(pendingLayout){
					final int width = adsGroup.getMeasuredWidth();
					// e.g. a measured width of 600 gives a height of 400.
					int height = (int) ((width*2)/3.0f);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)adsGroup.getLayoutParams();
					params.height = height;
					adsGroup.setLayoutParams(params);
					pendingLayout = false;
				}
			}
		});

		this.contentGroup = root.findViewById(R.id.dcn_exit_ll_content_group);

		groupViews = new View[groupIds.length];
		for (int i = 0; i < groupIds.length; i++) {
			groupViews[i] = root.findViewById(groupIds[i]);
		}
		this.root.findViewById(R.id.dcn_exit_btn_continue).setOnClickListener(this);
		this.root.findViewById(R.id.dcn_exit_btn_exit).setOnClickListener(this);

		this.advGroup = root.findViewById(R.id.dcn_exit_rl_adv_group);
		this.advPic = (ImageView)root.findViewById(R.id.dcn_exit_iV_adv_pic);
		this.advPic.setOnClickListener(this);
		root.findViewById(R.id.dcn_exit_fl_adv_close).setOnClickListener(this);

		// 取得保存的菜单列表

		List<FloatMenu> menuList = DatabaseUtil.getInstance(context).getMenus(2);
		final int count = menuList.size();
		// Extra menus are dropped: 5 menus fill three slots, and 2 menus fill slots 0 and 1 while
		// slot 2 keeps its layout state.
		int showCount = Math.min(groupIds.length, count);
		for (int i = 0; i < showCount; i++) {
			final FloatMenu menu = menuList.get(i);
			// A null entry leaves its slot unconfigured, with no tag and no listener, so onClick
			// never sees it.
			if (menu != null) {
				View group = groupViews[i];
				group.setVisibility(View.VISIBLE);
				group.setEnabled(true);
				// The tag is read back in onClick to decide the action.
				group.setTag(menu);
				group.setOnClickListener(this);
				ImageView icon = (ImageView) group.findViewById(android.R.id.icon);
				Util.loadBitmap(context, icon, menu.pic, iconDefault);
				TextView text = (TextView) group.findViewById(android.R.id.title);
				text.setText(menu.title);
			}
		}

		final long currentTime = System.currentTimeMillis();
		// Passing currentTime as the default makes an advert eligible when no time has been stored
		// yet.
		final long nextTriggerTime = Util.getFromSharedPreferences(Constants.EXIT_NEXT_TRIGGER_TIME_KEY,context, currentTime);

		// The advert wins when its wait has passed or there are no menus. For example, after a
		// close stores now plus one day, a dialog built within that day shows the menus if any
		// exist, but still shows the advert if the count is 0.
		if(selectedAdv != null && (currentTime >= nextTriggerTime || count == 0)){
            Util.loadBitmap(context, advPic, selectedAdv.pic, advDefault);
			advPic.setTag(selectedAdv);
            contentGroup.setVisibility(View.GONE);
            advGroup.setVisibility(View.VISIBLE);
        }else if(count != 0){
            contentGroup.setVisibility(View.VISIBLE);
            advGroup.setVisibility(View.GONE);
        }else{
            contentGroup.setVisibility(View.GONE);
            advGroup.setVisibility(View.GONE);
        }
	}

	public View getView() {
		return this.root;
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dcn_exit_fl_group_01
                || id == R.id.dcn_exit_fl_group_02
                || id == R.id.dcn_exit_fl_group_03) {

        	this.continued = false;
            // The tag is a FloatMenu on every slot that has this listener, because only populated
            // slots get one.
            final FloatMenu menu = (FloatMenu) v.getTag();
            // Action 3 opens SdkActivity at the user-centre position and action 6 at the floating
            // position; any other action uses the URL, or a coming-soon toast when the URL is
            // empty.
            if (3 == menu.action) {
                Intent intent = new Intent(context, SdkActivity.class);
                intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_USER_CENTER);
                context.startActivity(intent);
            }else if(6 == menu.action){
                Intent intent = new Intent(context, SdkActivity.class);
                intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_FLOATING);
                context.startActivity(intent);
            }else if(!TextUtils.isEmpty(menu.url)){
                 Intent intent = new Intent();
                 intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_WEB_TITLE);
                 intent.putExtra(SdkActivity.KEY_LINK_EXTRA,menu.url);
                 intent.putExtra(SdkActivity.KEY_TITLE_EXTRA,menu.title);
                 intent.setClass(context, SdkActivity.class);
                 context.startActivity(intent);
            }else{
                Util.showToast(context, context.getString(R.string.dcn_tip_coming_soon));
            }
            dismissDialog();
        } else if (id == R.id.dcn_exit_btn_continue) {
        	// Set before the dismiss and the callback, so anything they run already sees
        	// isContinued as true.
        	this.continued = true;
            dismissDialog();
            if(callback != null){
            	callback.callback(2002, "cancel exit.");
            }
        } else if (id == R.id.dcn_exit_btn_exit) {
        	this.continued = false;
        	dismissDialog();
        	// The floating menu is hidden before the callback reports code 2000.
        	FloatingMenuHelper.hide(context);
        	if(callback != null){
        		callback.callback(2000, "exit game.");
        	}
        } else if (id == R.id.dcn_exit_fl_adv_close) {

            // The dialog stays open and switches to the menu group.
            contentGroup.setVisibility(View.VISIBLE);
            advGroup.setVisibility(View.GONE);
            final long time = nextTriggerTime(1);
            // Only the exit key is written here, and a close postpones the advert by one day.
            Util.sharedPreferencesSave(Constants.EXIT_NEXT_TRIGGER_TIME_KEY, time, context);

        } else if(id == R.id.dcn_exit_iV_adv_pic){
            // The tag is set in populate only when the advert is shown, so a null tag skips the
            // browser launch.
            final Banner advert = (Banner)v.getTag();
		    if(advert != null && !TextUtils.isEmpty(advert.url)){
			    Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(advert.url);
                intent.setData(uri);
                context.startActivity(intent);
		    }

            contentGroup.setVisibility(View.VISIBLE);
            advGroup.setVisibility(View.GONE);
            // A tapped advert waits two days, one more than a closed one.
            final long time = nextTriggerTime(2);
            Util.sharedPreferencesSave(Constants.EXIT_NEXT_TRIGGER_TIME_KEY, time, context);
        }
    }

    public boolean isContinued() {
    	return continued;
    }

    private void setContinued(boolean continued) {
    	this.continued = continued;
    }

    private void dismissDialog(){
    	if(dialog != null){
    		dialog.dismiss();
    	}
    }
    
	// 当前时间加上 interval 天
	private static long nextTriggerTime(final int interval){
		// interval days in milliseconds added to now, e.g. 2 adds 172,800,000.
		return System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS*interval;
	}
}
