// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
