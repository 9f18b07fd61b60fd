// Stand-in for the GeckoView browser engine, which no registry here serves: the members the app calls, and nothing is fetched or rendered.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

/** A value that the engine hands over later: listeners run on the main looper, as the engine's do. */
public final class GeckoResult<T> {
    private final T value;

    private GeckoResult(T value) {
        this.value = value;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value);
    }

    /** The stand-in's results always hold a value, so onError is never called. */
    public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        // Returns nothing, where GeckoView's accept returns a GeckoResult for chaining.
        new Handler(Looper.getMainLooper()).post(() -> onValue.accept(value));
    }

    public interface Consumer<T> {
        void accept(T value);
    }
}
