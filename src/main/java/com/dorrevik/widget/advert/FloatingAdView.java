/*
 * Builds a closable advert panel for a dialog supplied by the caller. The constructor inflates the
 * layout, fills in the title and picture, and sends the close control and the picture to one click
 * handler. Once the picture is measured, its height is fixed at two thirds of its width. Either
 * click stores the next time this advert's trigger may fire, under a key chosen by the trigger
 * type given at construction, and then dismisses the dialog. A picture click also opens the
 * advert's URL when one is set.
 */
package com.dorrevik.widget.advert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.to.Banner;
import com.dorrevik.util.Constants;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;

public final class FloatingAdView implements View.OnClickListener {

	private Context context;

	private LayoutInflater inflater;

	private BackPressDialog dialog;

	private Banner adv;

	/**
	 * Picks the key that a click writes: it is compared with Banner.TRIGGER_INIT and
	 * Banner.TRIGGER_LOGIN, and any other value falls through to the exit key.
	 */
	private int type;

	private View view;

	ImageView picView;

	Bitmap defaultBitmap;

	/**
	 * Lets the global-layout listener resize the picture only once; later layout passes leave it
	 * alone.
	 */
	boolean pendingLayout = true;


	public FloatingAdView(Context context,BackPressDialog dialog,Banner adv,int type) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);

		this.dialog = dialog;
		this.adv = adv;
		this.type = type; //init:1,login:2,exit:else
		
		// Decoded once here and shown whenever the loader delivers a null bitmap.
		defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.dcn_adv_default);
		
		initView();
	}

	public View getView(){
		return view;
	}

	private void initView(){
		view = inflater.inflate(R.layout.dcn_adv_layout, null);
		TextView titleView = (TextView)view.findViewById(R.id.dcn_adv_tv_title);
		view.findViewById(R.id.dcn_adv_fl_close).setOnClickListener(this);

		picView = (ImageView)view.findViewById(R.id.dcn_adv_iv_pic);
		picView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// setLayoutParams requests another layout, so without this flag every layout pass
				// would set the height again and trigger yet another pass.
				if(pendingLayout){
					final int width = picView.getMeasuredWidth();
					// Height is two thirds of the measured width, truncated to an int, e.g. 900 px
					// gives 600 and 100 px gives 66.
					int height = (int) ((width*2)/3.0f);
					// The cast assumes the picture's parent is a LinearLayout; any other parent
					// throws ClassCastException here.
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)picView.getLayoutParams();
					params.height = height;
					picView.setLayoutParams(params);
					pendingLayout = false;
				}
			}
		});
		picView.setScaleType(ImageView.ScaleType.FIT_XY);
		picView.setOnClickListener(this);

		// INVISIBLE rather than GONE, so the title keeps its space and the layout does not shift.
		if(TextUtils.isEmpty(adv.title)){
			titleView.setVisibility(View.INVISIBLE);
		}else{
			titleView.setText(adv.title);
			titleView.setVisibility(View.VISIBLE);
		}

		ImageLoader loader = new ImageLoader(context);
		ImageLoader.init();
		ImageLoader.setCacheDir(context.getCacheDir().getAbsolutePath());
		loader.load(adv.pic, new ImageLoader.ImageLoadListener() {
			
			@Override
			public void onImageLoaded(Bitmap bitmap, String url) {
				
				if(bitmap != null){
					picView.setImageBitmap(bitmap);
				}else{
					picView.setImageBitmap(defaultBitmap);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.dcn_adv_fl_close){
			// Closing postpones this trigger by one day, while a picture click postpones it by
			// two.
			final long time = nextTriggerTime(1);
			if(type == Banner.TRIGGER_INIT)
				Util.sharedPreferencesSave(Constants.INIT_NEXT_TRIGGER_TIME_KEY, time, context);
			else if(type == Banner.TRIGGER_LOGIN)
				Util.sharedPreferencesSave(Constants.LOGIN_NEXT_TRIGGER_TIME_KEY, time, context);
			else
				Util.sharedPreferencesSave(Constants.EXIT_NEXT_TRIGGER_TIME_KEY, time, context);
			dismissDialog();
		}else if(id == R.id.dcn_adv_iv_pic){
			final long time = nextTriggerTime(2);
			if(type == Banner.TRIGGER_INIT)
				Util.sharedPreferencesSave(Constants.INIT_NEXT_TRIGGER_TIME_KEY, time, context);
			else if(type == Banner.TRIGGER_LOGIN)
				Util.sharedPreferencesSave(Constants.LOGIN_NEXT_TRIGGER_TIME_KEY, time, context);
			else
				Util.sharedPreferencesSave(Constants.EXIT_NEXT_TRIGGER_TIME_KEY, time, context);
			// With an empty URL the time is still stored and the dialog still closes; only the
			// browser launch is skipped.
			if(!TextUtils.isEmpty(adv.url)){
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(adv.url);
				intent.setData(uri);
				context.startActivity(intent);
			}
			dismissDialog();
		}
	}
	
	/**
	 * Tolerates a null dialog and one that is already hidden.
	 */
	private void dismissDialog(){
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	// 当前时间加上 interval 天
	private static long nextTriggerTime(final int interval){
		// Adds whole days in milliseconds, e.g. interval 1 adds 86,400,000 and interval 2 adds
		// 172,800,000.
		return System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS*interval;
	}
}
