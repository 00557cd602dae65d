/*
 * Inflates the retry layout into itself and wraps the caller's click listener, so that tapping
 * retry first hides this layer.
 */
package com.dorrevik.widget.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 验证码加载失败时显示的“点击重试”层。布局 dcn_widget_verify_retryview 以 merge 方式合并进来。
 */
public class VerifyRetryView extends FrameLayout {

    private TextView retryText;

    public VerifyRetryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dcn_widget_verify_retryview, this, true);
        retryText = findViewById(R.id.dcn_retry);
    }

    /**
     * 点击重试时先隐藏自己再回调：VerifyView 只在加载失败时把它显示出来，不会再隐藏它。
     */
    public void setOnRetryClickListener(final View.OnClickListener listener) {
        retryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding comes first, so the layer is already gone when the listener starts
                // loading again. A null listener throws NullPointerException on the first tap.
                setVisibility(View.GONE);
                listener.onClick(v);
            }
        });
    }
}
