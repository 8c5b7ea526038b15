package jp.tjkapp.adfurikunsdk;

/**
 * What went wrong in a bid request.
 */
class BidError {
    private final String message;

    BidError(String message) {
        this.message = message;
    }

    /** The bidder's failed answer: its HTTP status and body. */
    static BidError create(String adnKey, int status, String body) {
        return new BidError("adn " + adnKey + ": HTTP " + status + " " + body);
    }

    @Override
    public String toString() {
        return message;
    }
}
