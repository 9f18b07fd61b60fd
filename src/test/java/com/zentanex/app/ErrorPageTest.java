/*
 * Checks ErrorPage's static helpers: which engine errors it takes over, which errors count as
 * connectivity, and the HTML it builds. page checks the data URI prefix and decodes its base64
 * body, so the HTML text and attributes can be asserted directly.
 */
package com.zentanex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebRequestError;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {
    private static WebRequestError error(int code, int category) {
        return new WebRequestError(code, category);
    }

    private static String page(String url, WebRequestError error) {
        String uri = ErrorPage.uri(url, error);
        assertTrue(uri.startsWith("data:text/html;charset=utf-8;base64,"));
        // The base64 body starts after the first comma of the data URI.
        return new String(Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void securityAndSafeBrowsingErrorsAreLeftToTheEngine() {
        // Security and safe-browsing errors are left to the engine even with the same code, 35,
        // that the network category takes over.
        assertFalse(ErrorPage.handles(error(35, WebRequestError.ERROR_CATEGORY_SECURITY)));
        assertFalse(ErrorPage.handles(error(35, WebRequestError.ERROR_CATEGORY_SAFEBROWSING)));
        assertTrue(ErrorPage.handles(error(35, WebRequestError.ERROR_CATEGORY_NETWORK)));
    }

    @Test
    public void connectivityIsAListedCodeOrTheNetworkCategory() {
        // Code 147 counts as connectivity in any category. An unlisted code, 999, counts only
        // under the network category.
        assertTrue(ErrorPage.isConnectivity(error(147, WebRequestError.ERROR_CATEGORY_UNKNOWN)));
        assertTrue(ErrorPage.isConnectivity(error(999, WebRequestError.ERROR_CATEGORY_NETWORK)));
        assertFalse(ErrorPage.isConnectivity(error(999, WebRequestError.ERROR_CATEGORY_URI)));
    }

    @Test
    public void pageNamesTheProblemAndRetriesTheEscapedUrl() {
        // Quotes, the ampersand and angle brackets in the URL are written as HTML entities in the
        // retry href, and the footer names the code.
        String offline = page("https://nimbus.example/t?a=\"x\"&b=<y>", error(35, WebRequestError.ERROR_CATEGORY_UNKNOWN));
        assertTrue(offline.contains("<h1>ချိတ်ဆက်မရပါ</h1>"));
        assertTrue(offline.contains("href=\"https://nimbus.example/t?a=&quot;x&quot;&amp;b=&lt;y&gt;\""));
        assertTrue(offline.contains("Nimbus · 35"));
        assertTrue(page("https://nimbus.example/%", error(999, WebRequestError.ERROR_CATEGORY_URI))
                .contains("<h1>လိပ်စာ မမှန်ပါ</h1>"));
        // A null URL falls back to a retry link to the site's home.
        String other = page(null, error(999, WebRequestError.ERROR_CATEGORY_UNKNOWN));
        assertTrue(other.contains("<h1>စာမျက်နှာ ဖွင့်၍မရပါ</h1>"));
        assertTrue(other.contains("href=\"https://nimbus.example/\""));
    }
}
