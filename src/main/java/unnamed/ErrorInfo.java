/*
 * Holds one diagnosis entry with a key and a message, plus either a detail text (with or without
 * its cause) or a Runnable action. Each constructor leaves null the fields it does not take.
 */
package unnamed;

public class ErrorInfo extends DiagnosisEntry {
    public String detail;
    public Runnable action;
    public String key;
    public Exception cause;

    public ErrorInfo(String key, String message, String detail) {
        super(message);
        this.key = key;
        this.detail = detail;
    }

    public ErrorInfo(String key, String message, String detail, Exception cause) {
        super(message);
        this.key = key;
        this.detail = detail;
        this.cause = cause;
    }

    public ErrorInfo(String key, String message, Runnable action) {
        super(message);
        this.key = key;
        this.action = action;
    }
}
