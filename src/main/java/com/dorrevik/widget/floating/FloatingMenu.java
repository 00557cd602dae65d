/*
 * Shows a dialog with a single scrolling row of menu entries, the user's name, an LV/VIP line and
 * a logout button, placed beside the floating icon. The static loadMenuItems must run first: on a
 * background thread it fills the shared menuItems list and parallel icon and URL lists, then
 * requests every normal icon and, once all normal callbacks have arrived, every pressed icon. The
 * adapter reads those static lists by position to build each entry's pressed and normal
 * background. Item clicks turn action codes or URLs into SdkActivity intents. Showing the dialog
 * cancels the floating icon's timers, and dismissing it resets the icon.
 */
package com.dorrevik.widget.floating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.dorrevik.activity.SdkActivity;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.request.UrlBuilder;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing the floating menu entries, the user's name and level, and a
 * logout button.
 */
public final class FloatingMenu extends BackPressDialog implements View.OnClickListener {
	private static ImageLoader imageLoader;
	private TextView userNameView;
	Context context;
	private HorizontalScrollView scrollView;
	private GridView gridView;
	private MenuAdapter adapter;
	private TextView vipLevelView;
	private Button logoutButton;
	/**
	 * Icon 宽度
	 */
	private int itemWidth;
	// 图标之间的空隙
	private int itemSpacing;
	private View menuLayout;

	/**
	 * Parallel lists indexed like menuItems; the icon lists start with the default bitmap in every
	 * slot, and slots are replaced as downloads finish.
	 */
	private static List<Bitmap> normalIcons = new ArrayList<Bitmap>();
	private static List<Bitmap> pressedIcons = new ArrayList<Bitmap>();
	private static List<String> normalIconUrls = new ArrayList<String>();
	private static List<String> pressedIconUrls = new ArrayList<String>();
	static List<FloatMenu> menuItems;
	private List<FloatMenu> forumItems = new ArrayList<FloatMenu>();
	/**
	 * Counts normal-icon callbacks, including failed ones, in the current load round; it is reset
	 * to 0 once the pressed round is requested.
	 */
	private static int loadedCount = 0;
	/**
	 * Static, so it is shared by all menus; initViews sets it from FloatingIcon, and getView reads
	 * it to show the badge on the action-3 entry.
	 */
	private static boolean showNewMsg = false;

	private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			FloatingIcon.getInstance().resetToNormal();
		}
	};

	private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

		@Override
		public void onShow(DialogInterface dialog) {
			FloatingIcon.getInstance().cancelTimers();
		}
	};

	/**
	 * load menu items, using background thread.
	 * 
	 * @param context
	 */
	public static void loadMenuItems(final Context context) {
		// Replaced on every call; the static loadImages uses this instance from its callbacks.
		imageLoader = new ImageLoader(context);
		ImageLoader.init();
		ImageLoader.setCacheDir(context.getCacheDir().getAbsolutePath());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Clears the previous round so the new lists line up index by index with the
				// freshly read menuItems and the count starts from zero.
				if (!normalIcons.isEmpty() || !pressedIcons.isEmpty()) {
					loadedCount = 0;
					normalIcons.clear();
					pressedIcons.clear();
				}
				if (!normalIconUrls.isEmpty() || !pressedIconUrls.isEmpty()) {
					normalIconUrls.clear();
					pressedIconUrls.clear();
				}
				if (null != menuItems && !menuItems.isEmpty()) {
					menuItems.clear();
				}
				// One shared default bitmap fills every slot so getView has a bitmap at each
				// position before any download finishes.
				final Bitmap defaultBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.dcn_floating_menu_default_icon);
				menuItems = DatabaseUtil.getInstance(context).getMenus(1);
				for (int i = 0; i < menuItems.size(); i++) {
					normalIcons.add(i, defaultBitmap);
					pressedIcons.add(i, defaultBitmap);
					normalIconUrls.add(i, menuItems.get(i).pic);
					pressedIconUrls.add(i, menuItems.get(i).picPress);
				}
				// Only the normal icons are requested here; the pressed ones are chained from
				// onNormalIconLoaded.
				loadImages(context, normalIconUrls, true);
			}
		}).start();
	}

	public FloatingMenu(Context context, int theme) {
		super(context, theme);
		this.context = context;

		itemWidth = Util.getInt(this.context, 40);
		itemSpacing = Util.getInt(this.context, 15);
		// Reads the forum entries, which only isForumLink consults, and re-reads the shared
		// menuItems without waiting for the result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				forumItems = DatabaseUtil.getInstance(FloatingMenu.this.context)
						.getMenus(4);
				menuItems = DatabaseUtil.getInstance(FloatingMenu.this.context).getMenus(1);
			}
		}).start();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Order matters: the views must exist before the adapter is attached, and adjustLocation
		// sets the background on menuLayout, which initViews looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcn_float_menu_new);
		initViews();
		initAdapter();
		bindItemClick();
		adjustLocation();
	}

	private void initViews() {
		gridView = (GridView) findViewById(R.id.dcn_floating_menu_gridview);
		scrollView = (HorizontalScrollView) findViewById(R.id.dcn_floating_horizontal_scroll_view);
		scrollView.setHorizontalScrollBarEnabled(false);
		menuLayout = findViewById(R.id.dcn_floating_menu_ly);
		userNameView = (TextView) findViewById(R.id.dcn_floating_menu_user_name);

		userNameView.setOnClickListener(this);
		UserTO userTO = Util.getUserTO(context);
		userNameView.setText(userTO.userName);
		// LV.Grade VIP.Level
		vipLevelView = (TextView) findViewById(R.id.dcn_floating_menu_level_vip);
		// Example: grade 3 and vip 2 give "LV3 VIP2"; grade -1 and vip 2 give " VIP2" with a
		// leading space; grade 0 and vip 0 give "LV0".
		String levelText = "";
		if (userTO.grade >= 0) {
			levelText = "LV" + userTO.grade;
		}
		if (userTO.vip > 0) {
			levelText += " VIP" + userTO.vip;
		}
		vipLevelView.setText(levelText);

		logoutButton = (Button) findViewById(R.id.dcn_floating_menu_logout_button);
		logoutButton.setOnClickListener(this);

		showNewMsg = FloatingIcon.getInstance().hasNewMessage();

		setOnDismissListener(dismissListener);
		setOnShowListener(showListener);
	}

	private void initAdapter() {
		adapter = new MenuAdapter(context);
		gridView.setAdapter(adapter);
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		// One column per entry keeps the grid to a single row that scrollView scrolls; width =
		// count × (itemWidth + itemSpacing), e.g. 5 entries with 40 and 15 give 5×40 + 5×15 = 275
		// pixels.
		params.width = itemWidth * adapter.getCount() + adapter.getCount() * itemSpacing;
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(adapter.getCount());
		gridView.setHorizontalSpacing(itemSpacing);
		gridView.setColumnWidth(itemWidth);
		gridView.setLayoutParams(params);
	}

	private void bindItemClick() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Action 3 opens the user center and action 6 opens the floating page; any other
				// entry opens its URL in the titled web page, or shows a "coming soon" toast when
				// the URL is empty.
				if (3 == menuItems.get(position).action) {
					Intent intent = new Intent();
					intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_USER_CENTER);
					intent.setClass(context, SdkActivity.class);
					context.startActivity(intent);
				} else if (6 == menuItems.get(position).action) {
					Intent intent = new Intent();
					intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_FLOATING);
					intent.setClass(context, SdkActivity.class);
					context.startActivity(intent);
				}
				else {
					String url = menuItems.get(position).url;
					if (!TextUtils.isEmpty(url)) {
						Intent intent = new Intent();
						intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_WEB_TITLE);
						intent.putExtra(SdkActivity.KEY_LINK_EXTRA, url);
						intent.putExtra(SdkActivity.KEY_TITLE_EXTRA, menuItems.get(position).title);
						intent.putExtra(SdkActivity.IS_FORUM_EXTRA, true);
						if (isForumLink(url)) {
							intent.putExtra(SdkActivity.KEY_SHOW_TITLE_BAR_EXTRA, true);
						}
						intent.setClass(context, SdkActivity.class);
						context.startActivity(intent);
					} else {
						Util.showToast(context, context.getString(R.string.dcn_tip_coming_soon));
					}
				}
				// Runs after every branch, including the toast, so any tap closes the menu.
				dismiss();
			}
		});
	}

	private void adjustLocation() {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final int screenWidth = metrics.widthPixels;
		final int screenHeight = metrics.heightPixels;
		final float density = metrics.density;
		
		/**
		 * state of the relative position.
		 * left-up  right-up
		 * left-down  right-down
		 */
		boolean isLeft = false;
		boolean isBottom = false;

		final Window window = getWindow();
		final WindowManager.LayoutParams menuParams = getWindow().getAttributes();
		final WindowManager.LayoutParams iconParams = FloatingWindowParams.getLayoutParams();
		// Top-left gravity makes x and y offsets from the screen's top-left corner, the same frame
		// as the icon's coordinates.
		window.setGravity(Gravity.TOP | Gravity.LEFT);
		// An icon in the left half puts the menu just right of the icon; otherwise the menu ends
		// one icon width from the right edge, e.g. width 1080 and density 3 give x = 1080 − 750 −
		// FloatingIcon.width.
		if (iconParams.x < screenWidth / 2) {
			isLeft = true;
			menuParams.x = FloatingIcon.width;
		} else {
			isLeft = false;
			menuParams.x = screenWidth - (int) (250 * density) - FloatingIcon.width;
		}
		menuParams.y = iconParams.y;
		// offset in y axis.
		int dp = 100;
		int y = (int) (dp * density);
		// The icon counts as near the bottom when its y exceeds screenHeight − 100·density + icon
		// height, e.g. 1920 − 300 + height at density 3.
		if (iconParams.y > screenHeight - y + FloatingIcon.height) {
			isBottom = true;
		} else {
			isBottom = false;
		}
		// Picks one of four backgrounds from the left/right and top/bottom results.
		if (!isLeft && isBottom) {
			menuLayout.setBackgroundResource(R.drawable.dcn_float_bg_right_down);
		} else if (!isLeft) {
			menuLayout.setBackgroundResource(R.drawable.dcn_float_bg_right_up);
		} else {
			if (!isBottom) {
				menuLayout.setBackgroundResource(R.drawable.dcn_float_bg_left_up);
			} else {
				menuLayout.setBackgroundResource(R.drawable.dcn_float_bg_left_down);
			}
		}
		// The window attributes are only applied after menuParams.x and menuParams.y are both set.
		getWindow().setAttributes(menuParams);
	}

	@Override
	public void onClick(View v) {
		// The name opens the account page built from memberId and token; the logout button calls
		// Dorrevik's logout.
		if (v == userNameView) { // pop account management page.
			UserTO userTO = Util.getUserTO(context);
			String linkUrl = UrlBuilder.buildAccountIndexUrl(userTO.memberId, userTO.token);
			String title = this.context.getResources().getString(R.string.dcn_navi_menu_account);
			Intent intent = new Intent();
			intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_WEB_TITLE);
			intent.putExtra(SdkActivity.KEY_LINK_EXTRA, linkUrl);
			intent.putExtra(SdkActivity.KEY_TITLE_EXTRA, title);
			if (isForumLink(linkUrl)) {
				intent.putExtra(SdkActivity.KEY_SHOW_TITLE_BAR_EXTRA, true);
			}
			intent.setClass(context, SdkActivity.class);
			context.startActivity(intent);
		} else if (v == logoutButton) { // logout this account.
			Dorrevik.getInstance().logout(context);
		}
		// Both branches, and any other view using this listener, close the dialog.
		dismiss();
	}

	/**
	 * load the menu icons.
	 * 
	 * @param urls
	 * @param isNormal
	 */
	private static void loadImages(final Context context, List<String> urls, final boolean isNormal) {
		// Each result is matched back to a position by URL, not by this loop index.
		for (int i = 0; i < urls.size(); i++) {
			imageLoader.load(urls.get(i), new ImageLoader.ImageLoadListener() {

				@Override
				public void onImageLoaded(Bitmap bitmap, String url) {
					// Null pressed bitmaps are dropped so those slots keep the default; null
					// normal bitmaps still pass so the count can reach the list size.
					if (null != bitmap || isNormal) {
						if (isNormal) {
							// Failed normal icons are counted too (they keep the default), so the
							// count reaches normalIcons.size() and the pressed icons are requested.
							loadedCount++;
							onNormalIconLoaded(context, bitmap, url);
						} else {
							onPressedIconLoaded(bitmap, url);
						}
					}
				}
			});
		}
	}

	private static void onNormalIconLoaded(Context context, Bitmap bitmap, String url) {
		for (int i = 0; i < menuItems.size(); i++) {
			// Only the first entry whose pic equals the URL is updated, so entries sharing one URL
			// keep the default after the first.
			if (null != bitmap && menuItems.get(i).pic.equals(url)) {
				normalIcons.set(i, bitmap);
				break;
			}
		}

		// Starts the pressed round only after a callback has arrived for every normal icon;
		// pressed callbacks never touch loadedCount.
		if (loadedCount == normalIcons.size()) {
			loadImages(context, pressedIconUrls, false);
			loadedCount = 0;
		}
	}

	private static void onPressedIconLoaded(Bitmap bitmap, String url) {
		for (int i = 0; i < menuItems.size(); i++) {
			// Reached only with a non-null bitmap, because loadImages filters null pressed
			// results.
			if (menuItems.get(i).picPress.equals(url)) {
				pressedIcons.set(i, bitmap);
				break;
			}
		}
	}

	private void updateNewMsgState(boolean showNewMsg) {
		// The flag is static, so every menu instance sees it. The grid only redraws when Dorrevik
		// reports the menu as showing new items.
		FloatingMenu.showNewMsg = showNewMsg;
		if (Dorrevik.getInstance().isFloatMenuShowingNew()) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows each menu entry with its normal and pressed icon.
	 */
	private final class MenuAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context context;
		private Resources resources;

		public MenuAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.resources = context.getResources();
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Icon, badge and title are set only when a new view is inflated; a recycled view is
			// returned with the content it already had.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.dcn_float_menu_gridview_item, parent, false);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.dcn_float_menu_item_iv);
				viewHolder.newMsgIcon = (ImageView) convertView.findViewById(R.id.dcn_float_menu_new_msg_iv);
				{
					final ViewGroup.LayoutParams iconParams = viewHolder.icon.getLayoutParams();
					iconParams.height = itemWidth;
					iconParams.width = itemWidth;
					viewHolder.icon.setLayoutParams(iconParams);
					BitmapDrawable normalDrawable = new BitmapDrawable(resources, normalIcons.get(position));
					BitmapDrawable pressedDrawable = new BitmapDrawable(resources, pressedIcons.get(position));
					StateListDrawable background = new StateListDrawable();

					// The pressed state goes first because the empty state set matches every state
					// and StateListDrawable uses the first match.
					background.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
					background.addState(new int[] {}, normalDrawable);
					// setBackground exists from API 16; older versions use setBackgroundDrawable.
					if (Util.hasJellyBean()) {
						viewHolder.icon.setBackground(background);
					} else {
						viewHolder.icon.setBackgroundDrawable(background);
					}
				}
				viewHolder.title = (TextView) convertView.findViewById(R.id.dcn_float_menu_item_tx);
				if (3 == menuItems.get(position).action && showNewMsg) {
					viewHolder.newMsgIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.newMsgIcon.setVisibility(View.INVISIBLE);
				}
				final ViewGroup.LayoutParams itemParams = viewHolder.title.getLayoutParams();
				itemParams.width = itemWidth;
				itemParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				viewHolder.title.setLayoutParams(itemParams);
				viewHolder.title.setText(menuItems.get(position).title);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			convertView.setTag(viewHolder);
			return convertView;
		}
	}

	final static class ViewHolder {
		ImageView newMsgIcon;
		ImageView icon;
		TextView title;
	}

	private boolean isForumLink(String url) {
		// Compares case-insensitively against the URLs of the entries read with getMenus(4); an
		// empty or null URL is never a forum link.
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		for (FloatMenu item : forumItems) {
			if (url.equalsIgnoreCase(item.url)) {
				return true;
			}
		}
		return false;
	}
}
