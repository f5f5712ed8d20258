/*
 * A checked exception pairing a server or client code with a user-facing message; the code also
 * serves as the Throwable message.
 */
package app.billing;

/**
 * A share-campaign refusal whose code and message go to the page unchanged.
 */
public final class CampaignException extends Exception {
    public final String code;
    public final String message;

    public CampaignException(String code, String message) {
        super(code);
        this.code = code;
        this.message = message;
    }
}
