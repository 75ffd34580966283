package com.nortalio.sdk.callback;

/**
 * PAY result. One shared instance: GBHttpHelper stores the order id answer here before it calls
 * back (GBSdkAPI.pay reads getInStance(), not its argument), and the pay screen stores the store's
 * purchase here before GBSdkAPI.verifyOrder sends it to the server.
 */
public class PayResult extends Result {

    private static PayResult instance;

    private String nortalioOrderId;
    private String googleOrderId;
    private String purchaseToken;
    private String sku;

    public static synchronized PayResult getInStance() {
        if (instance == null) {
            instance = new PayResult();
        }
        return instance;
    }

    public String getNortalioOrderId() {
        return nortalioOrderId;
    }

    public void setNortalioOrderId(String nortalioOrderId) {
        this.nortalioOrderId = nortalioOrderId;
    }

    /** The store's order id of the purchase, sent by verifyOrderRequest. */
    public String getGoogleOrderId() {
        return googleOrderId;
    }

    public void setGoogleOrderId(String googleOrderId) {
        this.googleOrderId = googleOrderId;
    }

    /** The store's purchase token, sent by verifyOrderRequest. */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** The product bought; the server checks it against the order's sku. */
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "PayResult{type=" + getType() + ", code=" + getCode() + ", message=" + getMessage()
                + ", nortalioOrderId=" + nortalioOrderId + ", googleOrderId=" + googleOrderId + "}";
    }
}
