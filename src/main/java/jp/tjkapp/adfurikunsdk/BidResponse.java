package jp.tjkapp.adfurikunsdk;

/**
 * A bidder's answer: the ad, its impression URL, the bid and how its price is reported.
 */
class BidResponse {
    String resHtml;
    String impUrl;
    String adnKey;
    String priceMacro;
    SampleFactory.Sample sample;
    boolean encryptEnabled;
    float coefficient = 1.0f;
}
