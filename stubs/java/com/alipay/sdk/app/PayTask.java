/*
 * Stand-in for the Alipay SDK's payment call (com.alipay.sdk.app.PayTask), a billing stand-in: nobody pays.
 * pay answers "cancelled by the user" (resultStatus 6001) unless a test has called setNextResultStatus for the
 * next payment, e.g. "9000" for paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String nextResultStatus;
    private static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** Pays the order; called off the UI thread. Answers resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo) {
        // Answers at once without using the activity, whereas the real pay shows Alipay's pay
        // screen and blocks its thread until the user leaves it.
        String status;
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            status = nextResultStatus == null ? "6001" : nextResultStatus;
            nextResultStatus = null;
        }
        String memo;
        String result = "";
        if ("9000".equals(status)) {
            memo = "支付成功";
            result = orderInfo + "&success=\"true\"";
        } else if ("8000".equals(status)) {
            memo = "正在处理中";
        } else if ("4000".equals(status)) {
            memo = "订单支付失败";
        } else if ("6001".equals(status)) {
            memo = "用户取消";
        } else if ("6002".equals(status)) {
            memo = "网络连接出错";
        } else {
            memo = "";
        }
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }

    /** For tests only: the status the next pay call answers (once), e.g. "9000" paid, "8000" pending. */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    /** For tests only: the order info the last pay call was given, or null. */
    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
