package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's push service client (not served by any registry): the app instance's id
 * and the push token for a sender, made here instead of by Google's servers.
 */
public class InstanceID {
    private static InstanceID instance;
    private final String id;

    private InstanceID(Context context) {
        id = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString();
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    /**
     * @return a token for the sender (authorizedEntity) in this scope
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return authorizedEntity + ":" + scope + ":" + id;
    }
}
