package units;

import android.os.Handler;

/**
 * Counts down on the Handler of the thread that built it, so that thread needs a Looper and the
 * callbacks run on it.
 */
public class TickTimer {
    private Integer interval, ticksLeft;
    private Handler handler;
    private TickListener listener;
    private Runnable tickRunnable;


    /**
     * Creates a new timer with the listener, time between ticks in ms, and number of ticks
     * to count out. Call start() to begin counting.
     */
    public TickTimer(TickListener listener, int interval, int ticks) {
        this.listener = listener;
        this.interval = interval; // in ms
        this.ticksLeft = ticks;

        final TickTimer timer = this;
        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // The count drops before onTick, so ticks=3 gives onTick(2), onTick(1), onTick(0),
                // then onFinish(true). With ticks=0 the only call is onTick(-1) and onFinish is
                // never called.
                timer.ticksLeft--;
                timer.listener.onTick(timer.ticksLeft);

                if (timer.ticksLeft > 0) {
                    // still more ticks left
                    handler.postDelayed(this, timer.interval);
                } else if (timer.ticksLeft == 0) {
                    // out of ticks
                    timer.listener.onFinish(true);
                }
            }
        };
    }


    /**
     * The first tick comes one interval after start, not immediately.
     */
    public final void start() {
        handler.postDelayed(tickRunnable, interval);
    }


    /**
     * Always reports onFinish(false), even if the count already ran out.
     */
    public final void stop() {
        handler.removeCallbacks(tickRunnable);
        listener.onFinish(false);
    }


    public interface TickListener {
        public void onTick(int ticksLeft);


        public void onFinish(boolean finished);
    }
}
