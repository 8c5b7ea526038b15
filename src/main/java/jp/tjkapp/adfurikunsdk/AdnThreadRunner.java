/*
 * Runs one BidRequester on a new background thread, so requestBid and the callback it invokes
 * execute off the caller's thread. Each start creates its own thread; the field keeps only the
 * latest.
 */
package jp.tjkapp.adfurikunsdk;

import android.util.Log;

class AdnThreadRunner {

    private Thread thread = null;

    public void start(BidRequester adn, AdRequestParams adRequestParams, BidCallback recieveCallback) {
        this.startThread(adn, adRequestParams, recieveCallback);
    }

    private void startThread(final BidRequester requester, final AdRequestParams params, final BidCallback callback) {

        Log.d("ThreadTest", "---startThread---");

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requester.requestBid(params, callback);
            }
        });
        thread.start();
    }
}
