/*
 * Classifies URLs for navigation. `isSite` is the base test, which `isAdClick`, `isAppPage` and
 * `deepLink` build on, while `safeExternal` applies its own looser scheme rules. A URL that
 * `URI.create` cannot parse gives false, or `HOME` in `deepLink`, instead of throwing.
 */
package com.zentanex.app;

import java.net.URI;
import java.util.Locale;

final class NavigationPolicy {
    static final String HOME = "https://nimbus.example/";

    static boolean isSite(String value) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            // The scheme and host match case-insensitively. The port must be absent or exactly
            // 443, so 8443 fails, and any user-info part fails.
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && host != null
                && (host.equalsIgnoreCase("nimbus.example") || host.equalsIgnoreCase("www.nimbus.example"));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Ad click endpoint on the site. */
    static boolean isAdClick(String value) {
        if (!isSite(value)) return false;
        try {
            String path = URI.create(value).getPath();
            // This is an exact path match: a query string does not affect it, but a trailing slash
            // or any deeper path fails.
            return path != null && path.equals("/api/ads/click");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static boolean isAppPage(String value) {
        if (!isSite(value)) return false;
        try {
            String path = URI.create(value).getPath();
            // Both `/app` and `/app/` pass, but subpaths such as `/app/x` do not.
            return path != null && (path.equals("/app") || path.equals("/app/"));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static boolean safeExternal(String value) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getUserInfo() != null) return false;
            scheme = scheme.toLowerCase(Locale.ROOT);
            // `https` needs a host. `tg` and `mailto` pass with any content, and every other
            // scheme, `http` included, is rejected. Lower-casing with `Locale.ROOT` keeps locale
            // rules from changing letters.
            return (scheme.equals("https") && uri.getHost() != null)
                || scheme.equals("tg")
                || scheme.equals("mailto");
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Only on-site URLs pass through; anything else falls back to home. */
    static String deepLink(String rawPath) {
        // A URL that passes `isSite` comes back unchanged, with its path and query; anything else
        // becomes `HOME`.
        if (rawPath == null || !isSite(rawPath)) {
            return HOME;
        }
        return rawPath;
    }
}
