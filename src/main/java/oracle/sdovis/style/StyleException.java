package oracle.sdovis.style;

import oracle.mapviewer.share.OMSException;

/**
 * A style definition that cannot be read.
 */
public class StyleException extends OMSException {
    public StyleException(String msg) {
        super(msg);
    }

    public StyleException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
