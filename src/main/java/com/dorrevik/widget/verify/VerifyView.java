/*
 * Builds the captcha entry panel and loads its challenge: the constructor inflates the layout,
 * wires the eight key buttons, delete, submit, image frame and retry view, and then requests the
 * captcha from url. A successful response whose success is true fills the image from its Base64
 * data and relabels the keys from its selectionCode; a failed request shows the retry view, whose
 * click loads again, as does a tap on the image. Key taps insert their label at the cursor, delete
 * removes the character before it, and submit sends a space-stripped four-character code to the
 * listener. Submit is enabled only while the input holds text.
 */
package com.dorrevik.widget.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.request.ResRequest;
import com.dorrevik.to.Hint;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.TextResTO;
import com.dorrevik.util.Base64Util;
import com.dorrevik.util.R;
import com.dorrevik.widget.base.BackPressDialog;

@SuppressWarnings("deprecation")
public final class VerifyView implements View.OnClickListener, BackPressDialog.OnBackListener {

    /**
     * Receives the entered code with spaces removed, always exactly four characters long.
     */
    public interface OnSubmitListener {

        void onSubmit(String code);
    }

    private Context context;
    private EditText codeInput;
    private Button submitButton;
    // 键盘按键的id
    private int[] keyButtonIds = new int[] {
            R.id.dcn_btn_verify_key_01, R.id.dcn_btn_verify_key_02,
            R.id.dcn_btn_verify_key_03, R.id.dcn_btn_verify_key_04,
            R.id.dcn_btn_verify_key_05, R.id.dcn_btn_verify_key_06,
            R.id.dcn_btn_verify_key_07, R.id.dcn_btn_verify_key_08
    };
    private ImageView captchaImage;

    /**
     * Filled in keyButtonIds order; setKeyLabels maps labels to keys by the same index.
     */
    private Button[] keyButtons;
    VerifyRetryView retryView;

    private View rootView;
    private String url;

    /**
     * 点击提交按钮的回调
     */
    private OnSubmitListener listener;

    public VerifyView(Context context, String url) {
        super();
        this.context = context;
        this.url = url;

        // Views must exist before the first load, since its callbacks write to captchaImage,
        // retryView and keyButtons.
        initViews();

        loadCaptcha();

    }

    private void initViews() {
        rootView = LayoutInflater.from(context).inflate(
                R.layout.dcn_verify_main, null);

        retryView = rootView.findViewById(R.id.dcn_verify_retryview);
        retryView.setOnRetryClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
        // 显示验证码的ImageView
        captchaImage = rootView.findViewById(R.id.dcn_iv_verify_pic);
        View frameLayout = rootView.findViewById(R.id.dcn_fl_verify_pic);
        frameLayout.setOnClickListener(this);
        
        // 显示输入验证码的EditText
        codeInput = rootView.findViewById(R.id.dcn_et_verify_code);
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // submitButton is assigned further down in initViews; this watcher only runs on
                // later text changes, by which time it is set.
                if (!TextUtils.isEmpty(s)) {
                    // 如果字符数大于0启用提交按钮
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        submitButton = rootView.findViewById(R.id.dcn_btn_verify_submit);
        submitButton.setOnClickListener(this);

        // 设置删除按钮
        View deleteButton = rootView.findViewById(R.id.dcn_btn_verify_delete);
        deleteButton.setOnClickListener(this);

        // 找到正常键盘
        keyButtons = new Button[keyButtonIds.length];

        for (int i = 0; i < keyButtonIds.length; i++) {
            keyButtons[i] = rootView.findViewById(keyButtonIds[i]);
            // Each key shares this view's onClick, which treats any Button not matched by id as a
            // key.
            keyButtons[i].setOnClickListener(this);
        }

    }

    /**
     * Takes info.text as the new address and reloads the captcha at once.
     */
    public void updateUrl(TextResTO info) {
        this.url = info.text;
        loadCaptcha();
    }

    public View getView() {
        return rootView;
    }

    @Override
    public void onClick(View view) {
        
        // Submit and delete are matched by id before the generic Button branch, so a Button among
        // them is never typed in as a key.
        int id = view.getId();
        // 如果是“提交”，则拿到输入框的内容，验证后提交
        if (id == R.id.dcn_btn_verify_submit) {
            // 提交
            String verifyString = codeInput.getText().toString();

            // Spaces anywhere are dropped before the length check, so "1 2 3 4" becomes "1234" and
            // passes.
            String code = verifyString.replace(" ", "");

            // 验证长度是否填写正常
            if (TextUtils.isEmpty(code) || code.length() != 4) {
                Toast toast = Toast.makeText(context, R.string.dcn_verify_format_not_correct,
                        Toast.LENGTH_LONG);
                // 设置toast显示位置
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // The input is cleared before the callback, and also when no listener is set.
            codeInput.setText("");
            if (listener != null) {
                listener.onSubmit(code);
            }
            return;
        } else if (id == R.id.dcn_btn_verify_delete) {
            // 如果是“删除”用户输入框假设有文字，那么清除一个字符
            deleteChar(codeInput);
            return;
        } else if (id == R.id.dcn_fl_verify_pic) {
            // 点击验证码图片则重新加载
            loadCaptcha();
            return;
        }
        // 若是数字键盘，则按照数字键盘去显示字符
        else if (view instanceof Button) {
            // The key's label is trimmed and inserted at the cursor, so a label " 7" adds "7".
            insertText(codeInput, ((Button) view).getText().toString().trim());
        }

    }

    private static int getCursorPosition(EditText editText) {
        // With a selection active this is its start, so inserts go there without replacing the
        // selected text.
        return editText.getSelectionStart();
    }

    private static void insertText(EditText editText, String text) {
        int index = getCursorPosition(editText);
        editText.getText().insert(index, text);
    }

    private static void deleteChar(EditText editText) {

        if (!TextUtils.isEmpty(editText.getText().toString())) {
            int cursor = getCursorPosition(editText);
            // 光标在最前面时没有可删除的字符
            if (cursor > 0) {
                // Removes the character just before the cursor, so "12|34" becomes "1|34".
                editText.getText().delete(cursor - 1, cursor);
            }
        }
    }

    public void setKeyLabels(String[] content) {
        // A null array or one whose length differs from the eight keys is ignored, leaving the
        // current labels in place.
        if (null == content || content.length != keyButtons.length) {
            return;
        }
        for (int i = 0; i < content.length; i++) {
            Button btn = keyButtons[i];
            btn.setText(content[i]);// 设置文字
            btn.setOnClickListener(this);
        }
    }

    @Override
    public boolean onBack() {
        return false;
    }

    /**
     * 显示验证码图片
     * 
     * @param encodeBase64
     */
    public Bitmap showCaptcha(String encodeBase64) {
        Bitmap bitmap = null;
        // On any decode failure bitmap stays null, which clears the image and returns null.
        try {
            byte[] base64Bytes = Base64Util.decode(encodeBase64);
            bitmap = BitmapFactory.decodeByteArray(base64Bytes, 0, base64Bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        captchaImage.setImageBitmap(bitmap);
        return bitmap;
    }

    private void loadCaptcha() {
        // Each call sends a fresh request built from whatever url holds at that moment, so
        // updateUrl takes effect on its next load.
        ResRequest request = new ResRequest(Uri.parse(url),
                        false, new DataCallback() {

                            @Override
                            public void onSuccess(Object data) {
                                parseResult((ResTO) data);
                            }

                            private void parseResult(ResTO hint) {
                                // data must be a Hint, and its success must be non-null; success
                                // is matched against "true" ignoring case.
                                Hint captcha = (Hint) hint;
                                boolean showCaptcha = "true".equals(captcha.success
                                                .toLowerCase());
                                if (showCaptcha) { // 显示验证码
                                    // An empty image keeps the current picture and an empty
                                    // selectionCode keeps the current key labels; when success is
                                    // not true nothing on screen changes.
                                    if (!TextUtils.isEmpty(captcha.image)) {
                                        showCaptcha(captcha.image);
                                    }
                                    if (!TextUtils.isEmpty(captcha.selectionCode)) {
                                        // The outer characters of selectionCode are dropped and the rest
                                        // split on commas; "[1,2,3,4,5,6,7,8]" gives 8 labels. Any
                                        // spaces after commas stay in the labels.
                                        String[] labels = captcha.selectionCode.substring(1,
                                                        captcha.selectionCode.length() - 1).split(",");

                                        setKeyLabels(labels);
                                    }
                                }
                                
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // Only the retry view is shown; the image and key labels keep
                                // their previous content.
                                retryView.setVisibility(View.VISIBLE);
                                
                            }
                        });
        request.execute();
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        // Replaces any earlier listener; with null, valid submissions still clear the input but
        // reach no one.
        this.listener = listener;
        
    }
}
