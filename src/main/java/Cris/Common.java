package Cris;

import java.util.logging.Level;

public class Common {
    /**
     * The level named by the system property LogLevel, or ALL when it is not set.
     */
    public static Level GetLogLevel() {
        String strLevel = System.getProperty("LogLevel");
        if (strLevel == null) {
            return Level.ALL;
        }
        // Level.parse takes a level name or number; an unknown value throws
        // IllegalArgumentException.
        return Level.parse(strLevel);
    }
}
