/*
 * IOException carrying the HTTP status, status text and error code that AssetWebViewClient sends
 * back when a requested file can't be served.
 */
package app.billing;

import java.io.IOException;

public final class FileServeException extends IOException {
    public final int statusCode;
    public final String statusText;
    public final String message;

    public FileServeException(int statusCode, String statusText, String message) {
        super(message);
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.message = message;
    }
}
