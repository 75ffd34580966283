/*
 * Runs one Google Play purchase for the sku and order id passed in the intent extras, then asks
 * the server to verify it. The outcome goes to the game as a PAY callback through the shared
 * PayResult. The flow is launchPurchaseFlow, then verify on success, then payFinished, which ends
 * this activity. Each callback path ends in exactly one payFinished call.
 */
package com.nortalio.sdk.payment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;

import stubs.billing.BillingService;

/**
 * Google 支付：向商店购买 Bundle 的 sku，买到后由服务器验证订单，结果以 PAY 回调给游戏。
 */
public class NortalioPayActivity extends Activity {

    /**
     * Kept from the extras for the error message shown after a failed verification.
     */
    private String nortalioOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nortalio_activity_pay);
        Bundle bundle = getIntent().getExtras();
        nortalioOrderId = bundle.getString("nortalio_orderId");
        String sku = bundle.getString("sku");
        // MainAc 以 boolean、HMSDKInstance 以 String 放入 debug_mode
        Object debugMode = bundle.get("debug_mode");
        // Example: a Boolean true gives true, and the String "true" gives true. A missing extra
        // becomes the text "null", so it gives false.
        boolean isDebug = debugMode instanceof Boolean ? (Boolean) debugMode
                : Boolean.parseBoolean(String.valueOf(debugMode));
        Log.d("CH_log", "NortalioPayActivity sku : " + sku + " orderId : " + nortalioOrderId
                + " debug : " + isDebug);

        BillingService billing = new BillingService();
        billing.enableDebugLogging(isDebug);
        billing.launchPurchaseFlow(this, sku, nortalioOrderId, new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseFinished(int responseCode, BillingService.Purchase purchase) {
                // Any other response code, or OK without a purchase, is reported as code 1 with
                // status cancel.
                if (responseCode == BillingService.OK && purchase != null) {
                    verify(purchase);
                } else {
                    Log.d("CH_log", "purchase failed : " + responseCode);
                    payFinished(1, "購買未完成", "cancel");
                }
            }
        });
    }

    private void verify(final BillingService.Purchase purchase) {
        // The purchase's order id, token and sku are stored on the shared PayResult before
        // verification. payFinished later sets only type, code, message and status on that same
        // object.
        PayResult.getInStance().setGoogleOrderId(purchase.getOrderId());
        PayResult.getInStance().setPurchaseToken(purchase.getPurchaseToken());
        PayResult.getInStance().setSku(purchase.getSku());
        GBSdkAPI.getInstance().verifyOrder(new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                // Only a non-null result with code 0 counts as verified; any other code, or an
                // exception, goes to verifyFailed.
                if (result != null && result.getCode() == 0) {
                    payFinished(0, "支付成功", "success");
                } else {
                    verifyFailed(purchase);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                verifyFailed(purchase);
            }
        });
    }

    /* 已付款却未通过验证：给出订单号，请玩家交给客服 */
    private void verifyFailed(BillingService.Purchase purchase) {
        payFinished(2, "訂單驗證失敗", "Failure");
        // The error goes on the game's activity, because payFinished has just finished this one.
        // It needs both that activity and the order id.
        Activity game = GBSdkAPI.getInstance().mActivity;
        if (game != null && nortalioOrderId != null) {
            GBSdkAPI.getInstance().showPayErrorMsg(game, "訂單驗證失敗", nortalioOrderId,
                    purchase.getOrderId());
        }
    }

    private void payFinished(int code, String message, String status) {
        PayResult result = PayResult.getInStance();
        result.setType(GBConstants.GBCallbackType.PAY);
        result.setCode(code);
        result.setMessage(message);
        result.setStatus(status);
        // The game is notified before this activity finishes.
        GBSdkAPI.notifyChanged(result);
        finish();
    }
}
