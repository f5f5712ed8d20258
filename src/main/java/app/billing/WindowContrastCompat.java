/*
 * Each method turns off contrast enforcement for one system bar of the given window, so either bar
 * can be set alone.
 */
package app.billing;

import android.view.Window;

/** API 29+: stops the system adding a contrast scrim behind the transparent bars. */
public final class WindowContrastCompat {
    public static void disableStatusBarContrast(Window window) { window.setStatusBarContrastEnforced(false); }
    public static void disableNavigationBarContrast(Window window) { window.setNavigationBarContrastEnforced(false); }
}
