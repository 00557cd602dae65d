/*
 * Shows a draggable overlay image that loads its bitmaps, then cycles on a timer through normal,
 * peep and hide images, and snaps to a screen side when released. The constructor fills the bitmap
 * map with bundled images on a background thread and starts network loads whose
 * ImageLoadedCallback counts the results; when every URL has reported, MSG_INIT reaches
 * IconHandlerCallback, which installs touch handling and starts the idle timer. Touch events first
 * pass touchListener, which drags and snaps the window, then onTouchEvent, which feeds the gesture
 * detector. A configuration receiver rescales the stored window position when the screen turns.
 */
package com.dorrevik.widget.floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorrevik.Dorrevik;
import com.dorrevik.util.ImageLoader;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * <code>FloatingIcon</code><br/>
 * the floating bear icon shown over the game; it can be dragged to a screen side
 * and opens the floating menu.<br/>
 */
public final class FloatingIcon extends ImageView {
    /**
     * delay before the icon moves on to its next idle image
     */
    static final int DELAY_MILLIS = 5 * 1000;

    /**
     * Shared by every instance and by ImageLoadedCallback, these count the results of the current
     * load round; when their sum reaches the URL count, MSG_INIT is sent and both are reset to
     * zero.
     */
    static int loadedCount = 0;
    static int failedCount = 0;
    Context context;
    Dorrevik dorrevik;
    Handler handler;
    /**
     * Set by each constructor, so getInstance returns the most recently created icon.
     */
    private static FloatingIcon instance = null;
    List<String> droguesUrls;
    HashMap<String, String> urlMap;
    /**
     * Keyed by image URL; bundled images are put first, and downloaded ones replace them for URLs
     * in droguesUrls.
     */
    HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    /**
     * Message codes of the icon's handler, handled by IconHandlerCallback.
     */
    static final int MSG_IDLE = 0;
    static final int MSG_PEEP = 1;
    static final int MSG_HIDE = 2;
    static final int MSG_INIT = 3;

    /**
     * touch position inside the view when the touch started
     */
    private float touchOffsetX;
    private float touchOffsetY;

    /**
     * rawX and rawY = the raw touch position on screen,
     * rawY without the status bar height
     */
    private float rawX;
    private float rawY;

    /**
     * Time of the last click that isRapidClick accepted; it is static, so it spans all icons.
     */
    private static long lastClickTime;
    /**
     * Size of the normal bitmap, set by showNormal; zero until it first runs.
     */
    public static int width = 0;
    public static int height = 0;
    private boolean registered;

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    GestureDetector gestureDetector;
    /**
     * Orientation when the icon was last dropped or registered, which configReceiver compares
     * against to detect a turn.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private ImageLoader imageLoader;
    private Drawable messageCountDrawable;
    private boolean showMsgTip;
    private static final String packagePrefix = "com.dorrevik";

    /**
     * FloatingIcon's touch callback function
     * i.e. drag the icon and snap it to a screen side on release
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Dragging is ignored while the menu or message is open.
            if (!isMenuShowing() && !isMessageShowing()) {
                Rect frame = new Rect();
                getWindowVisibleDisplayFrame(frame);
                // The top of the visible frame is the status bar height, so the dragged y is
                // measured from below it rather than from the top of the screen.
                int statusBarHeight = frame.top;
                rawX = event.getRawX();
                rawY = event.getRawY() - statusBarHeight;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The finger's offset inside the view is kept, so moving does not jump the
                        // view's corner to the finger.
                        touchOffsetX = event.getX();
                        touchOffsetY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveToTouch();
                        break;
                    case MotionEvent.ACTION_UP:
                        snapToEdge();
                        touchOffsetX = touchOffsetY = 0.0F;
                        break;
                    default:
                        break;
                }
            }
            // Returning false lets the event also reach onTouchEvent and the gesture detector.
            return false;
        }
    };
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // layoutParams is filled lazily here, and the receiver does nothing if the shared
            // params are still null.
            if (FloatingIcon.this.layoutParams == null) {
                FloatingIcon.this.layoutParams = FloatingWindowParams.getLayoutParams();
            }
            if (FloatingIcon.this.layoutParams == null) {
                return;
            }
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                int currentOrientation = FloatingIcon.this.orientation;
                int screenWidth = FloatingIcon.this.windowManager.getDefaultDisplay().getWidth();
                int screenHeight = FloatingIcon.this.windowManager.getDefaultDisplay().getHeight();

                // Rescales the position to the new screen shape, with integers and multiplication
                // first. For example, after turning to a 1280x720 landscape screen, x=720 becomes
                // 720*1280/720=1280 and y=640 becomes 640*720/1280=360.
                // Only a turn of the screen rescales; other changes (locale, font size) keep it.
                if (currentOrientation != FloatingIcon.this.getOrientation()) {
                    int newX = FloatingIcon.this.layoutParams.x * screenWidth / screenHeight;
                    int newY = FloatingIcon.this.layoutParams.y * screenHeight / screenWidth;

                    FloatingIcon.this.layoutParams.x = newX;
                    FloatingIcon.this.layoutParams.y = newY;
                }

                // Any configuration change, not only a turn, closes the menu and the message.
                FloatingIcon.this.hideMenu();
                FloatingIcon.this.hideMessage();

                // The window layout is only pushed while the floating button is showing.
                if (FloatingIcon.this.dorrevik.isShowingFloatingButton()) {
                    windowManager.updateViewLayout(FloatingIcon.this,
                            FloatingIcon.this.layoutParams);
                }

                // Recorded after the rescale, so the next change compares against the new
                // orientation.
                FloatingIcon.this.orientation = FloatingIcon.this.getOrientation();
            }
        }
    };

    IntentFilter intentFilter;

    /**
     * construct method
     *
     * @param context
     * @param dorrevik
     */
    public FloatingIcon(Context context, Dorrevik dorrevik) {
        super(context);
        this.context = context;
        this.dorrevik = dorrevik;
        instance = this;
        showMsgTip = false;
        windowManager = (WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        imageLoader = new ImageLoader(context);
        ImageLoader.init();
        ImageLoader.setCacheDir(context.getCacheDir().getAbsolutePath());

        messageCountDrawable = this.getResources().getDrawable(
                R.drawable.dcn_actionbar_msg_count_bg);
        // The handler must exist before the load thread starts, because load results end in
        // handler.sendEmptyMessage(MSG_INIT).
        initHandler();
        // Resource decoding runs off the constructing thread; the counters are reset here because
        // they are static and are otherwise cleared only when a round completes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadedCount = 0;
                failedCount = 0;
                bitmaps.clear();
                droguesUrls = Util.getDroguesUrl(context);
                urlMap = Util.getDrogueUrls(context);
                // Each URL equal to one of urlMap's seven named entries gets its bundled drawable
                // as an immediate fallback; other URLs get no entry until downloaded. The
                // get(...).equals chain needs every key it reaches to be present in urlMap.
                for (int i = 0; i < droguesUrls.size(); i++) {
                    String url = droguesUrls.get(i);
                    if (urlMap.get("normal").equals(url)) {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.dcn_bear_normal);
                        bitmaps.put(url, bitmap);
                    } else if (urlMap.get("peep_left").equals(url)) {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.dcn_bear_peep_left);
                        bitmaps.put(url, bitmap);
                    } else if (urlMap.get("peep_right").equals(url)) {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.dcn_bear_peep_right);
                        bitmaps.put(url, bitmap);
                    } else if (urlMap.get("hide_left").equals(url)) {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.dcn_bear_hide_left);
                        bitmaps.put(url, bitmap);
                    } else if (urlMap.get("hide_right").equals(url)) {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.dcn_bear_hide_right);
                        bitmaps.put(url, bitmap);
                    } else if (urlMap.get("stare_left").equals(url)) {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.dcn_bear_stare_left);
                        bitmaps.put(url, bitmap);
                    } else if (urlMap.get("stare_right").equals(url)) {
                        Bitmap bitmap = BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.dcn_bear_stare_right);
                        bitmaps.put(url, bitmap);
                    }
                }
                // Starts downloads for all URLs with counting on, so their completion sends
                // MSG_INIT.
                loadImages(droguesUrls, true);
            }
        }).start();

    }

    /**
     * sets up the icon once its images are loaded
     */
    private void initView() {
        // Same sequence as the MSG_INIT case of IconHandlerCallback, without loading the menu
        // items.
        layoutParams = FloatingWindowParams.getLayoutParams();

        showNormal();

        gestureDetector = new GestureDetector(context,
                new FloatGestureListener(this));
        setOnTouchListener(touchListener);
        scheduleIdle();
    }

    public final void showNormal() {
        // Requires the normal bitmap to be in the map; the bundled fallback puts it there when its
        // URL is in droguesUrls.
        Bitmap bitmap = bitmaps.get(urlMap.get("normal"));
        FloatingIcon.width = bitmap.getWidth();
        FloatingIcon.height = bitmap.getHeight();
        setImageBitmap(bitmap);
    }

    public final void showStare() {
        layoutParams = FloatingWindowParams.getLayoutParams();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        // The side is chosen by comparing x with half the screen width; after a snap x is 0 or the
        // screen width, so on a 1080-wide screen x=1080 picks the right image.
        if (layoutParams.x > screenWidth / 2) {
            setImageBitmap(bitmaps.get(urlMap.get("stare_right")));
        } else {
            setImageBitmap(bitmaps.get(urlMap.get("stare_left")));
        }
    }

    private void showPeep() {
        // Skipped entirely while the menu or message is open, which also ends the peep-hide chain
        // because scheduleHide is not reached.
        if (dorrevik.isFloatMenuShowingNew() || dorrevik.isFloatMessageShowing()) {
            return;
        }
        layoutParams = FloatingWindowParams.getLayoutParams();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        if (layoutParams.x > screenWidth / 2) {
            setImageBitmap(bitmaps.get(urlMap.get("peep_right")));
        } else {
            setImageBitmap(bitmaps.get(urlMap.get("peep_left")));
        }
        if (dorrevik.isShowingFloatingButton()) {
            windowManager.updateViewLayout(this, layoutParams);
        }
        // The peep image is followed by the hide image after DELAY_MILLIS.
        scheduleHide();
    }

    private void showHide() {
        // Last step of the idle chain; it schedules nothing, so the hide image stays until a drop
        // or resetToNormal restarts the cycle.
        if (dorrevik.isFloatMenuShowingNew() || dorrevik.isFloatMessageShowing()) {
            return;
        }
        layoutParams = FloatingWindowParams.getLayoutParams();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        if (layoutParams.x > screenWidth / 2) {
            setImageBitmap(bitmaps.get(urlMap.get("hide_right")));
        } else {
            setImageBitmap(bitmaps.get(urlMap.get("hide_left")));
        }
        if (dorrevik.isShowingFloatingButton()) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    /**
     * the touch event listener method
     */
    public final boolean onTouchEvent(MotionEvent event) {
        // Gesture handling such as taps is delegated to the detector built with
        // FloatGestureListener.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * move the floatingIcon to the event motion location
     */
    private void moveToTouch() {
        // Subtracting the offset keeps the touched point under the finger: a touch at 30,20 inside
        // the view at raw 500,800 places the window at 470,780.
        layoutParams.x = (int) (rawX - touchOffsetX);/**user touch area offsetX*/
        layoutParams.y = (int) (rawY - touchOffsetY);/**user touch area offsetY*/
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * snap to the screen edges method
     */
    private void snapToEdge() {
        // Orientation is recorded at each drop, so configReceiver's next comparison starts from
        // the orientation the icon was placed in.
        orientation = getOrientation();
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // Only x depends on the release half: left of the middle snaps to 0 and right to
        // screenWidth, e.g. rawX 700 on a 1080 screen gives x=1080; y keeps the dragged height in
        // all four quadrants.
        if (rawX <= screenWidth / 2 && rawY <= screenHeight / 2) {
            layoutParams.x = 0;
            layoutParams.y = (int) (rawY - touchOffsetY);
        }

        if (rawX > screenWidth / 2 && rawY <= screenHeight / 2) {
            layoutParams.x = screenWidth;
            layoutParams.y = (int) (rawY - touchOffsetY);
        }

        if (rawX <= screenWidth / 2 && rawY > screenHeight / 2) {
            layoutParams.x = 0;
            layoutParams.y = (int) (rawY - touchOffsetY);
        }

        if (rawX > screenWidth / 2 && rawY > screenHeight / 2) {
            layoutParams.x = screenWidth;
            layoutParams.y = (int) (rawY - touchOffsetY);
        }
        // Dropping restores the normal image and restarts the idle countdown.
        showNormal();
        if (dorrevik.isShowingFloatingButton()) {
            windowManager.updateViewLayout(this, layoutParams);
        }
        scheduleIdle();
    }

    public final void unregisterReceiver() {
        // The registration flag is read from and saved to storage through Util, and a non-null
        // intentFilter marks that this instance registered; both must hold before unregistering.
        registered = Util.getFloatIconRegisterStatus(context);
        if (registered && intentFilter != null) {
            context.unregisterReceiver(configReceiver);
            intentFilter = null;
        }
        registered = false;
        Util.saveFloatIconRegisterStatus(context, registered);
    }

    public final void registerReceiver() {
        // The orientation the icon was placed in, for the receiver to compare against.
        orientation = getOrientation();
        registered = Util.getFloatIconRegisterStatus(context);
        // Registers only when neither the stored flag nor this instance's filter shows a
        // registration, so configReceiver is not registered twice.
        if (!registered && intentFilter == null) {
            intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
            context.registerReceiver(configReceiver, intentFilter);
        }
        registered = true;
        Util.saveFloatIconRegisterStatus(context, registered);
    }

    public static FloatingIcon getInstance() {
        return instance;
    }

    private static int getViewWidth() {
        // Depends on an icon having been constructed, since instance is null until then.
        return getInstance().getWidth();
    }

    public final void resetToNormal() {
        // Does nothing while the menu or message is open, which ends the idle chain until another
        // scheduleIdle.
        if (dorrevik.isFloatMenuShowingNew() || dorrevik.isFloatMessageShowing()) {
            return;
        }
        showNormal();
        // Starts the peep step DELAY_MILLIS later: normal now, peep after 5 s, then hide 5 s after
        // that.
        schedulePeep();
    }

    /**
     * open the menuFloating method
     */
    public final void openMenu() {
        showStare();
        dorrevik.showFloatingMenuNew();
    }

    /**
     * hides the floating menu
     */
    public final void hideMenu() {
        dorrevik.hideFloatingMenuNew();
    }

    public final boolean isMenuShowing() {
        return dorrevik.isFloatMenuShowingNew();
    }

    public final boolean isMessageShowing() {
        return dorrevik.isFloatMessageShowing();
    }

    public final void hideMessage() {
        dorrevik.hideFloatingMessage();
    }

    /**
     * get the current screen orientation
     */
    private int getOrientation() {
        // Any value other than landscape or portrait maps to undefined.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * loads every image URL through the image loader
     */
    private void loadImages(List<String> imageUrls, boolean countResults) {
        int size = imageUrls.size();
        for (int i = 0; i < size; i++) {
            // A new callback is made per URL, each carrying countResults; only counting callbacks
            // advance toward MSG_INIT.
            imageLoader.load(imageUrls.get(i), new ImageLoadedCallback(this,
                    countResults));
        }
    }

    /**
     * cache the loaded bitmap to the local map<br/>
     * each image is stored in the map by its image URL
     */
    private void cacheBitmap(Bitmap bitmap, String url) {
        // Stores the bitmap only if url is one of droguesUrls, then sends MSG_INIT when
        // loadedCount plus failedCount equals the URL count; it reads those counters but only ever
        // resets them.
        int size = droguesUrls.size();
        for (int i = 0; i < size; i++) {
            String droguesUrl = droguesUrls.get(i);
            if (droguesUrl.equals(url)) {
                bitmaps.put(url, bitmap);
                break;
            }
        }
        if (loadedCount + failedCount == size) {
            loadedCount = 0;
            failedCount = 0;
            handler.sendEmptyMessage(MSG_INIT);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the message badge in the top-right corner over the image.
        if (showMsgTip && messageCountDrawable != null) {
            int width = messageCountDrawable.getIntrinsicWidth();
            // -1 means the drawable has no intrinsic width, so there is nothing to place.
            if (width == -1) {
                return;
            }
            int height = messageCountDrawable.getIntrinsicHeight();
            // Right-aligned: in a 120-pixel-wide view a 40-pixel badge spans 80 to 120; a badge as
            // wide as the view or wider is not drawn.
            int x = this.getMeasuredWidth() - width;
            if (x <= 0) {
                return;
            }
            // Height is clamped so the badge never extends below the view.
            if (height > this.getMeasuredHeight()) {
                height = this.getMeasuredHeight();
            }
            messageCountDrawable.setBounds(x, 0, x + width, height);
            messageCountDrawable.draw(canvas);
        }
    }

    public final void setShowMsgTip(boolean show) {
        showMsgTip = show;
        // invalidate makes onDraw run again to add or remove the badge.
        invalidate();
    }

    public final boolean hasNewMessage() {
        return showMsgTip;
    }

    public final void cancelTimers() {
        if (handler == null) {
            return;
        }
        // Removing all four codes stops both the pending initialization and any step of the idle
        // chain.
        handler.removeMessages(MSG_INIT);
        handler.removeMessages(MSG_IDLE);
        handler.removeMessages(MSG_PEEP);
        handler.removeMessages(MSG_HIDE);
    }

    final void scheduleIdle() {
        // Each schedule call adds a message without removing earlier ones, so several pending
        // steps of the same kind can coexist.
        handler.sendEmptyMessageDelayed(MSG_IDLE, DELAY_MILLIS);
    }

    private void schedulePeep() {
        handler.sendEmptyMessageDelayed(MSG_PEEP, DELAY_MILLIS);
    }

    private void scheduleHide() {
        handler.sendEmptyMessageDelayed(MSG_HIDE, DELAY_MILLIS);
    }

    private static boolean isRapidClick() {
        long timeNow = System.currentTimeMillis();
        long timeDiff = timeNow - lastClickTime;
        // True only when the last accepted click was under 5 s ago; rapid clicks do not update
        // lastClickTime, so with clicks at 0, 3 and 6 seconds the second is rapid and the third is
        // not. A difference of 0 counts as not rapid.
        if (0 < timeDiff && timeDiff < 5000L) {
            return true;
        }
        lastClickTime = timeNow;
        return false;
    }

    private void initIconHelper() {
        FloatingMenu.loadMenuItems(context);
    }

    private void initHandler() {
        // Handler(Callback) binds to the constructing thread's looper, so every timer message and
        // MSG_INIT changes the icon on that thread.
        handler = new Handler(new IconHandlerCallback(this));
    }

}
