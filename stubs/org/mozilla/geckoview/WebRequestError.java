// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

public class WebRequestError {
    public static final int ERROR_CATEGORY_UNKNOWN = 1;
    public static final int ERROR_CATEGORY_SECURITY = 2;
    public static final int ERROR_CATEGORY_NETWORK = 3;
    public static final int ERROR_CATEGORY_URI = 5;
    public static final int ERROR_CATEGORY_SAFEBROWSING = 7;

    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        this.code = code;
        this.category = category;
    }
}
