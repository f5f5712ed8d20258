/*
 * Shows a dismissible reminder banner near the top of the activity's content frame and checks the
 * shape of stored reminder records. showBanner first removes any banner this object already
 * attached. It then builds a rounded horizontal row holding the message text and a button whose
 * listener calls dismissBanner, so each object keeps at most one banner attached. isValidReminder
 * is static and stands apart from the view code.
 */
package app.billing;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavex.rhino.viewer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExpiryReminderBanner {
    public final MainActivity activity;
    public final EncryptedPrefs store;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActivityTask dismissTask = new ActivityTask(this, 1);
    public String message = "";
    public LinearLayout bannerView;
    public boolean visible;
    public boolean dismissed;

    public ExpiryReminderBanner(MainActivity activity) {
        this.activity = activity;
        store = new EncryptedPrefs(activity, "quasavex_expiry_reminder_v1", "expiry_reminder_v1");
    }

    /**
     * Works when no banner exists: the null check skips removal, and the view is detached only
     * when its parent is a ViewGroup. The reference and message are cleared either way.
     */
    public void dismissBanner() {
        if (bannerView != null && bannerView.getParent() instanceof ViewGroup) ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        bannerView = null;
        message = "";
    }
    /**
     * Scales by display density and rounds. Example: 12 at density 2.75 gives 33 pixels.
     */
    public int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Creates and attaches views, so it must run on the UI thread. If the content frame is
     * missing, it returns after the old banner was already removed.
     */
    public void showBanner(String messageText) {
        dismissBanner();
        FrameLayout frameLayout = (FrameLayout) activity.findViewById(android.R.id.content);
        if (frameLayout == null) return;
        bannerView = new LinearLayout(activity);
        bannerView.setOrientation(LinearLayout.HORIZONTAL);
        bannerView.setGravity(Gravity.CENTER_VERTICAL);
        bannerView.setPadding(dp(12), dp(8), dp(8), dp(8));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.rgb(255, 244, 217));
        gradientDrawable.setCornerRadius(dp(10));
        bannerView.setBackground(gradientDrawable);
        bannerView.setElevation(dp(8));
        TextView textView1 = new TextView(activity);
        textView1.setText(messageText);
        textView1.setTextColor(Color.rgb(83, 53, 0));
        textView1.setTextSize(14.0f);
        // Width 0 with weight 1 gives the text all the space left after the wrap-sized button.
        bannerView.addView(textView1, new LinearLayout.LayoutParams(0, -2, 1.0f));
        Button button = new Button(activity);
        button.setText("\u77e5\u9053\u4e86");
        button.setTextSize(13.0f);
        button.setOnClickListener(new DismissClickListener(this));
        bannerView.addView(button, new LinearLayout.LayoutParams(-2, -2));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and 48 is Gravity.TOP, which pins the
        // banner to the top of the frame.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2, 48);
        int n2 = dp(12);
        int n3 = dp(60);
        // Keep the banner below the status bar
        int topInset = 0;
        // getRootWindowInsets returns null while the frame is detached, and the top margin then
        // uses only the fixed 60 dp offset.
        WindowInsets windowInsets = frameLayout.getRootWindowInsets();
        if (windowInsets != null) {
            topInset = windowInsets.getSystemWindowInsetTop();
        }
        // Example: at density 2 with a 48 px status bar, the side margins are 24 px and the top
        // margin is 120 + 48 = 168 px.
        layoutParams.setMargins(n2, n3 + topInset, dp(12), 0);
        frameLayout.addView(bannerView, layoutParams);
    }

    /**
     * Requires schema 1, a non-empty binding, a non-negative shownAt and a marks array of at most
     * two entries. A missing array fails, but an empty one passes. Each mark needs plan field or
     * professional, a positive expiresAt and a stage of 1, 3 or 7. One stage 2 mark, or a third
     * mark, rejects the whole record.
     */
    public static boolean isValidReminder(JSONObject reminder) {
        JSONArray marks = reminder.optJSONArray("marks");
        if (reminder.optInt("schema", 0) != 1 || reminder.optString("binding", "").isEmpty()
                || reminder.optLong("shownAt", -1L) < 0L
                || marks == null || marks.length() > 2) return false;
        for (int index = 0; index < marks.length(); ++index) {
            JSONObject mark = marks.optJSONObject(index);
            if (mark == null || (!"field".equals(mark.optString("plan"))
                    && !"professional".equals(mark.optString("plan")))
                    || mark.optLong("expiresAt", 0L) <= 0L) return false;
            int stage = mark.optInt("stage", 0);
            if (stage != 1 && stage != 3 && stage != 7) return false;
        }
        return true;
    }

}
