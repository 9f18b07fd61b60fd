/*
 * Runs on plain JUnit without Robolectric, since NavigationPolicy's checks are static string
 * tests. It covers site matching, path matching for ad clicks and app pages, which links may open
 * outside the app, and deepLink's fallback to HOME.
 */
package com.zentanex.app;

import static com.zentanex.app.NavigationPolicy.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationPolicyTest {
    @Test
    public void siteIsHttpsNimbusOnItsOwnPortWithoutUserInfo() {
        assertTrue(NavigationPolicy.isSite("https://nimbus.example/t/1"));
        // The scheme and host are matched ignoring case, and the www host and an explicit 443 are
        // accepted. http, other ports, user info, a look-alike suffix host, a space and null are
        // all rejected.
        assertTrue(NavigationPolicy.isSite("HTTPS://WWW.nimbus.example:443/"));
        assertFalse(NavigationPolicy.isSite("http://nimbus.example/"));
        assertFalse(NavigationPolicy.isSite("https://nimbus.example:8443/"));
        assertFalse(NavigationPolicy.isSite("https://user@nimbus.example/"));
        assertFalse(NavigationPolicy.isSite("https://nimbus.example.evil.example/"));
        assertFalse(NavigationPolicy.isSite("https://nimbus.example/a b"));
        assertFalse(NavigationPolicy.isSite(null));
    }

    @Test
    public void adClickAndAppPageMatchTheirPathsOnTheSite() {
        // The ad click path must match exactly, with a query allowed but no trailing slash, and
        // only on the site's host.
        assertTrue(NavigationPolicy.isAdClick("https://nimbus.example/api/ads/click?id=3"));
        assertFalse(NavigationPolicy.isAdClick("https://nimbus.example/api/ads/click/"));
        assertFalse(NavigationPolicy.isAdClick("https://ads.example/api/ads/click"));
        // /app/ matches, but /apps does not, and http is rejected.
        assertTrue(NavigationPolicy.isAppPage("https://www.nimbus.example/app/"));
        assertFalse(NavigationPolicy.isAppPage("https://nimbus.example/apps"));
        assertFalse(NavigationPolicy.isAppPage("http://nimbus.example/app"));
    }

    @Test
    public void onlyHttpsWithAHostTgAndMailtoMayOpenOutside() {
        // https with a host, tg and mailto pass in any case. A missing host, user info, intent
        // links, relative paths and unparsable text are rejected.
        assertTrue(NavigationPolicy.safeExternal("https://shop.example/x"));
        assertTrue(NavigationPolicy.safeExternal("TG://resolve?domain=nimbus"));
        assertTrue(NavigationPolicy.safeExternal("mailto:help@nimbus.example"));
        assertFalse(NavigationPolicy.safeExternal("https:///no-host"));
        assertFalse(NavigationPolicy.safeExternal("https://user@shop.example/"));
        assertFalse(NavigationPolicy.safeExternal("intent://scan#Intent;end"));
        assertFalse(NavigationPolicy.safeExternal("/relative"));
        assertFalse(NavigationPolicy.safeExternal("not a uri"));
    }

    @Test
    public void deepLinksOtherThanSitePagesOpenHome() {
        assertEquals("https://nimbus.example/t/2", NavigationPolicy.deepLink("https://nimbus.example/t/2"));
        // A relative path, a foreign host or null all open HOME.
        assertEquals(HOME, NavigationPolicy.deepLink("/app"));
        assertEquals(HOME, NavigationPolicy.deepLink("https://evil.example/"));
        assertEquals(HOME, NavigationPolicy.deepLink(null));
    }
}
