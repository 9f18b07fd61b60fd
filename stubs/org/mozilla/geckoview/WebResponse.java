// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

public class WebResponse {
    public final String uri;

    public WebResponse(String uri) {
        this.uri = uri;
    }
}
