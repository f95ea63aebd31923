/*
 * Runs SessionPrefs through the writes that a login and a logout make, and checks what
 * HeaderUtil.buildHeaders puts in each request, starting from the fresh preferences Robolectric
 * gives each test.
 */
package com.kk.zhubojie.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login state that login and logout write and every request's headers read. */
@RunWith(RobolectricTestRunner.class)
public class SessionPrefsTest {

    @Test
    public void loginStateReachesTheHeadersAndLogoutClearsIt() {
        SessionPrefs prefs = SessionPrefs.getPreferences();
        assertFalse(prefs.isUserLoggedIn());
        // Logged out, the session header is present but empty.
        assertEquals("", HeaderUtil.buildHeaders(true, true).get("X-Session-ID"));

        // as LoginActivity stores a login
        prefs.setLoginId(42);
        prefs.setSessionId("s-42");
        prefs.setUserLoggedIn(true);
        prefs.setLoginPassword("md5");
        assertTrue(prefs.isUserLoggedIn());
        assertEquals(42, prefs.getLoginId());
        // buildHeaders(false, true) carries the stored session id; (true, false) sets the JSON
        // content type and leaves the session header out entirely.
        assertEquals("s-42", HeaderUtil.buildHeaders(false, true).get("X-Session-ID"));
        assertEquals("application/json", HeaderUtil.buildHeaders(true, false).get("Content-Type"));
        assertFalse(HeaderUtil.buildHeaders(true, false).containsKey("X-Session-ID"));

        // as UserManager.logout ends it
        prefs.setUserLoggedIn(false);
        prefs.setSessionId("");
        assertFalse(prefs.isUserLoggedIn());
        assertEquals("", HeaderUtil.buildHeaders(true, true).get("X-Session-ID"));
        // Logout clears the flag and the session but keeps the stored password, which
        // remember-password login reuses.
        assertEquals("md5", prefs.getLoginPassword());
    }

    @Test
    public void eachListKeepsItsOwnRefreshTime() {
        SessionPrefs prefs = SessionPrefs.getPreferences();
        long before = System.currentTimeMillis();
        // A list never refreshed reads as the current time, not 0, and each key keeps its own
        // value.
        assertTrue(prefs.getDateMillis("never") >= before);
        prefs.setDateMillis("a", 1000L);
        prefs.setDateMillis("b", 2000L);
        assertEquals(1000L, prefs.getDateMillis("a"));
        assertEquals(2000L, prefs.getDateMillis("b"));
    }
}
