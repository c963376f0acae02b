package com.lannorel.scanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GmsAuth through the Google Play services stand-in, signed in by its settings. */
@RunWith(RobolectricTestRunner.class)
public class GmsAuthTest {

    private final GmsAuth auth = new GmsAuth(RuntimeEnvironment.getApplication());

    @Before
    public void forget() {
        auth.clearCached();
    }

    @After
    public void signOut() {
        System.clearProperty("scanlite.gms.token");
        System.clearProperty("scanlite.gms.status");
        auth.clearCached();
    }

    @Test
    public void tokenIsCachedUntilInvalidatedOrCleared() throws Exception {
        // Trace: t1 is fetched and cached; t2 is set but t1 is still returned; invalidating t1
        // lets t2 through; clearCached then lets t3 through.
        System.setProperty("scanlite.gms.token", "t1");
        assertEquals("t1", auth.token());
        System.setProperty("scanlite.gms.token", "t2");
        assertEquals("t1", auth.token());
        auth.invalidate("t1");
        assertEquals("t2", auth.token());
        System.setProperty("scanlite.gms.token", "t3");
        auth.clearCached();
        assertEquals("t3", auth.token());
    }

    /**
     * With neither property set, token() is expected to throw "consent".
     */
    @Test
    public void resolutionNeedsConsent() {
        assertFails("consent");
    }

    @Test
    public void failureStatusesMapToCodes() {
        // Each status maps to its own Fail code; here 16 gives "gms", unlike AuthFlow.failKind,
        // which maps 16 to "refused".
        int[] statuses = {10, 7, 16, 4};
        String[] codes = {"setup", "network", "gms", "auth"};
        for (int i = 0; i < statuses.length; i++) {
            System.setProperty("scanlite.gms.status", String.valueOf(statuses[i]));
            assertFails(codes[i]);
        }
    }

    /**
     * Passes only on a Fail with the given code; a returned token fails the test, and any other
     * exception becomes an AssertionError.
     */
    private void assertFails(String code) {
        try {
            auth.token();
            fail("expected " + code);
        } catch (DriveBackup.Fail f) {
            assertEquals(code, f.code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
