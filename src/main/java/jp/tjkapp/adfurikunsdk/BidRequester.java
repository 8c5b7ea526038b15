package jp.tjkapp.adfurikunsdk;

/**
 * A bidder: asks its network for a bid and reports it once.
 */
interface BidRequester {
    void requestBid(AdRequestParams adRequestParams, BidCallback callback);
}
