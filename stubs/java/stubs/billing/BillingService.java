/*
 * Stand-in for the app store's billing service (in-app purchases). A plain stand-in, not the store:
 * it charges nobody and answers every purchase UNPAID. Nothing in the app can make it answer paid;
 * only a test may set it to paid, by code that lies among the tests.
 */
package stubs.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public final class BillingService {

    public static final int OK = 0;
    public static final int UNPAID = 1;

    private static final String TAG = "BillingStandIn";

    /** Whether a purchase is paid. No setter: it stays false unless a test sets it. */
    private static boolean paid;
    private static int orderCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    public interface PurchaseListener {
        /** responseCode OK comes with the purchase, any other code with null. */
        void onPurchaseFinished(int responseCode, Purchase purchase);
    }

    public static final class Purchase {
        private final String orderId;
        private final String sku;
        private final String purchaseToken;

        Purchase(String orderId, String sku, String purchaseToken) {
            this.orderId = orderId;
            this.sku = sku;
            this.purchaseToken = purchaseToken;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getSku() {
            return sku;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }
    }

    public void enableDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    /**
     * Asks to buy {@code sku}; the answer comes later on the main thread, as the store answers
     * after its own screen.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, final String developerPayload,
                                   final PurchaseListener listener) {
        if (debugLogging) {
            Log.d(TAG, "purchase " + sku + " payload " + developerPayload + " from " + activity);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    if (debugLogging) {
                        Log.d(TAG, sku + ": unpaid");
                    }
                    listener.onPurchaseFinished(UNPAID, null);
                } else {
                    listener.onPurchaseFinished(OK, new Purchase(nextOrderId(), sku,
                            UUID.randomUUID().toString()));
                }
            }
        });
    }

    private static synchronized String nextOrderId() {
        orderCount++;
        return String.format("GPA.%04d-%04d-%04d", orderCount, (System.currentTimeMillis() / 10000) % 10000,
                (int) (Math.random() * 10000));
    }
}
