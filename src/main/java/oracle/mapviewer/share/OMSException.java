/*
 * Checked exception carrying a message, a cause or both; each constructor hands its arguments
 * straight to Exception.
 */
package oracle.mapviewer.share;

/**
 * Base of the server's checked exceptions.
 */
public class OMSException extends Exception {
    public OMSException(String msg) {
        super(msg);
    }

    public OMSException(Throwable cause) {
        super(cause);
    }

    public OMSException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
