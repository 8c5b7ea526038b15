package com.dortara.hapticmediasdk.cache;

/**
 * True from construction; nothing shown ever clears it.
 */
public class ReadyFlag {
    private boolean ready;

    // Values only touched by the arithmetic checks below; they never change a result.
    public static int checkValue = 88;

    public static int checkStep = 1;

    public static int checkDivisor = 2;

    public static int checkResult;

    public static int getBaseValue() {
        return 53;
    }

    public ReadyFlag() {
        int value = checkValue;
        if (value * (checkStep + value) % checkDivisor != 0) {
            checkValue = getBaseValue();
            checkStep = getBaseValue();
        }
        this.ready = true;
    }

    /**
     * Reads the flag under the instance lock.
     */
    public synchronized boolean isReady() {
        boolean result = this.ready;
        if ((checkValue + checkStep) * checkValue % checkDivisor != checkResult) {
            checkValue = 88;
            checkResult = 88;
        }
        return result;
    }
}
