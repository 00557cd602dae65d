/*
 * Stand-in for the Tencent QQ sign-in SDK's callback interface (com.tencent.tauth.IUiListener).
 */
package com.tencent.tauth;

public interface IUiListener {

    /** The answer of a call, a JSONObject. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
