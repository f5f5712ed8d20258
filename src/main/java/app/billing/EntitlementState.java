/*
 * Immutable snapshot of billing availability, trial timing and paid entitlement flags, which the
 * constructor normalizes and toJson serializes into one JSON object. The constructor ties the
 * store-related flags to billingConfigured, so an unconfigured setup never reports purchase, a
 * store-verified price or enforcement as available. It also clamps remaining trial seconds at
 * zero. toJson adds fixed values: restore is always true, the trial length is seven days, and the
 * basic product description is hard-coded. It derives the effective level and time authority from
 * the stored flags.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntitlementState {

    public final boolean billingConfigured;
    public final boolean purchaseAvailable;
    public final boolean trialAvailable;
    public final boolean priceVerifiedByStore;
    public final boolean enforcementReady;
    public final String providerName;
    public final String code;
    public final String message;
    public final String trialStatus;
    public final boolean trialActive;
    public final long trialStartsAt;
    public final long trialEndsAt;
    public final long trialRemainingSeconds;
    public final boolean basicOwned;
    public final boolean proActive;
    public final boolean fieldToolsActive;
    public final boolean professionalToolsActive;
    public final long proValidUntil;
    public final long basicValidUntil;
    public final boolean basicLifetimeActive;
    public final boolean proLifetimeActive;
    public final long paidEntitlementExpiredAt;
    public final boolean serverVerified;
    public final String entitlementSource;

    public EntitlementState(boolean billingConfigured, boolean purchaseAvailable, boolean trialAvailable,
            boolean priceVerifiedByStore, boolean enforcementReady, String providerName, String code, String message,
            String trialStatus, boolean trialActive, long trialStartsAt, long trialEndsAt,
            long trialRemainingSeconds, boolean basicOwned, boolean proActive, boolean fieldToolsActive,
            boolean professionalToolsActive,
            long proValidUntil, long basicValidUntil,
            boolean basicLifetimeActive, boolean proLifetimeActive, long paidEntitlementExpiredAt,
            boolean serverVerified, String entitlementSource) {
        this.billingConfigured = billingConfigured;
        // purchaseAvailable is forced false whenever billing is not configured, whatever the
        // caller passes.
        this.purchaseAvailable = billingConfigured && purchaseAvailable;
        this.trialAvailable = trialAvailable;
        this.priceVerifiedByStore = billingConfigured && priceVerifiedByStore;
        // Reads the already-gated this.purchaseAvailable and this.priceVerifiedByStore, so those
        // two assignments must stay above this one. Example: configured, enforcement and purchase
        // all true but price false gives false.
        this.enforcementReady = billingConfigured
                && enforcementReady && this.purchaseAvailable && this.priceVerifiedByStore;
        this.providerName = providerName;
        this.code = code;
        this.message = message;
        this.trialStatus = trialStatus;
        this.trialActive = trialActive;
        this.trialStartsAt = trialStartsAt;
        this.trialEndsAt = trialEndsAt;
        // Negative input is stored as 0, so -30 becomes 0, while the start and end timestamps are
        // kept exactly as given.
        this.trialRemainingSeconds = Math.max(0L, trialRemainingSeconds);
        this.basicOwned = basicOwned;
        this.proActive = proActive;
        this.fieldToolsActive = fieldToolsActive;
        this.professionalToolsActive = professionalToolsActive;
        this.proValidUntil = proValidUntil;
        this.basicValidUntil = basicValidUntil;
        this.basicLifetimeActive = basicLifetimeActive;
        this.proLifetimeActive = proLifetimeActive;
        this.paidEntitlementExpiredAt = paidEntitlementExpiredAt;
        this.serverVerified = serverVerified;
        this.entitlementSource = entitlementSource;
    }

    /**
     * Builds a new JSON object on each call and nests the basic product entry under basicProduct,
     * carrying the gated priceVerifiedByStore flag.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject basicProduct = new JSONObject();
        basicProduct.put("id", "quasavex_basic_lifetime_v1");
        basicProduct.put("type", "non_consumable");
        // priceFen is an integer count of fen, hard-coded together with the label below rather
        // than read from the store.
        basicProduct.put("priceFen", 1990);
        basicProduct.put("priceLabel", "\u00a519.90");
        basicProduct.put("priceVerifiedByStore", priceVerifiedByStore);

        JSONObject json = new JSONObject();
        json.put("billingConfigured", billingConfigured);
        json.put("purchaseAvailable", purchaseAvailable);
        json.put("restoreAvailable", true);
        json.put("priceVerifiedByStore", priceVerifiedByStore);
        json.put("enforcementReady", enforcementReady);
        json.put("trialAvailable", trialAvailable);
        // A null providerName, code, message, trialStatus or entitlementSource leaves that key
        // out, because org.json put with a null value removes the mapping.
        json.put("provider", providerName);
        json.put("code", code);
        json.put("message", message);
        // Takes the first true of trialActive, proActive and basicOwned, so an active trial
        // reports "trial" even when pro is also active. Example: false, false, true gives "basic",
        // and all false gives "none".
        json.put("effectiveLevel", trialActive ? "trial" : proActive ? "pro" : basicOwned ? "basic" : "none");
        json.put("trialDays", 7);
        json.put("trialStatus", trialStatus);
        json.put("trialActive", trialActive);
        json.put("trialStartsAt", trialStartsAt);
        json.put("trialEndsAt", trialEndsAt);
        json.put("trialRemainingSeconds", trialRemainingSeconds);
        // The same serverVerified flag is written under three keys and also sets timeAuthority:
        // "server" when true, "unknown" otherwise.
        json.put("trialServerVerified", serverVerified);
        json.put("serverVerified", serverVerified);
        json.put("timeAuthority", serverVerified ? "server" : "unknown");
        json.put("basicOwned", basicOwned);
        json.put("proActive", proActive);
        json.put("fieldToolsActive", fieldToolsActive);
        json.put("professionalToolsActive", professionalToolsActive);
        json.put("proValidUntil", proValidUntil);
        json.put("basicValidUntil", basicValidUntil);
        json.put("basicLifetimeActive", basicLifetimeActive);
        json.put("proLifetimeActive", proLifetimeActive);
        json.put("paidEntitlementExpiredAt", paidEntitlementExpiredAt);
        json.put("sourceVerified", serverVerified);
        json.put("entitlementSource", entitlementSource);
        json.put("basicProduct", basicProduct);
        return json;
    }
}
