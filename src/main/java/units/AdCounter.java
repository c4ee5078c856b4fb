/*
 * Keeps process-wide ad pacing state in static fields: how many ad opportunities have been
 * counted, when the last ad was shown, and when the class was first loaded.
 */
package units;

public class AdCounter {

    static int showCount = 0;
    /**
     * Both timestamps are taken when the class loads, so the interval since the last ad counts
     * from first use until resetCounters runs.
     */
    static long lastAdTime = System.currentTimeMillis();
    static long startTime = System.currentTimeMillis();

    public static void setLastAdTime(long lastAdTime) {
        AdCounter.lastAdTime = lastAdTime;
    }

    public static long getLastAdTime() {
        return lastAdTime;
    }

    public static void setShowCount(int showCount) {
        AdCounter.showCount = showCount;
    }

    public static int getShowCount() {
        return showCount;
    }

    public static int incrementShowCount() {
        showCount++;
        return showCount;
    }

    public static void resetCounters() {
        showCount = 0;
        lastAdTime = System.currentTimeMillis();
    }

    public static long getStartTime() {
        return startTime;
    }

}
