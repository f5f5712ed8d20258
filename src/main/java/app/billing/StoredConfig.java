package app.billing;

import com.quasavex.rhino.viewer.MainActivity;

public final class StoredConfig {
    public final String productId;
    public final String planCode;
    public final String billingCycle;
    public final String provider;
    public final long createdAtMs;

    /**
     * The creation time is taken first. planCode, billingCycle and provider go through
     * MainActivity normalizers, while productId is stored unchanged.
     */
    public StoredConfig(String productId, String planCode, String billingCycle, String provider) {
        this.createdAtMs = System.currentTimeMillis();
        this.productId = productId;
        this.planCode = MainActivity.sanitizeDisplayName(planCode);
        this.billingCycle = MainActivity.normalizeMimeType(billingCycle);
        this.provider = MainActivity.normalizeSource(provider);
    }
}
