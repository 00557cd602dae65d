package com.dorrevik.ui.ucenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

/**
 * Grid of navigation items read from the local database. The grid gets its adapter only after
 * every item's two icons have reported back, and a message entry is then appended.
 */
public class CommonNavigationMenu extends FrameLayout {
    private static final int MESSAGE_BITMAP_LOADED = 1;
    private int selectedColor;
    private int selectedIndex;
    private Context context;
    private GridView menuGrid;
    private List<FloatMenu> menuItems;
    private Resources resources;
    private boolean loading;
    /**
     * Shared by all instances and created with the first context that loads images.
     */
    private static ImageLoader imageLoader;
    private HashMap<String, Bitmap> bitmapCache;

    public CommonNavigationMenu(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // -1 means the selected color has not been read from resources yet.
        selectedColor = -1;
        loading = false;
        // Load callbacks come through this handler, so the count check and adapter setup run on
        // the thread that created the view.
        handler = new Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                new StringBuilder("mBitmapCount=").append(bitmapLoadCount)
                        .append(",mBitmapCount.intValue()=")
                        .append(bitmapLoadCount.intValue())
                        .append(",mMenuData.size()=").append(menuItems.size());
                if (bitmapLoadCount != null
                        && bitmapLoadCount.intValue() == menuItems.size() * 2) {
                    // Clearing the flag lets reload start another round.
                    loading = false;
                    // The adapter gets a copy, so the message entry added below is not loaded
                    // and appended again by the next round.
                    List<FloatMenu> menuDataList = new ArrayList<FloatMenu>(menuItems);
                    final MenuAdapter adapter = new MenuAdapter(
                            LayoutInflater.from(context), menuDataList);
                    // Built-in entry. Its "sdk_msg" url makes getView use the bundled message
                    // icons and the unread badge instead of cached bitmaps.
                    FloatMenu localMenu = new FloatMenu();
                    localMenu.action = 3;
                    localMenu.url = "sdk_msg";
                    String string = context
                            .getString(R.string.dcn_navi_menu_message);
                    localMenu.title = string;
                    localMenu.pic = "";
                    localMenu.picPress = "";
                    adapter.addItem(localMenu);
                    MenuAdapter localMenuAdapter = adapter;
                    CommonNavigationMenu.this.menuGrid
                            .setAdapter(localMenuAdapter);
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
        LayoutInflater localLayoutInflater = LayoutInflater.from(this.context);
        View view = localLayoutInflater.inflate(
                R.layout.dcn_common_navigation_menu, null);
        this.menuGrid = ((GridView) view);
        int i = 4;
        List<FloatMenu> menuList = DatabaseUtil.getInstance(context).getMenus(
                i);
        this.menuItems = menuList;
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
                        AdapterView<?> adapterView = parent;
                        View localView = view;
                        int i = position;
                        long j = id;
                        listener.onItemClick(adapterView, localView, i, j);
                    }
                });
    }

    public final void selectMenuItem(String url) {
        // An empty url or an empty item list selects the first entry. If no url matches, the
        // previous selection is left unchanged.
        if ((TextUtils.isEmpty(url))
                || (this.menuItems == null)
                || (this.menuItems.size() == 0)) {
            this.selectedIndex = 0;
            return;
        }
        int i = this.menuItems.size();
        for (int j = 0; j < i; ++j) {
            String localHttpUrl = this.menuItems.get(j).url;
            String localHttpsUrl = url;
            // Every "https" is replaced with "http" on both sides, so the two schemes compare
            // equal.
            if (localHttpUrl.replace("https", "http").equals(
                    localHttpsUrl.replace("https", "http"))) {
                this.selectedIndex = j;
                return;
            }
        }
    }

    /**
     * Ignored while a round is running; the handler clears the flag once all icons are back.
     */
    public final void reload() {
        if (loading) {
            return;
        }
        loading = true;
        loadMenuImages(this.context, this.menuItems);
    }

    /**
     * Counts above 99 show "99+". Zero or negative hides the badge.
     */
    public static void setBadgeCount(TextView badge, int count) {
        if (count > 99) {
            badge.setText("99+");
        } else {
            badge.setText(String.valueOf(count));
        }
        TextView localTextView = badge;
        int i = count > 0 ? View.VISIBLE : View.GONE;
        localTextView.setVisibility(i);
    }

    private Handler handler;
    private AtomicInteger bitmapLoadCount;

    private void loadMenuImages(Context context,
            List<FloatMenu> menuDataList) {
        // With no items nothing loads, no message is ever sent, and the grid never gets an
        // adapter.
        if ((menuDataList == null) || (menuDataList.size() == 0)) {
            return;
        }
        // A new counter and cache are created for every round, so counting starts from zero each
        // time.
        this.bitmapLoadCount = new AtomicInteger(0);
        this.bitmapCache = new HashMap<String, Bitmap>(menuDataList.size());
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);
        }
        imageLoader.initialize();
        imageLoader.setCacheDir(context.getCacheDir().getAbsolutePath());
        for (int i = 0; i < menuDataList.size(); ++i) {
            final FloatMenu item = menuDataList.get(i);
            StringBuilder localStringBuilder1 = new StringBuilder(
                    "item.pic=");
            String str2 = item.pic;
            localStringBuilder1.append(str2);
            imageLoader.load(item.pic, new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    // Counted before the null check, so failed loads still complete the round.
                    bitmapLoadCount.incrementAndGet();
                    if (bitmap != null) {
                        // Keyed by the item's own URL, so items sharing a picture share one entry.
                        bitmapCache.put(item.pic, bitmap);
                    }
                    Message localMessage = Message.obtain(handler, 1);
                    localMessage.sendToTarget();
                }
            });
            StringBuilder localStringBuilder2 = new StringBuilder(
                    "item.pic_press=");
            String str1 = item.picPress;
            localStringBuilder2.append(str1);
            imageLoader.load(item.picPress, new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    bitmapLoadCount.incrementAndGet();
                    if (bitmap != null) {
                        bitmapCache.put(item.picPress, bitmap);
                    }
                    Message localMessage = Message.obtain(handler, 1);
                    localMessage.sendToTarget();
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

        public final void addItem(FloatMenu item) {
            this.items.add(item);
            notifyDataSetChanged();
        }

        public final int getCount() {
            int i = 0;
            if (this.items != null) {
                i = this.items.size();
            }
            return i;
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
            Object localObject1 = null;
            Object localObject2 = null;
            // Prefix match, so any url starting with "sdk_msg" gets the message treatment.
            if (item.url.startsWith("sdk_msg")) {
                int count = Dorrevik.getInstance().getNewMsgNum();
                CommonNavigationMenu.setBadgeCount(countView, count);
                Drawable localDrawable1 = context.getResources().getDrawable(
                        R.drawable.dcn_nav_menu_msg_n);
                localObject1 = localDrawable1;
                Drawable localDrawable2 = context.getResources().getDrawable(
                        R.drawable.dcn_nav_menu_msg_s);
                localObject2 = localDrawable2;
            } else {
                countView.setVisibility(View.GONE);
                // A missing bitmap gives a BitmapDrawable with no bitmap, which draws nothing.
                Bitmap bitmap1 = bitmapCache.get(item.pic);
                localObject1 = new BitmapDrawable(resources, bitmap1);
                Bitmap bitmap2 = bitmapCache.get(item.picPress);
                localObject2 = new BitmapDrawable(resources, bitmap2);
            }
            // The selected row shows the pressed icon and selected color. Other rows show the
            // normal icon and -1, which as a color int is opaque white.
            if (position == selectedIndex) {
                if (selectedColor == -1) {
                    int i = context.getResources().getColor(
                            R.color.dcn_orange_v403);
                    selectedColor = i;
                }
                iconView.setImageDrawable((Drawable) localObject2);
                int j = selectedColor;
                titleView.setTextColor(j);
            } else {
                iconView.setImageDrawable((Drawable) localObject1);
                int k = -1;
                titleView.setTextColor(k);
            }
            // The tag carries the FloatMenu, so click handlers can read the item from the view.
            view.setTag(item);
            return view;
        }
    }
}
