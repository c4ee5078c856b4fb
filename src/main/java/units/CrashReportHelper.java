/*
 * Puts a key and value into the custom data of ACRA crash reports.
 */
package units;

import org.acra.ACRA;

public final class CrashReportHelper {
    public static void addCustomCrashData(String key, String value) {
        ACRA.getErrorReporter().putCustomData(key, value);
    }
}
