/*
 * Takes the resultStatus value out of a raw payment result string in its constructor. The other
 * fields of the string are never read.
 */
package com.dorrevik.ui.ucenter;

import android.text.TextUtils;

/**
 * 支付宝支付结果：解析 PayTask.pay 返回的 "resultStatus={..};memo={..};result={..}"。
 */
final class PayResult {
    /** 结果码，"9000" 成功，"8000" 等待确认；结果串中没有时为 null. */
    public String resultStatus;

    PayResult(String rawResult) {
        resultStatus = getValue(rawResult, "resultStatus");
    }

    /**
     * 取出 key={value} 中的 value.
     */
    private static String getValue(String rawResult, String key) {
        if (TextUtils.isEmpty(rawResult)) {
            return null;
        }
        // Example: for "resultStatus={9000};memo={}" the prefix "resultStatus={" is found at 0,
        // start moves past its 14 characters, and the first "}" after that ends the value, giving
        // "9000". The first match anywhere in the string is used. A value that contains "}" is cut
        // at that brace. With no closing brace, the rest of the string is returned.
        String prefix = key + "={";
        int start = rawResult.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        int end = rawResult.indexOf("}", start);
        return end < 0 ? rawResult.substring(start) : rawResult.substring(start, end);
    }
}
