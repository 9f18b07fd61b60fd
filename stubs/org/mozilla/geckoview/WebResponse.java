// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

import java.io.InputStream;

public class WebResponse {
    public final String uri;
    // Null here: the stand-in fetches no body.
    public final InputStream body;

    public WebResponse(String uri) {
        this.uri = uri;
        this.body = null;
    }
}
