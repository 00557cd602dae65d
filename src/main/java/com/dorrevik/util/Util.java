/*
 * Static helpers shared across the SDK: screen metrics scaled against a 480x800 portrait baseline,
 * persistence of the user session, settings and floating-menu configuration, toasts with a
 * token-error dialog, image loading, and small parsers for URLs, phone numbers and emails. Screen
 * values live in static fields that init fills lazily the first time a getter finds them unset,
 * and every later scale, text-size and dip conversion reads those cached values. Most key/value
 * helpers share the private preferences file "PREFS_NAME". Floating-menu lists are stored in
 * "float_menu_content" as '#'-joined strings, and drag-icon URLs in "float_drogues". Every toast
 * passes through the token-error check first, so an open token-error dialog suppresses them.
 */
package com.dorrevik.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.android.base.image.ImageRequest;
import com.dorrevik.android.base.image.ImageResponseListener;
import com.dorrevik.android.base.image.ImageFetcher;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.request.RequestManager;
import com.dorrevik.to.Banner;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.to.UserTO;
import com.dorrevik.ui.login.LoginPanel;
import com.dorrevik.ui.ucenter.TokenErrorDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * All state here is static and process-wide; cached screen values are not refreshed unless init is
 * called again.
 */
public class Util {
	/**
	 * -1 marks "not measured yet"; the getters treat any value of 0 or below as unset and call
	 * init.
	 */
	public static int SCREEN_WIDTH = -1;
	public static int SCREEN_HEIGHT = -1;
	
	private static float SCALE_X = -1;
	private static float SCALE_Y = -1;
	
	/**
	 * Only init sets this, so dip2px(int), px2dip(int) and getTextSize depend on init having run
	 * first, directly or through one of the screen getters.
	 */
	private static float DENSITY = -1;
	
	private static Bitmap DEFAULT_USER_ICON;
	
	private static Bitmap DEFAULT_GAME_ICON;
	
	/**
	 * Filled by getDrawables on a background thread, one entry per menu in menu order, with null
	 * where a download failed so indices stay aligned.
	 */
	public static List<Drawable> mPicDrawables = new ArrayList<Drawable>();
	public static List<Drawable> mPicPressDrawables = new ArrayList<Drawable>();
	
	
	
	/**
	 * Returns the cached width factor, measuring the screen only when nothing positive is cached
	 * yet.
	 */
	public static float getSCALE_X(Context context) {
		if (SCALE_X > 0) {
			return SCALE_X;
		}
		
		init(context);
		
		return SCALE_X;
	}
	
	public static float getSCALE_Y(Context context) {
		if (SCALE_Y > 0) {
			return SCALE_Y;
		}
		
		init(context);
		
		return SCALE_Y;
	}
	
	/**
	 * Reads the current display metrics and normalises them to portrait, so a device gives the
	 * same values whichever way it is held.
	 */
	public static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;
		
		// Swapping makes SCREEN_WIDTH always the shorter side, e.g. 1920x1080 in landscape becomes
		// 1080x1920.
		if (SCREEN_WIDTH > SCREEN_HEIGHT) {
			int temp = SCREEN_WIDTH;
			SCREEN_WIDTH = SCREEN_HEIGHT;
			SCREEN_HEIGHT = temp;
		}
		
		DENSITY = metrics.density;
		
        // Factors relative to a 480x800 baseline: 1080x1920 gives SCALE_X 2.25 and SCALE_Y 2.4.
        SCALE_X = SCREEN_WIDTH / 480f;
        SCALE_Y = SCREEN_HEIGHT / 800f;
	}
	
	/**
	 * Adds 0.5 before truncating to round to the nearest pixel: 10 dips at density 2.75 gives 27.5
	 * + 0.5 = 28.
	 */
	public static int dip2px(final int dips) {
		return (int) (dips * DENSITY + 0.5f);
	}
	
	public static int px2dip(final int px) {
		return (int) (px / DENSITY + 0.5f);
	}

	/**
	 * Scales a baseline-480 size by the width factor only: 100 on a 1080-wide screen becomes 225.
	 */
	public static int getInt(Context context, int num) {
		return getIntForScaleX(context, num);
	}
	
	private static int getIntForScaleX(Context context, int num) {
		return (int) (getSCALE_X(context) * num);
	}
	
	public static int getScreenWidth(Context context) {
		if (SCREEN_WIDTH > 0) {
			return SCREEN_WIDTH;
		}
		
		init(context);
		
		return SCREEN_WIDTH;
	}

	public static int getScreenHeight(Context context) {
		if (SCREEN_HEIGHT > 0) {
			return SCREEN_HEIGHT;
		}
		
		init(context);
		
		return SCREEN_HEIGHT;
	}

	/**
	 * Any orientation other than landscape, including an undefined one, counts as portrait.
	 */
	public static boolean isPortrait(Context context) {
		if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
			return true;
		return false;
	}

	/**
	 * Java evaluates operands left to right, so getSCALE_X runs (and may call init) before DENSITY
	 * is read. Example: width 1080, density 3, num 20 gives 20 * 2.25 / 3 = 15.
	 */
	public static int getTextSize(Context context, int num) {
		return (int) (num * getSCALE_X(context) / DENSITY);
	}

	public static int getColor(Context context, int id) {
		return context.getResources().getColor(id);
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name, and getColor(0) then throws
	 * Resources.NotFoundException.
	 */
	public static int getColor(Context context, String name) {
		return context.getResources().getColor(getColorId(context, name));
	}

	/**
	 * Stores the member id under both "dj_mid" and the current-user key; getUserTO reads back only
	 * "dj_mid", and grade and vip are read back as ints with default 0.
	 */
	public static void saveUser(Context context, UserTO userTO) {
		sharedPreferencesSave("dj_mid", userTO.memberId + "", context);
		sharedPreferencesSave(Constants.CURRENT_USER_ID_KEY, userTO.memberId + "", context);
		sharedPreferencesSave("dj_username", userTO.userName, context);
		sharedPreferencesSave("dj_nickName", userTO.nickName, context);
		sharedPreferencesSave("dj_token", userTO.token, context);
		sharedPreferencesSave("dj_channel_url", userTO.channelUrl, context);
		sharedPreferencesSave("dj_forum_url", userTO.forumUrl, context);
		sharedPreferencesSave("dj_grade", userTO.grade, context);
		sharedPreferencesSave("dj_vip", userTO.vip, context);
		sharedPreferencesSave(context, "dj_isBindMobile", userTO.isBindMobile);
		
		// Each login resets the floating-setting choice to -1, the same default
		// getFloatingSettingRadioId returns when nothing is stored.
		sharedPreferencesSave("dj_currentRadioId", -1, context);
	}
	
	/**
	 * Always returns a new object; string fields that were never saved come back as "", never
	 * null.
	 */
	public static UserTO getUserTO(Context context) {
		UserTO userTO = new UserTO();
		// The default "0" makes a missing id parse to 0; a stored non-numeric id would throw
		// NumberFormatException.
		userTO.memberId = Long.parseLong(getFromSharedPreferences("dj_mid", context, "0"));
		userTO.userName = getFromSharedPreferences("dj_username", context);
		userTO.nickName = getFromSharedPreferences("dj_nickName", context);
		userTO.token = getFromSharedPreferences("dj_token", context);
		userTO.channelUrl = getFromSharedPreferences("dj_channel_url", context);
		userTO.forumUrl = getFromSharedPreferences("dj_forum_url", context);
		userTO.grade = getFromSharedPreferences("dj_grade", context, 0);
		userTO.vip = getFromSharedPreferences("dj_vip", context, 0);
		userTO.isBindMobile = getFromSharedPreferences(context, "dj_isBindMobile", false);
		
		return userTO;
	}

	/**
	 * Putting null for a key removes it, so afterwards the id reads as 0 and the names and token
	 * as "". The URLs, grade, vip, mobile flag and current-user key are left as they were.
	 */
	public static void cleanUserTO(Context context) {
		sharedPreferencesSave("dj_mid", null, context);
		sharedPreferencesSave("dj_username", null, context);
		sharedPreferencesSave("dj_nickName", null, context);
		sharedPreferencesSave("dj_token", null, context);
	}

	/**
	 * Both a stored non-empty token and the static LoginPanel.loggedIn flag are required; a token
	 * left over from an earlier process is not enough on its own.
	 */
	public static boolean isLogined(Context context) {
		UserTO to = getUserTO(context);

		if (to != null && !TextUtils.isEmpty(to.token) && LoginPanel.loggedIn) {
			return true;
		}
		return false;
	}

	/**
	 * Time of the last "no network" toast; 0 initially, so the first failure always shows it.
	 */
	private static long lastShowTime;
	
	/** 
	 * if no internet, prompt to user and return false , else return true 
	 */
	public static boolean checkNet(Context context) {
		if (hasConnectedNetwork(context)) {
			return true;
		}
		// Throttles the warning to at most one toast every 3 seconds, while still returning false
		// on every call.
		if ((System.currentTimeMillis() - lastShowTime) > 3000) {
			showToast(context, "无网络连接...");
			lastShowTime = System.currentTimeMillis();	
		}
		return false;
	}

	/** Check if there is any connectivity */
	public static boolean hasConnectedNetwork(Context context) {
		// True whenever the system reports an active network; its connection state is not queried
		// further.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null || cm.getActiveNetworkInfo() == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * A token-error message opens the dialog instead, and nothing is toasted while such a dialog
	 * is already showing.
	 */
	public static void showToast(Context context, String text) {
		if (!showTokenError(context, text)) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();			
		}
	}
	
	public static boolean showTokenError(Context context, String text) {
		String err = context.getString(R.string.dcn_token_error);
		Dialog dialog = TokenErrorDialog.getCurrent();
		// Checked before comparing the text, so while a token-error dialog is open every message
		// is swallowed and reported as handled.
		if (dialog != null && dialog.isShowing()) {
			return true;
		}
		// Only an exact match with the dcn_token_error string opens a new dialog.
		if (err.equals(text)) {
			dialog = new TokenErrorDialog(context, R.style.dcn_dialog_login);
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The dialog width is an integer resource scaled by the screen width factor, like
			// other sizes from getInt.
			lp.width = getInt(context, context.getResources().getInteger(R.integer.dcn_dialog_width_scale_large));
			dialog.getWindow().setAttributes(lp);
			dialog.show();
			return true;
		}
		return false;
	}

	public static void showToastLong(Context context, String text) {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static Bitmap getUserDefaultIcon(Context context) {
		// Decoded once and cached, and decoded again if someone recycled the cached bitmap.
		if (DEFAULT_USER_ICON == null || DEFAULT_USER_ICON.isRecycled()) {
			DEFAULT_USER_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.dcn_icon_user);
		}
		return DEFAULT_USER_ICON;
	}
	
	public static Bitmap getGameDefaultIcon(Context context) {
		if (DEFAULT_GAME_ICON == null || DEFAULT_GAME_ICON.isRecycled()) {
			DEFAULT_GAME_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.dcn_icon_default);
		}
		return DEFAULT_GAME_ICON;
	}
	
	/**
	 * The view's tag holds its current ImageRequest, so a reused view (such as a list row) cancels
	 * its previous load before starting one for the new URL. An empty URL returns early and leaves
	 * the view's current image and tag untouched.
	 */
	public static void loadBitmap(final Context context, final ImageView imageView, final String url, Bitmap defaultBitmap) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		final ImageFetcher imageFetcher = RequestManager.getInstance(context).getImageLoader();
		// The tag must be null or an ImageRequest, or this cast throws ClassCastException.
		ImageRequest imgRequest = (ImageRequest) imageView.getTag();
		if (imgRequest != null && imgRequest.getListener() != null) {
			imgRequest.cancel();
		}
		imgRequest = imageFetcher.get(url, defaultBitmap, new ImageResponseListener(imageFetcher, url, 
				url, null) {
			@Override
			public void onResponse(ImageRequest response) {
				Bitmap bitmap = response.getBitmap();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		// When the fetcher already holds the bitmap it is shown at once, without waiting for the
		// listener.
		Bitmap cacheBitmap = imgRequest.getBitmap();
		if (cacheBitmap != null) {
			imageView.setImageBitmap(cacheBitmap);
		}
		// Stored last so the next call on this view can find and cancel this request.
		imageView.setTag(imgRequest);
	}
	
	/**
	 * Reads the "channel" property from the raw module resource. Any failure while opening or
	 * loading it falls back to "dj", but a file without that property returns null.
	 */
	public static String getPackageChannel(Context context) {
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.module);
			Properties p = new Properties();
			try {
				p.load(inputStream);
			} finally {
				inputStream.close();
			}
			return p.getProperty("channel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "dj";
	}

	/**
	 * Null input yields "" rather than a hash.
	 */
	public static String md5(String src) {
		if (src == null) {
			return "";
		}
		return Md5Util.md5(src);
	}

	/**
	 * Whole-string match of one or more 1s, one or more digits, then exactly nine digits, so at
	 * least 11 digits starting with 1: "13800000000" passes, "1380000000" (10 digits) fails.
	 */
	public static boolean isPhone(String phoneNum) {
		if (!TextUtils.isEmpty(phoneNum) && phoneNum.matches("1+[0-9]+[0-9]{9}"))
			return true;
		return false;
	}

	public static boolean isEmail(String email) {
		if (!TextUtils.isEmpty(email) && email
				.matches("^[-_A-Za-z0-9.]+@([_A-Za-z0-9]+\\.)+[A-Za-z0-9]{2,3}$"))
			return true;
		return false;
	}

	/**
	 * Splits on '&' and then '=', keeping only pieces with exactly one key and one value.
	 */
	public static Bundle decodeUrl(String query) {
		Bundle params = new Bundle();
		if (query != null) {
			String array[] = query.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				// In "a=1&b&c=x=y&d=" only "a" survives: "b" and "d=" give one part and "c=x=y"
				// gives three. A later duplicate key overwrites an earlier one.
				if (v.length == 2) {
					params.putString(URLDecoder.decode(v[0]),
							URLDecoder.decode(v[1]));
				}
			}
		}
		return params;
	}

	/**
	 * url must be non-null. A malformed URL yields an empty Bundle instead of an exception.
	 */
	public static Bundle parseUrl(String url) {
		url = url.replace("djconnect", "http");
		try {
			URL u = new URL(url);
			Bundle b = decodeUrl(u.getQuery());
			// Fragment parameters are added after query parameters, so on a duplicate key the
			// fragment value wins.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}

	/**
	 * Posting to the main looper lets this be called from background threads; each call creates
	 * its own Handler.
	 */
	public static void alert(final Context context, final String text) {
		Handler mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		};
		mHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Every value is written with putString; a non-string entry makes getString return null, which
	 * removes that key instead.
	 */
	public static void sharedPreferencesSave(Bundle values, Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (String key : values.keySet()) {
			editor.putString(key, values.getString(key));
		}
		editor.commit();
	}

	/**
	 * All writers use commit, which writes synchronously; a null value removes the key.
	 */
	public static void sharedPreferencesSave(String key, String value,
			Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void sharedPreferencesSave(String key, long value,
			Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void sharedPreferencesSave(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(
				"PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static void sharedPreferencesSave(String key, int value,
			Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"PREFS_NAME", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
			
	/**
	 * The stored value must have been written as an int, otherwise getInt throws
	 * ClassCastException.
	 */
	public static int getFromSharedPreferences(String key, Context context, int defVal) {
		SharedPreferences settings = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		if (settings == null) {
			return defVal;
		}
		return settings.getInt(key, defVal);
	}
	
	public static long getFromSharedPreferences(String key, Context context, long defVal) {
		SharedPreferences settings = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		if (settings == null) {
			return defVal;
		}
		Long value = settings.getLong(key, defVal);
		if (value == null) {
			value = 0l;
		}
		return value;
	}

	public static String getFromSharedPreferences(String key, Context context, String defVal) {
		SharedPreferences settings = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		if (settings == null) {
			return defVal;
		}
		return settings.getString(key, defVal);
	}

	public static boolean getFromSharedPreferences(Context context, String key, boolean defVal) {
		SharedPreferences settings = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		if (settings == null) {
			return defVal;
		}
		return settings.getBoolean(key, defVal);
	}
	
	/**
	 * Missing keys read as "", while a null preferences object would give null.
	 */
	public static String getFromSharedPreferences(String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		if (settings == null) {
			return null;
		}
		return settings.getString(key, "");
	}

	public static void sharedPreferencesRemove(String key, Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"PREFS_NAME", Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * These lookups return 0 when no resource of that name and type exists in the app package.
	 */
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getStyleId(Context context, String name) {
		return context.getResources().getIdentifier(name, "style", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
	
	public static int getColorId(Context context, String name) {
		return context.getResources().getIdentifier(name, "color", context.getPackageName());
	}
	
	public static int getRawId(Context context, String name) {
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}
	
	private static long lastClickTime = 0;
	
	/**
	 * One timestamp is shared by every caller. Only accepted clicks update it, so the 500 ms
	 * window runs from the last accepted click: clicks at 0, 300 and 600 ms give false, true,
	 * false.
	 */
	public static boolean isFastDoubleClick() {
	    long time = System.currentTimeMillis();   
	    long timeD = time - lastClickTime;
	    // A zero or negative gap, as on the same millisecond or after a clock change, counts as a
	    // new click.
	    if (0 < timeD && timeD < 500) {   
	        return true;   
	    }   
	    lastClickTime = time;   
	    return false;   
	}
	
	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		// Reads the live density on each call instead of the cached DENSITY, so it works before
		// init.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dipValue){
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dipValue * scale + 0.5f); 
	}
	
	public static int px2sp(Context context, float pxValue) {
		// scaledDensity includes the user's font-size setting, so sp conversions change with it
		// while dp ones do not.
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f); 
	}
	
	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f); 
	}
	
	/**
	 * Downloads each menu's normal image and then each pressed image on one new thread. Results
	 * are appended to the static lists, never cleared, so repeated runs grow them.
	 */
	private static void getDrawables(Context context, final List<FloatMenu> menus){
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                for(int i = 0; i < menus.size(); i++){
                    
                    Drawable drawable = null;
                    try {
                        drawable = Drawable.createFromStream(new URL(menus.get(i).pic).openStream(), null);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Null is added on failure so index i still matches menus.get(i).
                    mPicDrawables.add(drawable);
                }
                
                for(int i = 0; i < menus.size(); i++){
                    
                    Drawable drawable = null;
                    try {
                        drawable = Drawable.createFromStream(new URL(menus.get(i).picPress).openStream(), null);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mPicPressDrawables.add(drawable);
                }
            }
        }).start();
    }
	/**
	 * Copies the stored list; with nothing saved it holds a single empty string, not zero
	 * elements.
	 */
	public static List<String> getDroguesUrl(Context ctx){
		List<String> droguesUrl = new ArrayList<String>();
		List<String> droguePic = getSharedPreference(ctx, "dj_drogue");
		for(int i = 0; i < droguePic.size(); i++){
			droguesUrl.add(droguePic.get(i));
		}
        return droguesUrl;
	}
	public static List<String> getFloatMenusPicUrl(Context ctx){
		List<String> menusPicUrl = new ArrayList<String>();
		List<String> menusPic = getSharedPreference(ctx, "dj_pic");
		for(int i = 0; i < menusPic.size(); i++){
			menusPicUrl.add(menusPic.get(i));
		}
		return menusPicUrl;
	}
	public static List<String> getFloatMenusPicPressUrl(Context ctx){
		List<String> menusPicPressUrl = new ArrayList<String>();
		List<String> menusPicPress = getSharedPreference(ctx, "dj_pic_press");
		for(int i = 0; i < menusPicPress.size(); i++){
			menusPicPressUrl.add(menusPicPress.get(i));
		}
		return menusPicPressUrl;
	}
    /**
     * Rebuilds menus from six parallel '#'-joined lists, using index i of each list for menu i, so
     * all lists need at least as many entries as the action list.
     */
    public static List<FloatMenu> getFloatMenusTo(Context ctx){
        List<FloatMenu> menus = new ArrayList<FloatMenu>();
        List<String> action = getSharedPreference(ctx, "dj_action");
        List<String> pics = getSharedPreference(ctx, "dj_pic");
        List<String> picPresses = getSharedPreference(ctx, "dj_pic_press");
        List<String> urls = getSharedPreference(ctx, "dj_url");
        List<String> titles = getSharedPreference(ctx, "dj_title");
        List<String> supports = getSharedPreference(ctx, "dj_support");
        // An empty first action (nothing saved yet) means no menus.
        if(TextUtils.isEmpty(action.get(0))){
            return menus;
        }
        for(int i = 0; i < action.size(); i++){
            FloatMenu menu = new FloatMenu();
            // A non-numeric action or support value throws NumberFormatException.
            menu.action = Integer.parseInt(action.get(i));
            menu.pic = pics.get(i);
            menu.picPress = picPresses.get(i);
            menu.url = urls.get(i);
            menu.title = titles.get(i);
            menu.support =  supports.get(i);
            // Only menus whose support value is 1 are returned; the others are read and then
            // dropped.
            if(1 == Integer.parseInt(menu.support)){
                menus.add(menu);
            }
        }
        
        return menus;
    }
	/**
	 * Reads from "float_menu_content", not "PREFS_NAME", splitting the stored string on '#'.
	 */
	public static ArrayList<String> getSharedPreference(Context ctx, String key){
		ArrayList<String> toReturn = new ArrayList<String>();
		SharedPreferences settings = ctx.getSharedPreferences("float_menu_content", Context.MODE_PRIVATE);
	        
        String contentValues = settings.getString(key, "");
        
        // String.split drops trailing empty strings, so "a#b#" gives [a, b], "a##b#" gives [a, "",
        // b], and a missing key ("") gives [""].
        String str[] = contentValues.split("#");
        for(int i = 0; i < str.length; i++){
        	toReturn.add(str[i]);
        }
		return toReturn;
		
	}
	/*
	 * 获取持久化保存的拖拽图片地址
	 * */
	public static HashMap<String, String> getDrogueUrls(Context ctx){
		HashMap<String, String> droguesMap = new HashMap<String, String>();
		// Seven fixed state keys; missing ones map to "".
		SharedPreferences prefs = ctx.getSharedPreferences("float_drogues", Context.MODE_PRIVATE);
		droguesMap.put("normal", prefs.getString("normal", ""));
		droguesMap.put("peep_left", prefs.getString("peep_left", ""));
		droguesMap.put("peep_right", prefs.getString("peep_right", ""));
		droguesMap.put("hide_left", prefs.getString("hide_left", ""));
		droguesMap.put("hide_right", prefs.getString("hide_right", ""));
		droguesMap.put("stare_left", prefs.getString("stare_left", ""));
		droguesMap.put("stare_right", prefs.getString("stare_right", ""));
		return droguesMap;
	}
	/**
	 * A key absent from the map puts null, which removes the stored value so it reads back as "".
	 */
	public static void saveDroguesMaps(Context ctx, HashMap<String, String> droguesMap){
		SharedPreferences prefs = ctx.getSharedPreferences("float_drogues", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("normal", droguesMap.get("normal"));
		editor.putString("peep_left", droguesMap.get("peep_left"));
		editor.putString("peep_right", droguesMap.get("peep_right"));
		editor.putString("hide_left", droguesMap.get("hide_left"));
		editor.putString("hide_right", droguesMap.get("hide_right"));
		editor.putString("stare_left", droguesMap.get("stare_left"));
		editor.putString("stare_right", droguesMap.get("stare_right"));
		editor.commit();
	}
	/**
	 * A null list is ignored and leaves the stored value unchanged.
	 */
	public static void saveDrogues(Context ctx, List<String> droguesPic){
		if(droguesPic == null) return;
		String[] dout = new String[droguesPic.size()]; 
		for(int i = 0; i < dout.length; i++){
			dout[i] = droguesPic.get(i);
		}
		setSharedPreference(ctx, "dj_drogue", dout);
	}
	/**
	 * Writes the drag-icon map and then each menu field as a '#'-joined list of exactly
	 * menus.size() entries, the layout getFloatMenusTo reads back. An empty menu list stores "",
	 * which reads back as no menus.
	 */
	public static void saveFloatMenusTo(Context ctx, List<FloatMenu> menus, List<String> droguesPic, HashMap<String, String> droguesUrl){
	    int menusSize = menus.size();
		saveDroguesMaps(ctx, droguesUrl);
		
		String[] dout = new String[droguesPic.size()]; 
        
        String[] action = new String[menusSize];
        String[] pics = new String[menusSize];
        String[] picPresses = new String[menusSize];
        String[] urls = new String[menusSize];
        String[] titles = new String[menusSize];
        String[] support = new String[menusSize];
        
        for(int i = 0; i < dout.length; i++){
			dout[i] = droguesPic.get(i);
		}	
        
        for(int i = 0; i < menus.size(); i++){
        	action[i] = String.valueOf(menus.get(i).action);
        	pics[i] = menus.get(i).pic;
        	picPresses[i] = menus.get(i).picPress;
        	urls[i] = menus.get(i).url;
        	// An empty URL in the last slot would leave a trailing empty string that split drops,
        	// making the URL list shorter than the action list; a fixed default URL keeps the
        	// lengths equal.
        	if(TextUtils.isEmpty(urls[i])){
                urls[i] = "http://menu.example";
            }
        	titles[i] = menus.get(i).title;
        	support[i] = menus.get(i).support;
        }
        
        // Each setSharedPreference call commits separately, so the lists are not written as one
        // atomic update.
        setSharedPreference(ctx, "dj_drogue", dout);
        setSharedPreference(ctx, "dj_action", action);
        setSharedPreference(ctx, "dj_pic", pics);
        setSharedPreference(ctx, "dj_pic_press", picPresses);
        setSharedPreference(ctx, "dj_url", urls);
        setSharedPreference(ctx, "dj_title", titles);
        setSharedPreference(ctx, "dj_support", support);
	}
    
    public static void setSharedPreference(Context ctx, String key, String[] values){
		
    	StringBuilder sb = new StringBuilder();
    	SharedPreferences settings = ctx.getSharedPreferences("float_menu_content", Context.MODE_PRIVATE);
    	// A null array writes nothing, so the previous value for the key stays in place; an empty
    	// one stores "", which reads back like an absent key.
    	if(null != values){
    		for(String value:values){
    			// A null element is appended as the text "null", and any '#' inside a value would
    			// split it into extra entries when read.
    			sb.append(value).append("#");
    		}
    		
    		SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, sb.toString());
            editor.commit();
    		
    	}
		
	}
    
    /**
     * 保存当前悬浮按钮和设置状态
     * @param ctx 上下文
     * @param position 选择的消息提醒方式
     * @param noticeSys 系统消息提醒开关
     * @param noticeAct 活动消息提醒开关
     */
    public static void  saveFloatingSettingStatus(Context ctx ,int position, boolean noticeSys, boolean noticeAct){
        // Three separate commits; the two-argument overload below leaves the stored radio id
        // unchanged.
        sharedPreferencesSave("dj_currentRadioId", position, ctx);
        sharedPreferencesSave(ctx, "dj_isSysMsgChecked", noticeSys);
        sharedPreferencesSave(ctx, "dj_isActMsgChecked", noticeAct);
    }
    
    /**
     * 保存当前悬浮按钮和设置状态
     * @param ctx 上下文
     * @param noticeSys 系统消息提醒开关
     * @param noticeAct 活动消息提醒开关
     */
    
    public static void  saveFloatingSettingStatus(Context ctx ,boolean noticeSys, boolean noticeAct){
        sharedPreferencesSave(ctx, "dj_isSysMsgChecked", noticeSys);
        sharedPreferencesSave(ctx, "dj_isActMsgChecked", noticeAct);
    }
    
    /**
     * 获取选择的消息提醒方式id
     * @param ctx 上下文
     * @return 选择的消息提醒方式
     */
    public static int   getFloatingSettingRadioId(Context ctx){
        // -1 when never set, matching the value saveUser writes at login.
        return getFromSharedPreferences("dj_currentRadioId", ctx, -1);
    }
    
    public static void   setFloatingSettingRadioId(Context ctx,int position){
        sharedPreferencesSave("dj_currentRadioId", position, ctx);
    }
    /**
     * 获取系统消息提醒开关状态
     * @param ctx 上下文
     * @return 系统消息提醒开关
     */
    public static boolean   getFloatingSettingSysMsgChecked(Context ctx){
        // Both notice switches default to on when never saved.
        return getFromSharedPreferences(ctx, "dj_isSysMsgChecked", true);
    }
    /**
     * 获取活动消息提醒开关状态
     * @param ctx 上下文
     * @return 活动消息提醒开关
     */
    public static boolean   getFloatingSettingActMsgChecked(Context ctx){
        return getFromSharedPreferences(ctx, "dj_isActMsgChecked", true);
    }
    
    
    
    /**
     * 保存消息推送是否已成功注册
     * */
    public static void   saveFloatIconRegisterStatus(Context ctx, boolean isReg){
        sharedPreferencesSave(ctx, "dj_isRegister", isReg);
    }
    /**
     * 获取消息推送是否已成功注册
     * */
    public static boolean   getFloatIconRegisterStatus(Context ctx){
        // Defaults to false until a registration is saved.
        return getFromSharedPreferences(ctx, "dj_isRegister", false);
    }
    
    /**
     * 保存动态版本号
     * @param version
     */
    public static void saveDynamicVersion(Context ctx, String version){
    	sharedPreferencesSave("dj_sov", version, ctx);
    }
    
    /**
     * 获取动态版本号
     * @return version
     */
    public static String getDynamicVersion(Context ctx){
    	// Returns "" when no version has been saved.
    	return getFromSharedPreferences("dj_sov", ctx);
    }
    
    /**
     * Shows at most one advert for a trigger point, reading that point's next allowed time without
     * updating it.
     */
    public static void showAdv(Context context, int point) {
		
    	long showTime;
    	final long currentTimeMillis = System.currentTimeMillis();
    	// Missing times default to now, so an unset point is eligible at once. Any point other
    	// than init or login uses the exit key.
    	if (point == Banner.TRIGGER_INIT) {
    		showTime = getFromSharedPreferences(Constants.INIT_NEXT_TRIGGER_TIME_KEY, context, currentTimeMillis);
    	} else if (point == Banner.TRIGGER_LOGIN) {
    		showTime = getFromSharedPreferences(Constants.LOGIN_NEXT_TRIGGER_TIME_KEY, context, currentTimeMillis);
    	} else {
    		showTime = getFromSharedPreferences(Constants.EXIT_NEXT_TRIGGER_TIME_KEY, context, currentTimeMillis);
    	}
    	Banner banner = null;
    	// The adverts list is only queried when the stored time has been reached.
    	if (currentTimeMillis >= showTime) {
    		List<Banner> advList = DatabaseUtil.getInstance(context).getAdverts();
    		for (Banner adv : advList) {
    			// triggerPoint is a bitmask; the first advert in database order sharing any bit
    			// with point is chosen.
    			if ((adv.triggerPoint & point) != 0) {
    				banner = adv;
    				break;
    			}
    		}
    	}
		if (banner != null && !TextUtils.isEmpty(banner.pic)) {
			final Banner adv = banner;
			ImageLoader loader = new ImageLoader(context);
			// Set up on every call so the cache directory is in place before load runs.
			ImageLoader.init();
			ImageLoader.setCacheDir(context.getCacheDir().getAbsolutePath());
			loader.load(banner.pic, new ImageLoader.ImageLoadListener() {
				@Override
				public void onImageLoaded(Bitmap bitmap, String url) {
					// The activity opens only after the picture loads successfully, and receives
					// the advert, its position tag and the trigger point.
					if (bitmap != null) {
						Intent i = new Intent();
						i.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_ADV);
						i.putExtra(SdkActivity.KEY_ADV_EXTRA, adv);
						i.putExtra(SdkActivity.KEY_POINT_EXTRA, point);
						i.setClass(context, SdkActivity.class);
						context.startActivity(i);
					}
				}
			});
		}
    }
    
    /**
     * Runtime API-level checks compared against the named platform versions.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
    
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    
    
    
    
}
