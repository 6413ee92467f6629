/*
 * Holds shared constants plus one mutable static, usedFramework, which any code can reassign while
 * running.
 */
package com.zenberix.scanditsdk.internal;

public class BelritraSDKGlobals
{
    public static final boolean EVALUATION_SDK = false;
    public static final boolean ONLY_REGISTRATION_SDK = false;

    public static final String LOG_NAME = "BelritraSDK";
    public static String usedFramework = "native";

    public static final int LOCATION_POLL_INTERVAL = 10;
}
