/*
 * Immutable outcome of a probe: success, whether a retry makes sense, and a message. failure()
 * builds a non-retryable failure.
 */
package app.billing;

public final class ProbeResult {
    public final boolean ok;
    public final boolean retryable;
    public final String message;
    public ProbeResult(boolean ok, boolean retryable, String message) {
        this.ok = ok;
        this.retryable = retryable;
        this.message = message;
    }
    public static ProbeResult failure(String message) {
        return new ProbeResult(false, false, message);
    }
}
