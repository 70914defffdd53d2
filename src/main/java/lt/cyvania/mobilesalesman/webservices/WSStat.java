package lt.cyvania.mobilesalesman.webservices;

import lt.cyvania.utils.AppLog;

/**
 * Timing lines per web-service method ("Data parse took (ms): ..."), written to logcat and to the
 * file log under the tag WSStat.
 */
public class WSStat {

    private static final String TAG = "WSStat";

    public static void log(String method, String message) {
        AppLog.INSTANCE.fd(TAG, method + ": " + message);
    }
}
