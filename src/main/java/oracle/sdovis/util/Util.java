package oracle.sdovis.util;

/**
 * Static helpers shared by the engine.
 */
public class Util {
}
