/*
 * Holds values shared across the program: the host name, computed once at class load and falling
 * back to the loopback address's name when the local host can't be resolved, and the log folder.
 */
package Cris;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class GlobalMembers {
    public static String strHostName = GetHostName();

    private static String GetHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    /**
     * The system property LogDir, else the folder "log" in the user's home.
     */
    public static String LogDirPath() {
        return System.getProperty("LogDir", System.getProperty("user.home") + File.separator + "log");
    }
}
