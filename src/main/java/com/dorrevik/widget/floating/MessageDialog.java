/*
 * Shows a titled message box next to the floating icon and ties the icon's look to the dialog's
 * life: the constructor puts the icon in its normal state, onCreate builds and places the box and
 * then switches the icon to its stare state, and any dismissal resets it. Placement reads the
 * icon's window parameters and puts the box on whichever horizontal half the icon is in. Tapping
 * the title clears the icon's message tip, opens SdkActivity on its user-center page and closes
 * the box. The context must be an Activity, since bindMessage casts it to one.
 */
package com.dorrevik.widget.floating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.to.FloatMenu;
import com.dorrevik.ui.ucenter.RechargeView;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;
import com.dorrevik.widget.base.FullScreenDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息框
 *
 */
public final class MessageDialog extends BackPressDialog implements View.OnClickListener {

    /**
     * 简单Holder，复用项中的View
     *
     */
    static final class ItemHolder {
        ImageView icon;
        TextView label;
    }
    
    /**
     * Kept for the Activity cast in bindMessage and for starting SdkActivity from a title click.
     */
    private Context context;

    public FullScreenDialog headerView;
    private View rootLayout;  // 消息框的根布局
    private TextView titleView;
    private View closeView;

	private GridView gridView;

    private List<FloatMenu> messages = new ArrayList<FloatMenu>();
    private List<Drawable> icons = new ArrayList<Drawable>();
    

    private String title;

	public RechargeView ucenterPanel;

	private HorizontalScrollView scrollView;
   

    private int itemWidth;
	private int itemSpacing;
	private String logTag = "com.dorrevik";

    public MessageDialog(Context context, int theme, String title) {
        super(context, theme);   
        this.context = context;
        this.title = title;
        itemWidth = Util.getInt(context, 40);
        itemSpacing = Util.getInt(context, 15);
        // Runs when the dialog is built, before it is shown; onCreate later switches the icon to
        // its stare state.
        FloatingIcon.getInstance().showNormal();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dcn_float_message_show);
        // initViews must run before bindMessage, which reads rootLayout and titleView and would
        // otherwise hit null views.
        initViews();
        bindMessage();
        FloatingIcon.getInstance().showStare();
    }    

    private void initViews() {
        rootLayout = findViewById(R.id.dcn_floating_message_ly);
        titleView = (TextView) findViewById(R.id.dcn_floating_message_title);
        titleView.setOnClickListener(this);
        closeView = findViewById(R.id.dcn_floating_message_close);
        closeView.setOnClickListener(this);
        // Registered here so closing from the title, the close button or any other dismiss call
        // resets the icon through dismissListener.
        setOnDismissListener(dismissListener);
    }
    /**
     * 绑定数据
     */
    private void bindMessage() {
       // 根据手机分辨率计算dialog宽度,约270dp
        DisplayMetrics displayMetrics = new DisplayMetrics();  
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);  
        float density = displayMetrics.density;
        // 设置dialog高度宽度
        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Fixed 270dp width in pixels; with density 2.0 this gives 540 pixels, while the height
        // follows the content.
        layoutParams.width = (int) (270.0F * density);
        rootLayout.setLayoutParams(layoutParams);
        
        titleView.setText(title);
        // 根据浮标位置设置对话框位置
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // 获取系统密度信息
        float screenDensity = metrics.density;
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams dialogParams = getWindow().getAttributes(); // 获取对话框当前的参数值， 

        // 获取浮框的LayoutParam
        WindowManager.LayoutParams iconParams = FloatingWindowParams.getLayoutParams();
        int iconMargin = 10;  // 浮框与对话框的纵向间距
        // With left-top gravity, x and y become pixel offsets from the screen's top-left corner
        // instead of from its center.
        dialogWindow.setGravity(Gravity.LEFT|Gravity.TOP); // 以屏幕左上点为原点，设置x,y坐标，默认是中心点 
        boolean left = false;
        // An icon in the left half puts the box just right of it at x equal to the icon width;
        // otherwise the box's right edge sits one icon width from the screen's right edge.
        if (iconParams.x < (screenWidth/2)) {
            left = true;
            dialogParams.x = FloatingIcon.width; // x坐标
        } else {
            left = false;
            // Example: a 1080-pixel-wide screen with density 3.0 gives an 810-pixel box, so x =
            // 1080 - 810 - FloatingIcon.width.
            dialogParams.x = screenWidth - (int)(270.0F * screenDensity) - FloatingIcon.width; // x坐标
        }    
        // iconMargin is added in raw pixels, not scaled by density, so the box top sits 10 pixels
        // below the icon's y.
        dialogParams.y = iconParams.y + iconMargin; // y坐标 
        if (left) {
            // The background drawable is picked to match the side the box was placed on.
            rootLayout.setBackgroundResource(R.drawable.dcn_float_bg_left_up);
        } else {
            rootLayout.setBackgroundResource(R.drawable.dcn_float_bg_right_up);
        }
        // Changes made to the attributes object take effect only once it is set back on the
        // window.
        getWindow().setAttributes(dialogParams);   
    }

    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.e(logTag, "position = dialog dismiss");
            FloatingIcon.getInstance().resetToNormal();
        }
    };

    @Override
    public void onClick(View view) {
        if (view == titleView) {  // 点击消息标题，打开SDK页面
            // 消息提示标记改为false
            FloatingIcon.getInstance().setShowMsgTip(false);
            Intent intent = new Intent();
            intent.putExtra(SdkActivity.KEY_POSITION_EXTRA, SdkActivity.POSITION_USER_CENTER);
            intent.setClass(context, SdkActivity.class);
            context.startActivity(intent);
            dismiss();
        } else if (view == closeView) {  // 关闭按钮
        	dismiss();
        } 
    }
}
