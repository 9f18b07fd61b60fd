// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

/**
 * A built-in extension. Its web code is not here, since only the engine runs it: the delegates it
 * was given can be read back, so that a run fires its messages and tab requests through them.
 */
public class WebExtension {
    public final String id;
    public final MetaData metaData;
    private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();
    private TabDelegate tabDelegate;

    WebExtension(String location, String id) {
        this.id = id;
        // Always appends options.html to the location; GeckoView reads the options page from the
        // manifest, null when it declares none.
        this.metaData = new MetaData(location + "options.html");
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        messageDelegates.put(nativeApp, delegate);
    }

    public MessageDelegate getMessageDelegate(String nativeApp) {
        return messageDelegates.get(nativeApp);
    }

    public void setTabDelegate(TabDelegate delegate) {
        tabDelegate = delegate;
    }

    public TabDelegate getTabDelegate() {
        return tabDelegate;
    }

    public static class MetaData {
        public final String optionsPageUrl;
        /**
         * Mutable here so the controller can flip it in place; in GeckoView the field is final and
         * enable or disable return an updated extension.
         */
        public boolean enabled = true;

        MetaData(String optionsPageUrl) {
            this.optionsPageUrl = optionsPageUrl;
        }
    }

    public interface MessageDelegate {
        GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender);
    }

    public static class MessageSender {
    }

    public interface TabDelegate {
        GeckoResult<GeckoSession> onNewTab(WebExtension source, CreateTabDetails details);
    }

    public interface SessionTabDelegate {
        GeckoResult<AllowOrDeny> onCloseTab(WebExtension source, GeckoSession session);

        GeckoResult<AllowOrDeny> onUpdateTab(WebExtension source, GeckoSession session,
                UpdateTabDetails details);
    }

    public static class CreateTabDetails {
        public final String url;

        public CreateTabDetails(String url) {
            this.url = url;
        }
    }

    public static class UpdateTabDetails {
        public final String url;
        public final Boolean active;

        public UpdateTabDetails(String url, Boolean active) {
            this.url = url;
            this.active = active;
        }
    }

    /** A session's side of the extensions: their tab delegates for that session. */
    public static class SessionController {
        private final Map<WebExtension, SessionTabDelegate> tabDelegates = new HashMap<>();

        public void setTabDelegate(WebExtension extension, SessionTabDelegate delegate) {
            tabDelegates.put(extension, delegate);
        }

        public SessionTabDelegate getTabDelegate(WebExtension extension) {
            return tabDelegates.get(extension);
        }
    }
}
