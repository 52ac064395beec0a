/*
 * Stand-in for the Alipay SDK's payment call (a billing service that can't be had here). pay hands
 * back Alipay's answer string, resultStatus={..};memo={..};result={..}: unpaid, 6001 (the user
 * left the payment), with an empty result. paidInTest is the one way to a paid answer (9000, the
 * signed order as result); only tests set it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Set by tests alone: true makes pay answer paid. */
    public static boolean paidInTest = false;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (paidInTest) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
