package oracle.sdovis;

import oracle.mapviewer.share.OMSException;

/**
 * A failure to read or process the data behind a map request.
 */
public class DataException extends OMSException {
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
