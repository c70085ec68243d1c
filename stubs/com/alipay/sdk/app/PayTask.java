/*
 * Stand-in for Alipay's SDK (PayTask), which no registry serves. There is no Alipay app or service
 * here to take a payment, so every payment ends unpaid: resultStatus "4000" (payment failed).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Pays the signed order; blocks until the payment ends, so call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "Alipay is not available on this device: nothing was paid");
        return result;
    }
}
