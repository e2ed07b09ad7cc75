/*
 * Posts event 128 to the DeviceInfo owner about every 500 ms from the timer thread, until cancel
 * clears the volatile running flag and posts Integer.MAX_VALUE.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class HeartbeatTask extends TimerTask {
    /**
     * device Info instance reference
     */
    private DeviceInfo owner;

    /**
     * running indicator
     */
    private volatile boolean running = false;

    /**
     * basic constructor
     * @param owner
     */
    public HeartbeatTask(DeviceInfo owner) {
        super();
        this.owner = owner;
    }

    /**
     * run on timer task
     */
    public final void run() {
        running = true;
        do {
            owner.postEvent(128);

            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }
            // The flag is checked only after each sleep, so one more event 128 can still be posted
            // after cancel runs.
            if (!running) {
                return;
            }
        } while (true);
    }

    /**
     * cancels execution
     */
    public final boolean cancel() {
        running = false;
        owner.postEvent(Integer.MAX_VALUE);
        return true;
    }
}
