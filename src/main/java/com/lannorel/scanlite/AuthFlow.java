/*
 * Pure decision functions with no state: callers keep the consent, authorize and silent re-check
 * counters themselves, pass them in, and carry out the single Action each call returns. Every
 * result handler checks for a token with a valid account first, so CONNECT wins whatever the
 * counters say. The remaining branches compare a counter against its MAX_ constant with a strict
 * less-than, so a counter equal to its bound ends that loop. Failure status codes are mapped
 * twice, once to an Action and once to a short diagnostic token.
 */
package com.lannorel.scanlite;

/**
 * The decision core of the Drive consent flow: maps the outcome of an authorize call, a consent
 * result, a silent re-check or a failure status to the next {@link Action}. The counters passed
 * in bound the consent and re-authorize loops.
 */
public final class AuthFlow {

    private AuthFlow() {
    }

    /** Bound on silent re-checks. */
    public static final int MAX_SILENT_RECHECKS = 2;

    /** Bound on authorize calls per session. */
    public static final int MAX_AUTHORIZE_CALLS = 5;
    /** Bound on consent-sheet launches per session. */
    public static final int MAX_CONSENT_LAUNCHES = 3;

    public enum Action {
        /** Launch the consent sheet, then await its result. */
        LAUNCH_CONSENT,
        /** Re-authorize silently. */
        REAUTHORIZE,
        /** Token and valid account present — connect. */
        CONNECT,
        /** Consent refused. */
        REFUSED,
        /** Setup problem on this device or build. */
        SETUP,
        /** Any other failure. */
        FAIL,
    }

    /**
     * The answer to an authorize() call. A token for a valid account connects; a pending
     * resolution launches consent while {@code consentLaunches} is below its bound; otherwise
     * authorize is retried while {@code authorizeCalls} is below its bound.
     */
    public static Action onAuthorizeResult(boolean hasResolution, boolean hasToken, boolean accountValid,
            int consentLaunches, int authorizeCalls) {
        // A token wins over a pending resolution, but only with a valid account.
        if (hasToken && accountValid) {
            return Action.CONNECT;
        }
        if (hasResolution) {
            // Strict bound: with consentLaunches 2 the sheet is launched again, with 3 the flow
            // ends FAIL.
            return consentLaunches < MAX_CONSENT_LAUNCHES
                    ? Action.LAUNCH_CONSENT : Action.FAIL;
        }
        // Neither a usable token nor a resolution: with authorizeCalls 4 this still returns
        // REAUTHORIZE, at 5 it returns FAIL.
        return authorizeCalls < MAX_AUTHORIZE_CALLS ? Action.REAUTHORIZE : Action.FAIL;
    }

    /**
     * The consent result. A token for a valid account connects; otherwise authorize is retried
     * while {@code authorizeCalls} is below its bound. Once the bound is reached a non-OK result
     * ends REFUSED and an OK result without a token ends FAIL.
     */
    public static Action onConsentResult(boolean resultOk, boolean hasToken, boolean accountValid,
            int silentRechecks, int authorizeCalls) {
        if (hasToken && accountValid) {
            return Action.CONNECT;
        }
        if (!resultOk) {
            // A non-OK sheet result still gets authorize retries while calls remain; only once
            // authorizeCalls reaches 5 does it become REFUSED.
            return authorizeCalls < MAX_AUTHORIZE_CALLS ? Action.REAUTHORIZE : Action.REFUSED;
        }
        return authorizeCalls < MAX_AUTHORIZE_CALLS ? Action.REAUTHORIZE : Action.FAIL;
    }

    /**
     * The silent re-check's answer: a grant connects under the same conditions as {@link
     * #onConsentResult}, an OK result without a grant is REFUSED, and anything else re-checks
     * again while both counters are below their bounds.
     */
    public static Action onSilentRecheckResult(boolean resultOk, boolean hasToken, boolean accountValid,
            int silentRechecks, int authorizeCalls) {
        if (hasToken && accountValid) {
            return Action.CONNECT;
        }
        if (resultOk) {
            return Action.REFUSED;
        }
        // Both counters must be under their bounds: silentRechecks 1 with authorizeCalls 3
        // re-authorizes, while silentRechecks 2 or authorizeCalls 5 ends REFUSED.
        return (silentRechecks < MAX_SILENT_RECHECKS && authorizeCalls < MAX_AUTHORIZE_CALLS)
                ? Action.REAUTHORIZE : Action.REFUSED;
    }

    /** The next action for a failed call's status code. */
    public static Action onFailure(int statusCode) {
        // Only these two codes get their own Action, and failKind maps the same two codes to
        // matching tokens.
        if (statusCode == 10) {
            return Action.SETUP;
        }
        if (statusCode == 16) {
            return Action.REFUSED;
        }
        // Anything else is a plain failure.
        return Action.FAIL;
    }

    /** One stable token per failure status, for the diagnostics copy. */
    public static String failKind(int statusCode) {
        // Several codes share one token, and every unlisted code falls through to the default
        // token.
        switch (statusCode) {
            case 7:
            case 8:
            case 15:
                return "network";
            case 10:
                return "setup";
            case 16:
                return "refused";
            default:
                return "gms";
        }
    }
}
