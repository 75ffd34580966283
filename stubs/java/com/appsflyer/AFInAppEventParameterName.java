// Stand-in of the AppsFlyer SDK (attribution analytics): plain replacement so the code runs without it.
package com.appsflyer;

public class AFInAppEventParameterName {

    public static final String CONTENT_ID = "af_content_id";
    public static final String CURRENCY = "af_currency";
    public static final String REVENUE = "af_revenue";
}
