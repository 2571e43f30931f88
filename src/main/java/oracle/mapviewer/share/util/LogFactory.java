/*
 * Maps each of three fixed logger names to a java.util.logging Logger, so code asks for a logger
 * by enum constant rather than by string.
 */
package oracle.mapviewer.share.util;

import java.util.logging.Logger;

/**
 * Hands out the server's named loggers.
 */
public class LogFactory {
    public enum LoggerEnum {
        MAPVIEWER("oracle.mapviewer"),
        MAPCACHE_SERVER("oracle.mapviewer.mcs"),
        SDOVIS("oracle.sdovis");

        private final String loggerName;

        LoggerEnum(String loggerName) {
            this.loggerName = loggerName;
        }

        public String getLoggerName() {
            return loggerName;
        }
    }

    public static Logger getLogger(LoggerEnum which) {
        // The enum only supplies the dotted name; the logging framework creates or finds the
        // logger.
        return Logger.getLogger(which.getLoggerName());
    }
}
