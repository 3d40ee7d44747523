package com.google.android.gms.common;

/**
 * Stand-in for Google Play services on the device (not served by any registry): result codes.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
