// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Installs, enables, disables and uninstalls the built-in extensions, keyed by id. */
public class WebExtensionController {
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        return GeckoResult.fromValue(installed.computeIfAbsent(id, key -> new WebExtension(uri, key)));
    }

    public GeckoResult<WebExtension> enable(WebExtension extension, int source) {
        extension.metaData.enabled = true;
        return GeckoResult.fromValue(extension);
    }

    public GeckoResult<WebExtension> disable(WebExtension extension, int source) {
        extension.metaData.enabled = false;
        return GeckoResult.fromValue(extension);
    }

    public GeckoResult<Void> uninstall(WebExtension extension) {
        installed.remove(extension.id);
        return GeckoResult.fromValue(null);
    }

    public GeckoResult<List<WebExtension>> list() {
        return GeckoResult.fromValue(new ArrayList<>(installed.values()));
    }

    /**
     * Does nothing here; GeckoView uses it to mark that session's tab active for extensions.
     */
    public void setTabActive(GeckoSession session, boolean active) {
    }

    public static final class EnableSource {
        public static final int USER = 1;
    }
}
