/*
 * Checked exception for failed commerce requests, with a numeric code, a log message and a
 * user-facing message. Null or empty messages become fixed defaults in the fields, while
 * getMessage keeps the raw argument.
 */
package app.billing;

public final class CommerceException extends Exception {
    public final String message, userMessage;
    public final int errorCode;
    public CommerceException(int errorCode, String message, String userMessage) {
        super(message);
        this.errorCode = errorCode;
        this.message = message == null || message.isEmpty()
                ? "commerce_request_failed"
                : message;
        this.userMessage = userMessage == null || userMessage.isEmpty()
                ? "支付服务暂时不可用，请稍后重试"
                : userMessage;
    }
}
