/*
 * Supplies OAuth access tokens for the Drive app-data scope to DriveBackup by way of the Play
 * services authorization client. token() returns a token cached in static fields, shared by every
 * instance, while it is under 45 minutes old; otherwise it blocks on the authorization task,
 * checks the grant, caches the result and returns it. Every failure leaves as a DriveBackup.Fail
 * whose first argument sorts it into consent, setup, network, gms or auth. invalidate and
 * clearCached drop the shared cache so the next token() goes back to the client.
 */
package com.lannorel.scanlite;

import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Quiet Drive auth on top of GMS Identity AuthorizationClient. caches the token process-wide and
 * reuses it for a limited time before asking the AuthorizationClient again.
 */
public class GmsAuth implements DriveBackup.Auth {

    /**
     * Holds the application context rather than the caller's, so an activity passed in is not kept
     * alive.
     */
    private final Context ctx;

    public GmsAuth(Context c) {
        ctx = c.getApplicationContext();
    }

    // re-fetch from AuthorizationClient every 45m.
    private static final long CACHE_TTL_MS = 2_700_000L;

    // per-process cache shared by every GmsAuth instance.
    private static volatile String cached;
    /**
     * Written after cached in seed(); together they decide whether token() may skip the client
     * call.
     */
    private static volatile long cachedAt;

    /**
     * seed the process-wide token. subsequent token() calls return it without a GMS call until it
     * expires or is cleared.
     */
    public static void seed(String t) {
        // Null or empty input is ignored and leaves any earlier token in place.
        if (t != null && !t.isEmpty()) {
            cached = t;
            cachedAt = System.currentTimeMillis();
        }
    }

    /**
     * clear the process cache and have DriveBackup revoke the token.
     */
    public static void revoke(String t) {
        // Clears only the shared cache; revocation itself is left to DriveBackup.revokeToken.
        cached = null;
        DriveBackup.revokeToken(t);
    }

    /**
     * forget the per-process token.
     */
    public void clearCached() {
        // The field is static, so this clears the token for every instance, not just this one.
        cached = null;
    }

    static AuthorizationRequest request() {
        return AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(DriveBackup.SCOPE)))
                .build();
    }

    @Override
    public synchronized String token() throws IOException {
        String c = cached;
        // Reads the field once so a concurrent clear cannot null the value between the check and
        // the return. Example: a token seeded at time 0 is returned through 2,699,999 ms and
        // refetched from 2,700,000 ms on.
        if (c != null && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS) return c;
        // Drops the stale token first, so a failed refetch leaves nothing expired to hand out
        // later.
        cached = null;
        try {
            // await the authorization Task with a timeout.
            AuthorizationResult r = Tasks.await(
                    Identity.getAuthorizationClient(ctx).authorize(request()),
                    40, TimeUnit.SECONDS);
            // A resolution means the client wants to show UI; this blocking call cannot, so it
            // fails instead of prompting.
            if (r.hasResolution())
                // a resolution needs the user; report it as a consent problem.
                throw new DriveBackup.Fail("consent", "user consent needed");
            String t = r.getAccessToken();
            List<String> granted = r.getGrantedScopes();
            // A token is accepted only if the granted scopes include the Drive app-data scope.
            if (t == null || granted == null || !granted.contains(DriveBackup.SCOPE))
                throw new DriveBackup.Fail("consent", "no token");
            // Restarts the time-to-live from now for all instances.
            seed(t);
            return t;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Any other cause is reported with its text under "gms".
            if (!(cause instanceof ApiException)) throw new DriveBackup.Fail("gms", String.valueOf(cause));
            int code = ((ApiException) cause).getStatusCode();
            // The status codes are sorted into categories by the checks below; every code not
            // listed falls through to "auth".
            if (code == 10)
                throw new DriveBackup.Fail("setup", "status " + code);
            if (code == 7 || code == 8 || code == 15)
                throw new DriveBackup.Fail("network", "status " + code);
            if (code == 16 || code == 17 || code == 2 || code == 1 || code == 9)
                throw new DriveBackup.Fail("gms", "status " + code);
            throw new DriveBackup.Fail("auth", "status " + code);
        } catch (TimeoutException e) {
            throw new DriveBackup.Fail("network", "timeout");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Tasks.await cleared, so callers up the stack still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new DriveBackup.Fail("network", "interrupted");
        } catch (RuntimeException | LinkageError e) { // bad/incompatible play-services surface
            throw new DriveBackup.Fail("gms", String.valueOf(e));
        }
    }

    @Override
    public synchronized void invalidate(String token) {
        // Cleared before the client call, so even when clearToken fails or times out, the next
        // token() asks the client again.
        cached = null;
        try {
            // Waits at most 20 seconds, and every exception is swallowed, so invalidate never
            // throws; an interruption only restores the flag that Tasks.await cleared.
            Tasks.await(Identity.getAuthorizationClient(ctx).clearToken(
                    ClearTokenRequest.builder().setToken(token).build()), 20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }
    }
}
