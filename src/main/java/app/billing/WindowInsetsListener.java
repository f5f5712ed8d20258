/*
 * Turns window insets into safe-area values on the activity and pushes them to the page. Top,
 * bottom, left and right come from the stable system bar and cutout insets, and the keyboard adds
 * only the part of its height above the stable bottom inset. Each pixel value is scaled by the
 * display density through scaleDimension before pushSafeAreaInsets runs.
 */
package app.billing;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.quasavex.rhino.viewer.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public WindowInsetsListener(MainActivity activity) { this.activity = activity; }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        MainActivity activity = this.activity;
        float derivedDensity = activity.getResources().getDisplayMetrics().density;
        int stableTop;
        int stableBottom;
        int stableLeft;
        int stableRight;
        int imeBottom = 0;
        int keyboardOpen;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Ignoring visibility keeps these values fixed while bars are hidden.
            Insets stable = insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() |
                WindowInsets.Type.displayCutout()
            );
            stableTop = stable.top;
            stableBottom = stable.bottom;
            stableLeft = stable.left;
            stableRight = stable.right;
            keyboardOpen = insets.isVisible(WindowInsets.Type.ime()) ? 1 : 0;
            if (keyboardOpen != 0) {
                int keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
                // For example a 900 px keyboard over a 120 px stable bottom gives imeBottom 780
                // px.
                imeBottom = Math.max(0, Math.max(0, keyboardHeight) - Math.max(0, stableBottom));
            }
        } else {
            // Before API 30 the system-window insets are used, with the bottom taken from the
            // stable inset, and on API 28 and up each side is raised to the cutout's safe inset.
            stableTop = insets.getSystemWindowInsetTop();
            int systemBottom = Math.max(0, insets.getSystemWindowInsetBottom());
            stableBottom = Math.max(0, insets.getStableInsetBottom());
            stableLeft = insets.getSystemWindowInsetLeft();
            stableRight = insets.getSystemWindowInsetRight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                stableTop = Math.max(stableTop, insets.getDisplayCutout().getSafeInsetTop());
                stableBottom = Math.max(stableBottom, insets.getDisplayCutout().getSafeInsetBottom());
                stableLeft = Math.max(stableLeft, insets.getDisplayCutout().getSafeInsetLeft());
                stableRight = Math.max(stableRight, insets.getDisplayCutout().getSafeInsetRight());
            }
            // A system bottom inset above the stable one is taken as the keyboard height.
            keyboardOpen = systemBottom > stableBottom ? 1 : 0;
            if (keyboardOpen != 0) {
                // For example a system bottom of 1020 px over a stable bottom of 120 px gives 900
                // px.
                imeBottom = Math.max(0, Math.max(0, systemBottom) - Math.max(0, stableBottom));
            }
        }
        activity.insetTop = MainActivity.scaleDimension(stableTop, derivedDensity);
        activity.insetBottom = MainActivity.scaleDimension(stableBottom, derivedDensity);
        activity.insetLeft = MainActivity.scaleDimension(stableLeft, derivedDensity);
        activity.insetRight = MainActivity.scaleDimension(stableRight, derivedDensity);
        activity.imeBottomInset = MainActivity.scaleDimension(imeBottom, derivedDensity);
        MainActivity.pushSafeAreaInsets(activity);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
