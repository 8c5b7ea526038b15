/*
 * Records the device's elapsed-realtime clock, which keeps counting through deep sleep, at each
 * start and stop call.
 */
package com.dortara.hapticmediasdk.cache;

import android.os.SystemClock;

public class ElapsedTimer {
    public long startedAt;
    public long stoppedAt;

    public void stop() {
        this.stoppedAt = SystemClock.elapsedRealtime();
    }

    public void start() {
        this.startedAt = SystemClock.elapsedRealtime();
    }
}
