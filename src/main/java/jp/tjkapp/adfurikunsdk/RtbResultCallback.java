package jp.tjkapp.adfurikunsdk;

/**
 * Hears the auction's outcome.
 */
interface RtbResultCallback {
    void recieveRTBResult(BidCollector result);
}
