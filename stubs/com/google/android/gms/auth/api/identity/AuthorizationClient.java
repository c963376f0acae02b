/*
 * Stand-in for Google Play services sign-in (AuthorizationClient). The signed-in account is a
 * setting: the system property scanlite.gms.token holds its access token. With a token, authorize
 * grants the requested scopes; with none, it answers with a resolution (consent needed). The
 * property scanlite.gms.status, when set, makes authorize fail with that status code.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationClient {

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String status = System.getProperty("scanlite.gms.status", "");
        if (!status.isEmpty()) return new Task<>(null, new ApiException(Integer.parseInt(status)));
        String token = System.getProperty("scanlite.gms.token", "");
        if (token.isEmpty()) return new Task<>(new AuthorizationResult(null, new ArrayList<>()), null);
        List<String> granted = new ArrayList<>();
        for (Scope s : request.scopes) granted.add(s.getScopeUri());
        return new Task<>(new AuthorizationResult(token, granted), null);
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        return new Task<>(null, null);
    }
}
