/*
 * Stand-in for the UnionPay plugin's pay screen (com.unionpay.uppay.PayActivity). The SDK only names this class
 * when it calls UPPayAssistEx.startPayByJAR, and a host declares it in its manifest; the stand-in answers
 * without showing a screen, so the class adds nothing to Activity.
 */
package com.unionpay.uppay;

import android.app.Activity;

public class PayActivity extends Activity {
}
