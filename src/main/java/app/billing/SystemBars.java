/*
 * Passing 0 as the value with both light-bar flags as the mask clears them, so status and
 * navigation icons draw light.
 */
package app.billing;

import android.view.WindowInsetsController;

/** API 30+: light-on-dark system bar icons over the dark page. */
public final class SystemBars {
    public static void clearLightSystemBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
