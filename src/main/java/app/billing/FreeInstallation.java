/*
 * Finds or creates this installation's server credentials. ensureInstallation reads both values
 * from the encrypted store and registers with the commerce server when either reads empty. It then
 * saves and verifies both, and returns them in a fresh EncryptedPrefs whose alias and prefs carry
 * the id and token. A static lock serialises the whole sequence across threads.
 */
package app.billing;

import android.content.Context;

import org.json.JSONObject;

/**
 * Holds this installation's id and token, issued by the commerce server on first use and kept in
 * an EncryptedPrefs store.
 */
public abstract class FreeInstallation {
    private static final String PREFS_NAME = "mirel_installation_v1";
    private static final String PREFS_ALIAS = "installation_v1";
    private static final Object LOCK = new Object();

    /**
     * Returns the stored credentials (alias = id, prefs = token), registering first when either is
     * missing or unreadable. The lock makes concurrent first calls register once. Any failure,
     * including a save that does not read back, gives null. Makes a network call, so not for the
     * main thread.
     */
    public static EncryptedPrefs ensureInstallation(Context context) {
        if (context == null) return null;
        synchronized (LOCK) {
            try {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                EncryptedPrefs store = new EncryptedPrefs(app, PREFS_NAME, PREFS_ALIAS);
                String id = store.decrypt("installation_id");
                String token = store.decrypt("installation_token");
                // Either value being empty, whether never stored or unreadable, triggers a new
                // registration that replaces both.
                if (id.isEmpty() || token.isEmpty()) {
                    JSONObject response = CommerceClient.sendWithRetry("POST", "/installations/register",
                            new JSONObject().put("platform", "android").put("app_package", app.getPackageName()));
                    id = response.optString("installation_id", "");
                    token = response.optString("installation_token", "");
                    // Both values must come back non-empty and verify after saving, or the caller
                    // gets null.
                    if (id.isEmpty() || token.isEmpty()
                            || !BillingCache.writeAndVerify(store, "installation_id", id)
                            || !BillingCache.writeAndVerify(store, "installation_token", token)) {
                        return null;
                    }
                }
                // The returned object still reads and writes the same store under PREFS_ALIAS.
                return new EncryptedPrefs(app, PREFS_NAME, PREFS_ALIAS, id, token);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
