/*
 * Checks AuthFlow's decision functions as pure tables: each call passes three flags and two
 * counts, and the test compares the Action it returns. By the inline comment, the second flag
 * means a token arrived and the third means its account is valid. The bound cases pin each count's
 * last allowed value and the first value past it. The failure cases map a status code to both an
 * Action and a failKind string.
 */
package com.lannorel.scanlite;

import static com.lannorel.scanlite.AuthFlow.Action.CONNECT;
import static com.lannorel.scanlite.AuthFlow.Action.FAIL;
import static com.lannorel.scanlite.AuthFlow.Action.LAUNCH_CONSENT;
import static com.lannorel.scanlite.AuthFlow.Action.REAUTHORIZE;
import static com.lannorel.scanlite.AuthFlow.Action.REFUSED;
import static com.lannorel.scanlite.AuthFlow.Action.SETUP;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The consent flow's decisions. */
public class AuthFlowTest {

    /**
     * With a token and a valid account, each of the three handlers connects, whatever the first
     * flag and the counts are.
     */
    @Test
    public void tokenWithValidAccountConnectsFromEveryHandler() {
        assertEquals(CONNECT, AuthFlow.onAuthorizeResult(true, true, true, 9, 9));
        assertEquals(CONNECT, AuthFlow.onConsentResult(false, true, true, 9, 9));
        assertEquals(CONNECT, AuthFlow.onSilentRecheckResult(false, true, true, 9, 9));
        // A token for an invalid account is no grant.
        assertEquals(REAUTHORIZE, AuthFlow.onAuthorizeResult(false, true, false, 0, 0));
    }

    @Test
    public void boundsAreStrict() {
        // With the first flag set, a fourth argument of 2 still launches consent and 3 fails, so
        // the limit is 2, inclusive.
        assertEquals(LAUNCH_CONSENT, AuthFlow.onAuthorizeResult(true, false, true, 2, 0));
        assertEquals(FAIL, AuthFlow.onAuthorizeResult(true, false, true, 3, 0));
        // With the first flag clear, a fifth argument of 4 still reauthorizes and 5 fails.
        assertEquals(REAUTHORIZE, AuthFlow.onAuthorizeResult(false, false, true, 0, 4));
        assertEquals(FAIL, AuthFlow.onAuthorizeResult(false, false, true, 0, 5));

        // After consent, the same fifth-argument limit of 4 applies, but running past it is
        // REFUSED when the first flag is clear and FAIL when it is set.
        assertEquals(REAUTHORIZE, AuthFlow.onConsentResult(false, false, true, 0, 4));
        assertEquals(REFUSED, AuthFlow.onConsentResult(false, false, true, 0, 5));
        assertEquals(REAUTHORIZE, AuthFlow.onConsentResult(true, false, true, 0, 4));
        assertEquals(FAIL, AuthFlow.onConsentResult(true, false, true, 0, 5));

        // The silent recheck allows a fourth argument of 1 but not 2, and a fifth argument of 4
        // but not 5.
        assertEquals(REAUTHORIZE, AuthFlow.onSilentRecheckResult(false, false, true, 1, 4));
        assertEquals(REFUSED, AuthFlow.onSilentRecheckResult(false, false, true, 2, 0));
        assertEquals(REFUSED, AuthFlow.onSilentRecheckResult(false, false, true, 0, 5));
        // With the first flag set, the recheck refuses even with both counts at zero.
        assertEquals(REFUSED, AuthFlow.onSilentRecheckResult(true, false, true, 0, 0));
    }

    @Test
    public void failureStatusesMapToActionAndKind() {
        // Statuses 10 and 16 each have their own Action and kind; 7, 8 and 15 all fall into FAIL
        // with the kind "network".
        assertEquals(SETUP, AuthFlow.onFailure(10));
        assertEquals("setup", AuthFlow.failKind(10));
        assertEquals(REFUSED, AuthFlow.onFailure(16));
        assertEquals("refused", AuthFlow.failKind(16));
        for (int status : new int[]{7, 8, 15}) {
            assertEquals(FAIL, AuthFlow.onFailure(status));
            assertEquals("network", AuthFlow.failKind(status));
        }
        // Status 13 also gives FAIL, but with the kind "gms", so the Action alone does not tell
        // the kinds apart.
        assertEquals(FAIL, AuthFlow.onFailure(13));
        assertEquals("gms", AuthFlow.failKind(13));
    }
}
