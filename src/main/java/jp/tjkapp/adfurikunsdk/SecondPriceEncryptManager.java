/*
 * Substitutes a bid price into a template wherever the macro string appears. getEncryptedPrice
 * supplies the value: the plain price when encryption is off, otherwise the body fetched through
 * HttpClient.fetch with the key and salt. replaceMacro and encryptIn store that value, so later
 * calls reuse it.
 */
package jp.tjkapp.adfurikunsdk;

class SecondPriceEncryptManager {
    private String template = "";
    private String macro = "";
    private String encryptKey = "";
    private double price = 0;
    private String salt = "";
    private String encryptedPrice = "";
    private boolean encryptEnabled = true;
    private AdfurikunLogger logger = null;

    public
    SecondPriceEncryptManager(String template, String key, double price, String macro, String salt, boolean encryptEnabled, AdfurikunLogger logger) {
        this.template = template;
        this.macro = macro;
        this.encryptKey = key;
        this.price = price;
        this.salt = salt;
        this.encryptEnabled = encryptEnabled;
        this.logger = logger;
    }

    public
    boolean hasMacro() {
        return template.indexOf(macro) > -1;
    }

    public
    String replaceMacro() {
        encryptedPrice = getEncryptedPrice();
        return template.replace(macro, encryptedPrice);
    }

    /**
     * Uses the template passed in, not the one given to the constructor, and stores the price
     * value just as replaceMacro does.
     */
    public
    String encryptIn(String template) {
        encryptedPrice = getEncryptedPrice();

        logger.logVerbose(Constants.TAG, "--- RTBBasicSecondPriceEncryptManager:encryptredPrice:" + encryptedPrice + "---");

        return template.replace(macro, encryptedPrice);
    }

    /**
     * When disabled, returns String.valueOf(price); for example, 120.0 gives "120.0". When
     * enabled, returns the stored value if it is non-empty, otherwise fetches a new one. This
     * method does not store the fetched body itself.
     */
    public
    String getEncryptedPrice() {
        if (!encryptEnabled) {
            encryptedPrice = String.valueOf(price);
        } else {
            if (encryptedPrice.length() > 0) {
                return encryptedPrice;
            }

            logger.logVerbose(Constants.TAG, "--- RTBBasicSecondPriceEncryptManager: getEncryptredPrice ---");

            return HttpClient.fetch(encryptKey, String.valueOf(price), logger, salt).body;
        }

        return encryptedPrice;
    }
}
