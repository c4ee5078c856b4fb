/*
 * Holds one static helper that ignores its argument and returns an empty string.
 */
package app.billing;

public final class MarketUtils {

    public static String placeholder(String packageName) {
        return "";
    }

}
