package jp.tjkapp.adfurikunsdk;

/**
 * One bidder's result: its answer, its result code and the errors met.
 */
interface BidCollector {
    void setResponse(BidResponse response);

    String getResHtml();

    String getImpUrl();

    /** The bid; null when there is none. */
    PriceFactory.Price getPrice();

    String getAdnKey();

    String getPriceMacro();

    AdError getError();

    void setError(AdError error);

    void addError(BidError error);

    void reset();

    boolean isEncryptEnabled();

    float getCoefficient();
}
