package oracle.sdovis;

/**
 * A failure to read or process the data behind a map request.
 */
public class DataException extends Exception {
    public DataException(String msg) {
        super(msg);
    }

    public DataException(Throwable cause) {
        super(cause);
    }

    public DataException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
