/*
 * Builds the page shown when a GeckoView load fails. `handles` decides which errors get this page,
 * and `isConnectivity` sorts errors into connection problems versus others. `uri` then picks the
 * localized title and body for that class and HTML-escapes the text and the retry target. It
 * returns the finished document as a base64 `data:` URI, with no shared state between calls.
 */
package com.zentanex.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.mozilla.geckoview.WebRequestError;

final class ErrorPage {
    private ErrorPage() {
    }

    static boolean handles(WebRequestError error) {
        // Errors in the security and safe-browsing categories are excluded; every other category
        // is accepted.
        return error.category != WebRequestError.ERROR_CATEGORY_SECURITY
            && error.category != WebRequestError.ERROR_CATEGORY_SAFEBROWSING;
    }

    static boolean isConnectivity(WebRequestError error) {
        // GeckoView error codes treated as connection problems.
        switch (error.code) {
            case 35:
            case 51:
            case 54:
            case 67:
            case 115:
            case 147:
            case 37:
            case 38:
                return true;
            default:
                // A code outside the listed set still counts as a connectivity problem when its
                // category is network.
                return error.category == WebRequestError.ERROR_CATEGORY_NETWORK;
        }
    }

    static String uri(String requestedUrl, WebRequestError error) {
        final String title;
        final String body;
        // Connectivity is tested first, so a URI-category error whose code is in the listed set
        // gets the connection text instead of the bad-address text.
        if (isConnectivity(error)) {
            title = "ချိတ်ဆက်မရပါ";
            body = "Internet ချိတ်ဆက်မှု မရှိပါ သို့မဟုတ် Nimbus သို့ မရောက်ပါ။ ချိတ်ဆက်မှု ပြန်ရသည်နှင့် ဒီစာမျက်နှာကို အလိုအလျောက် ပြန်ဖွင့်ပါမည်။";
        } else if (error.category == WebRequestError.ERROR_CATEGORY_URI) {
            title = "လိပ်စာ မမှန်ပါ";
            body = "ဒီလိပ်စာကို ဖွင့်၍မရပါ။ ပင်မစာမျက်နှာမှ ပြန်စပါ။";
        } else {
            title = "စာမျက်နှာ ဖွင့်၍မရပါ";
            body = "ခဏနေမှ ပြန်စမ်းပါ။ ဆက်ဖြစ်နေပါက app ကို ပိတ်ပြီး ပြန်ဖွင့်ပါ။";
        }
        // A null requested URL falls back to the home page, so the retry button always has a
        // target. The value is escaped because it goes inside a double-quoted `href`.
        final String safeUrl = escape(requestedUrl == null ? NavigationPolicy.HOME : requestedUrl);
        final String html = "<!doctype html><html lang=\"my\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<title>" + escape(title) + "</title>"
            + "<style>"
            + "html{color-scheme:dark;background:#090d14}"
            + "body{margin:0;min-height:100vh;display:grid;place-items:center;padding:24px;box-sizing:border-box;"
            + "font:16px/1.8 system-ui,-apple-system,'Noto Sans Myanmar',Padauk,sans-serif;color:#f1f5fa;background:#090d14}"
            + "main{max-width:420px;width:100%;text-align:center}"
            + ".mark{width:64px;height:64px;border-radius:18px;background:#64a7ff;margin:0 auto 20px;display:grid;place-items:center}"
            + ".mark svg{width:34px;height:34px}"
            + "h1{font-size:22px;margin:0 0 10px;font-weight:600}"
            + "p{margin:0 0 26px;color:#a0b0c7}"
            + "a.btn{display:inline-flex;align-items:center;justify-content:center;min-height:48px;padding:0 28px;"
            + "border-radius:999px;background:#64a7ff;color:#090d14;font-weight:600;text-decoration:none}"
            + "a.btn:active{opacity:.8}"
            + "small{display:block;margin-top:28px;color:#6d7a8d;font-size:12px}"
            + "</style></head><body><main>"
            + "<div class=\"mark\" aria-hidden=\"true\"><svg viewBox=\"0 0 512 512\"><g transform=\"translate(-16,-4)\">"
            + "<path fill=\"#090d14\" fill-rule=\"evenodd\" d=\"M148,92H292a80,80 0,0 1,0 160H148Z M148,252H308a88,88 0,0 1,0 176H148Z M200,298H306a42,42 0,0 1,0 84H200Z M204,130L204,214L274,172Z\"/>"
            + "<path fill=\"#f1f5fa\" d=\"M204,130L204,214L274,172Z\"/>"
            + "</g></svg></div>"
            + "<h1>" + escape(title) + "</h1>"
            + "<p>" + escape(body) + "</p>"
            + "<a class=\"btn\" href=\"" + safeUrl + "\">ပြန်စမ်းမည်</a>"
            + "<small>Nimbus · " + escape(String.valueOf(error.code)) + "</small>"
            + "</main></body></html>";
        // The page is encoded as UTF-8 bytes so the non-ASCII text survives. `NO_WRAP` keeps line
        // breaks out of the base64, which keeps the `data:` URI a single unbroken string. The
        // numeric error code, for example 147, appears in the footer.
        return "data:text/html;charset=utf-8;base64,"
            + Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * "&" must be replaced first, or the entities added by later steps would be escaped again: "<"
     * would become "&amp;lt;" instead of "&lt;". Single quotes are left alone, so output belongs
     * only in text or double-quoted attributes.
     */
    private static String escape(String value) {
        // For example, `a"b<c` becomes `a&quot;b&lt;c`. The input must be non-null; every call in
        // `uri` passes a constant, a null-checked URL or `String.valueOf`.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
