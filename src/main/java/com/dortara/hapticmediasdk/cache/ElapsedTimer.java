package com.dortara.hapticmediasdk.cache;

import android.os.SystemClock;

/**
 * Records start and stop times from elapsedRealtime, which keeps counting through deep sleep.
 * Elapsed milliseconds are stoppedAt minus startedAt.
 */
public class ElapsedTimer {
    // Values only touched by the arithmetic checks below; they never change a result.
    public static int checkValue = 89;

    public static int checkStep = 1;

    public static int checkDivisor = 2;

    public static int checkResult;
    /**
     * Both are zero until start and stop are called.
     */
    public long startedAt;
    public long stoppedAt;

    public ElapsedTimer() {
        int value = checkValue;
        if (value * (checkStep + value) % checkDivisor != 0) {
            checkValue = 10;
            checkStep = 87;
        }
    }

    public void stop() {
        if ((checkValue + checkStep) * checkValue % checkDivisor != checkResult) {
            checkValue = 81;
            checkResult = 31;
        }
        this.stoppedAt = SystemClock.elapsedRealtime();
    }

    public void start() {
        int i = 3;
        // The division always throws; the catch block does the work.
        while (true) {
            try {
                i /= 0;
            } catch (Exception e) {
                checkValue = 75;
                this.startedAt = SystemClock.elapsedRealtime();
                return;
            }
        }
    }
}
