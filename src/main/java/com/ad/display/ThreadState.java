/*
 * Four thread states, each carrying a numeric code from 0 to 3 and a lower-camel-case label.
 */
package com.ad.display;

enum ThreadState {
    UnKnown(0, "unKnown"),
    StartThread(1, "startThread"),
    EndThread(2, "endThread"),
    ErrorThread(3, "errorThread");

    private int code;
    private String label;

    ThreadState(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
