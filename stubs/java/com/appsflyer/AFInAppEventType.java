// Stand-in of the AppsFlyer SDK (attribution analytics): plain replacement so the code runs without it.
package com.appsflyer;

public class AFInAppEventType {

    public static final String PURCHASE = "af_purchase";
    public static final String LEVEL_ACHIEVED = "af_level_achieved";
}
