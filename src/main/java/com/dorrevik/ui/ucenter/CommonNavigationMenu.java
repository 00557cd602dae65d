/*
 * Shows navigation entries stored in the database as a grid whose icons are downloaded before the
 * grid is filled. Each load round fetches the normal and pressed image of every entry into
 * bitmapCache; every finished fetch bumps bitmapLoadCount and posts a message. The handler builds
 * a fresh MenuAdapter once all fetches of the round are in, adding a fixed message entry at the
 * end. The loading flag keeps reload from starting a round while one runs, and selectedIndex
 * decides which row the adapter highlights.
 */
package com.dorrevik.ui.ucenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.Dorrevik;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.R;
import com.dorrevik.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CommonNavigationMenu extends FrameLayout {
    private static final int MESSAGE_BITMAP_LOADED = 1;
    private int selectedColor;
    private int selectedIndex;
    private Context context;
    private GridView menuGrid;
    private List<FloatMenu> menuItems;
    private Resources resources;
    private boolean loading;
    private static ImageLoader imageLoader;
    private HashMap<String, Bitmap> bitmapCache;

    public CommonNavigationMenu(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // -1 marks the selected color as not yet resolved; getView loads it from resources on
        // first use.
        selectedColor = -1;
        loading = false;
        // Created before init, because init starts the first image round whose callbacks post to
        // this handler. The Handler(Callback) form binds it to the constructing thread's looper.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // bitmapLoadCount is only set when a non-empty list is loaded, so menuItems is
                // non-null here. There are two images per entry: with 3 entries the grid is built
                // on the message whose count reads 6, and earlier messages do nothing.
                if (bitmapLoadCount != null
                        && bitmapLoadCount.intValue() == menuItems.size() * 2) {
                    loading = false;
                    // The adapter gets a copy, so the message entry added below is not loaded
                    // and appended again by the next round.
                    List<FloatMenu> menuDataList = new ArrayList<FloatMenu>(menuItems);
                    final MenuAdapter adapter = new MenuAdapter(
                            LayoutInflater.from(context), menuDataList);
                    // Its url "sdk_msg" makes getView show the unread badge and bundled icons; pic
                    // and picPress stay empty because this entry is never loaded.
                    FloatMenu messageEntry = new FloatMenu();
                    messageEntry.action = 3;
                    messageEntry.url = "sdk_msg";
                    messageEntry.title = context
                            .getString(R.string.dcn_navi_menu_message);
                    messageEntry.pic = "";
                    messageEntry.picPress = "";
                    adapter.addItem(messageEntry);
                    menuGrid.setAdapter(adapter);
                }
                return true;
            }
        });
        init(context);
    }

    public CommonNavigationMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private CommonNavigationMenu(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        this.context = context;
        this.resources = this.context.getResources();
        View view = LayoutInflater.from(this.context).inflate(
                R.layout.dcn_common_navigation_menu, null);
        this.menuGrid = (GridView) view;
        // Read once at construction; reload fetches images again but reuses this list.
        this.menuItems = DatabaseUtil.getInstance(context).getMenus(4);
        addView(this.menuGrid);
        // The first round counts as running too, so a reload before it ends is ignored.
        this.loading = true;
        loadMenuImages(this.context, this.menuItems);
    }

    public final void setOnItemClickListener(
            final AdapterView.OnItemClickListener listener) {
        this.menuGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Each click is forwarded unchanged; positions include the message entry,
                        // which is the last row.
                        listener.onItemClick(parent, view, position, id);
                    }
                });
    }

    public final void selectMenuItem(String url) {
        // An empty url or no entries resets the selection to the first row, while a url with no
        // match leaves selectedIndex as it was. This only sets the index, which rows pick up when
        // next bound.
        if ((TextUtils.isEmpty(url))
                || (this.menuItems == null)
                || (this.menuItems.size() == 0)) {
            this.selectedIndex = 0;
            return;
        }
        int count = this.menuItems.size();
        for (int i = 0; i < count; ++i) {
            String itemUrl = this.menuItems.get(i).url;
            if (itemUrl.replace("https", "http").equals(
                    url.replace("https", "http"))) {
                this.selectedIndex = i;
                return;
            }
        }
    }

    public final void reload() {
        // Ignored while a round is running; the handler clears loading once all images of the
        // round are in.
        if (loading) {
            return;
        }
        loading = true;
        loadMenuImages(this.context, this.menuItems);
    }

    public static void setBadgeCount(TextView badge, int count) {
        // Counts above 99, such as 150, read "99+"; zero or a negative count hides the badge.
        if (count > 99) {
            badge.setText("99+");
        } else {
            badge.setText(String.valueOf(count));
        }
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private Handler handler;
    private AtomicInteger bitmapLoadCount;

    private void loadMenuImages(Context context,
            List<FloatMenu> menuDataList) {
        // With a null or empty list no round starts, so no adapter is set and loading keeps its
        // value.
        if ((menuDataList == null) || (menuDataList.size() == 0)) {
            return;
        }
        // Each round starts with a fresh counter and cache; the adapter reads bitmapCache when
        // binding rows.
        this.bitmapLoadCount = new AtomicInteger(0);
        this.bitmapCache = new HashMap<String, Bitmap>(menuDataList.size());
        // The loader is static, so it is created once with the first context and shared by all
        // menus.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);
        }
        ImageLoader.init();
        ImageLoader.setCacheDir(context.getCacheDir().getAbsolutePath());
        for (int i = 0; i < menuDataList.size(); ++i) {
            final FloatMenu item = menuDataList.get(i);
            imageLoader.load(item.pic, new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    // A failed load still counts toward the total, so the round completes and its
                    // entry gets a drawable with no bitmap. Images are keyed by URL, so entries
                    // sharing a URL share one bitmap.
                    bitmapLoadCount.incrementAndGet();
                    if (bitmap != null) {
                        bitmapCache.put(item.pic, bitmap);
                    }
                    Message.obtain(handler, MESSAGE_BITMAP_LOADED).sendToTarget();
                }
            });
            imageLoader.load(item.picPress, new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    bitmapLoadCount.incrementAndGet();
                    if (bitmap != null) {
                        bitmapCache.put(item.picPress, bitmap);
                    }
                    Message.obtain(handler, MESSAGE_BITMAP_LOADED).sendToTarget();
                }
            });
        }
    }

    private final class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<FloatMenu> items;

        public MenuAdapter(LayoutInflater inflater,
                List<FloatMenu> menuDataList) {
            this.inflater = inflater;
            this.items = menuDataList;
        }

        /**
         * Appends to the list given at construction, which is the handler's copy, and redraws.
         */
        public final void addItem(FloatMenu item) {
            this.items.add(item);
            notifyDataSetChanged();
        }

        public final int getCount() {
            int count = 0;
            if (this.items != null) {
                count = this.items.size();
            }
            return count;
        }

        public final Object getItem(int position) {
            return this.items.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView,
                ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = this.inflater.inflate(
                        R.layout.dcn_common_navigation_menu_item, null);
            }
            ImageView iconView = (ImageView) ViewUtil.find(view,
                    R.id.dcn_icon);
            TextView titleView = (TextView) ViewUtil.find(view,
                    R.id.dcn_title);
            TextView countView = (TextView) ViewUtil.find(view,
                    R.id.dcn_count);
            FloatMenu item = this.items.get(position);
            titleView.setText(item.title);
            Drawable normalIcon;
            Drawable selectedIcon;
            // Only the message entry, or any entry whose url starts with sdk_msg, shows the unread
            // count from Dorrevik.
            if (item.url.startsWith("sdk_msg")) {
                int count = Dorrevik.getInstance().getNewMsgNum();
                CommonNavigationMenu.setBadgeCount(countView, count);
                normalIcon = context.getResources().getDrawable(
                        R.drawable.dcn_nav_menu_msg_n);
                selectedIcon = context.getResources().getDrawable(
                        R.drawable.dcn_nav_menu_msg_s);
            } else {
                countView.setVisibility(View.GONE);
                // A URL missing from bitmapCache yields a drawable with no bitmap.
                normalIcon = new BitmapDrawable(resources, bitmapCache.get(item.pic));
                selectedIcon = new BitmapDrawable(resources, bitmapCache.get(item.picPress));
            }
            // The selected row shows the pressed icon and selected color. Other rows show the
            // normal icon in white.
            if (position == selectedIndex) {
                // The color is resolved once and cached in selectedColor.
                if (selectedColor == -1) {
                    selectedColor = context.getResources().getColor(
                            R.color.dcn_orange_v403);
                }
                iconView.setImageDrawable(selectedIcon);
                titleView.setTextColor(selectedColor);
            } else {
                iconView.setImageDrawable(normalIcon);
                titleView.setTextColor(Color.WHITE);
            }
            // The FloatMenu is stored as the row's tag, so a click listener can read it from the
            // clicked view.
            view.setTag(item);
            return view;
        }
    }
}
