package jp.tjkapp.adfurikunsdk;

/**
 * A bidder's answer: the ad, its impression URL, the bid and how its price is reported.
 */
class BidResponse {
    String resHtml;
    String impUrl;
    String adnKey;
    String priceMacro;
    PriceFactory.Price price;
    boolean encryptEnabled;
    float coefficient = 1.0f;
}
