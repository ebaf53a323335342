/*
 * Stand-in for the Android Market app's billing (version 2) service: a market on which nothing
 * is paid. Billing is supported, a purchase request is cancelled by the user, and restoring
 * transactions or confirming notifications succeeds with nothing to report. The system hands this
 * binder to bindService for com.android.vending.billing.MarketBillingService.BIND.
 */
package com.android.vending.billing;

import android.os.Bundle;

public class UnpaidMarketBillingService extends IMarketBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private long mNextRequestId = 1;

    public Bundle sendBillingRequest(Bundle request) {
        String type = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        if ("CHECK_BILLING_SUPPORTED".equals(type)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
        } else if ("REQUEST_PURCHASE".equals(type)) {
            response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            response.putLong("REQUEST_ID", mNextRequestId++);
        } else if ("RESTORE_TRANSACTIONS".equals(type) || "CONFIRM_NOTIFICATIONS".equals(type)
                || "GET_PURCHASE_INFORMATION".equals(type)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putLong("REQUEST_ID", mNextRequestId++);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return response;
    }
}
