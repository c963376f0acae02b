/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.identity.Identity),
 * which needs Play services on a device and can't be had here.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new AuthorizationClient();
    }
}
