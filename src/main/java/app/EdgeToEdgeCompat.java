/*
 * Turns off the window's fitting to system windows so content extends under the bars.
 */
package app;

import android.view.Window;

/** API 30+: lets the content draw behind the system bars. */
public final class EdgeToEdgeCompat {
    public static void enableEdgeToEdge(Window window) { window.setDecorFitsSystemWindows(false); }
}
