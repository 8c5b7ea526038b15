package jp.tjkapp.adfurikunsdk;

/**
 * Hears a bidder's result.
 */
interface BidCallback {
    void onBidResult(BidCollector bidCollector);
}
