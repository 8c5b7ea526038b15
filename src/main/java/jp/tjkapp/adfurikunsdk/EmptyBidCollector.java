/*
 * Reports an auction without bids: each getter of an ad value returns null, and each mutator
 * ignores its argument, so the object never changes.
 */
package jp.tjkapp.adfurikunsdk;

/**
 * The result of an auction without bids: it has no bid and no ad.
 */
class EmptyBidCollector implements BidCollector {

    @Override
    public void setResponse(BidResponse response) {
    }

    @Override
    public String getResHtml() {
        return null;
    }

    @Override
    public String getImpUrl() {
        return null;
    }

    @Override
    public PriceFactory.Price getPrice() {
        return null;
    }

    @Override
    public String getAdnKey() {
        return null;
    }

    @Override
    public String getPriceMacro() {
        return null;
    }

    @Override
    public AdError getError() {
        // A fresh AdError with -4 (no ad) on each call; setError cannot change it.
        return new AdError(-4);
    }

    @Override
    public void setError(AdError error) {
    }

    @Override
    public void addError(BidError error) {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isEncryptEnabled() {
        return false;
    }

    @Override
    public float getCoefficient() {
        // Equal to BidResponse's default coefficient.
        return 1.0f;
    }
}
