/*
 * Click handler that removes the expiry reminder banner it was built with, through that banner's
 * dismissBanner method.
 */
package app.billing;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final ExpiryReminderBanner banner;
    public DismissClickListener(ExpiryReminderBanner typed) { this.banner = typed; }
    @Override public void onClick(View v) { banner.dismissBanner(); }
}
