/*
 * Registers one back callback with a dispatcher at the platform's default priority; callers must
 * be on API 33 or later.
 */
package app.billing;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** API 33+: registers the back callback at default priority. */
public final class BackInvokedCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
