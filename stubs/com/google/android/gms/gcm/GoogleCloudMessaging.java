package com.google.android.gms.gcm;

/**
 * Stand-in for Google's push service client (not served by any registry).
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
