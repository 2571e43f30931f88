package oracle.sdovis.ppp;

import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;

/**
 * A post-preparation processor: runs on a theme's features once its producer has loaded them.
 */
public interface PPPInterface {
    /** Processes the features of theme's data producer; arg is for the processor's own use. */
    Object process(Theme theme, VisContext vc, Object arg);
}
