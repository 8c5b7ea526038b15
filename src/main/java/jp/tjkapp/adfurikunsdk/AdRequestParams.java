/*
 * Carries every input of one bid round, set once in the constructor and read through getters by
 * the bid requesters and the mediator. getPriceCoefficient turns a per-network JSON setting into a
 * multiplier that the requesters apply to a raw bid price. toString dumps all fields by reflection
 * for verbose logging.
 */
package jp.tjkapp.adfurikunsdk;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

class AdRequestParams {

    /**
     * The empty default never survives construction. The constructor assigns ip, possibly null,
     * and that value is sent as device.ip in each request and passed to HttpClient.post.
     */
    private String ip = "";
    private String adSpotId;
    private String appId;
    private float bidFloor;
    private int width;
    private int height;
    private String category;
    private String[] badvDomains;
    private String[] bcatCategories;
    private int adType;
    private String ifa;
    private String userAgent;
    private String bundle;
    private String appName;
    private String impId;
    private int tmax;
    private String language;
    private String[] rtbKeys;
    /**
     * Looked up by getPriceCoefficient with a network key such as "7001"; each entry is read for
     * its "price_coefficient" value.
     */
    private JSONObject priceCoefficients;
    private AdfurikunLogger logger;

    public AdRequestParams(
            String adSpotId,
            String appId,
            float bidFloor,
            int width,
            int height,
            String category,
            String[] badvDomains,
            String[] bcatCategories,
            int adType,
            String ifa,
            String ip,
            String userAgent,
            String bundle,
            String appName,
            String impId,
            int tmax,
            String language,
            String[] rtbKeys,
            JSONObject priceCoefficients,
            AdfurikunLogger logger) {
        this.adSpotId = adSpotId;
        this.appId = appId;
        this.bidFloor = bidFloor;
        this.width = width;
        this.height = height;
        this.category = category;
        this.badvDomains = badvDomains;
        this.bcatCategories = bcatCategories;
        this.adType = adType;
        this.ifa = ifa;
        this.userAgent = userAgent;
        this.bundle = bundle;
        this.appName = appName;
        this.ip = ip;
        this.impId = impId;
        this.tmax = tmax;
        this.language = language;
        this.rtbKeys = rtbKeys;
        this.priceCoefficients = priceCoefficients;
        this.logger = logger;
    }

    public String getIp() {return ip;}

    public String getAppId() {
        return appId;
    }

    public float getBidFloor() {
        return bidFloor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the stored array itself, so a change made by one caller is seen by every later
     * reader of these params.
     */
    public  String[] getBadvDomains() {
        return badvDomains;
    }

    public String[] getBcatCategories() {
        return bcatCategories;
    }

    public int getAdType() {
        return adType;
    }

    public String getIfa() {
        return ifa;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getBundle() {
        return bundle;
    }

    public String getAppName() {
        return appName;
    }

    public String getImpId() {
        return impId;
    }

    public String[] getRtbKeys() {
        return rtbKeys;
    }

    /**
     * Reads priceCoefficients[adnKey].price_coefficient and falls back to 1.0. Example:
     * {"7001":{"price_coefficient":0.8}} gives 0.8 for "7001". A missing key or field raises
     * JSONException and yields 1.0, and a stored 0 or -2 also yields 1.0, so a non-positive
     * setting never scales a price. Only JSONException is absorbed here.
     */
    public float getPriceCoefficient(String adnKey) {
        float result = 1.0f;
        try {
            JSONObject keyObj = priceCoefficients.getJSONObject(adnKey);
            result = (float)keyObj.getDouble("price_coefficient");
        } catch (JSONException e) {
        }

        if ( result <= 0f) {
            result = 1.0f;
        }
        return result;
    }

    @Override
    public String toString() {
        // Walks this class's declared fields, including logger and priceCoefficients. Output order
        // follows getDeclaredFields, which the JVM does not specify.
        StringBuilder sb = new StringBuilder();
        sb.append("Class: ").append(this.getClass().getCanonicalName()).append("\n");
        sb.append("Settings:\n");
        for (Field mField : this.getClass().getDeclaredFields()) {
            try {
                mField.setAccessible(true);
                sb.append(mField.getName()).append(" = ").append(mField.get(this)).append("\n");
                // The name test matches String[] fields only; their elements are appended after
                // the array's default identity text. Example: badvDomains {"a.com","b.com"} adds
                // "data:[a.com,b.com,]", trailing comma included.
                if (mField.get(this) != null && mField.get(this).getClass().getName().equals("[Ljava.lang.String;")) {
                    sb.append("data:[");
                    for(String str : (String[])mField.get(this)) sb.append(str).append(",");
                    sb.append("]\n");
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is reported inline instead of aborting the rest of
                // the dump.
                sb.append(mField.getName()).append(" = access denied\n");
            }
        }
        return sb.toString();
    }

    public AdfurikunLogger getLogger() {
        return this.logger;
    }

    public int getTmax() {
        return tmax;
    }

    public String getLanguage() { return language; }
}
