/*
 * Holds a flag that starts true, read under the instance's lock.
 */
package com.dortara.hapticmediasdk.cache;

public class ReadyFlag {
    private boolean ready;

    public ReadyFlag() {
        this.ready = true;
    }

    public synchronized boolean isReady() {
        return this.ready;
    }
}
