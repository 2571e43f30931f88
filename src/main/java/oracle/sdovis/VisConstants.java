package oracle.sdovis;

/**
 * Marks the engine's classes that share its constants; it holds none yet.
 */
public interface VisConstants {
}
