package oracle.sdovis;

/**
 * The state of one map request: window, scale, device, SRS and its dynamic styles.
 */
public class VisContext {
}
