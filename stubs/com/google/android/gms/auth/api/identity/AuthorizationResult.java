/*
 * Stand-in for Google Play services sign-in (AuthorizationResult): a granted token, or a pending
 * resolution when there is none.
 */
package com.google.android.gms.auth.api.identity;

import java.util.List;

public final class AuthorizationResult {
    private final String accessToken;
    private final List<String> grantedScopes;

    AuthorizationResult(String accessToken, List<String> grantedScopes) {
        this.accessToken = accessToken;
        this.grantedScopes = grantedScopes;
    }

    public boolean hasResolution() {
        return accessToken == null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getGrantedScopes() {
        return grantedScopes;
    }
}
