/*
 * Runs one bid request for network key "7000". It builds a JSON request with impression, app,
 * device and a restrictions block, and posts it. seatbid[0].bid[0] is turned into a BidResponse
 * whose markup is a linked image built from the returned click and image URLs. requestBid drives
 * the sequence; failures inside its try block become errors on the collector, which is then passed
 * once to the callback. Bid prices are scaled by the "7000" coefficient.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SocdmRtbAdn implements BidRequester {
    private static final String logTag = "ae";
    /**
     * Endpoint chosen once per instance from HttpClient.isTestMode.
     */
    private final String bidUrl = HttpClient.isTestMode()
            ? "https://tg.test.socdm.com/rtb/bid?id=YOUR_SOCDM_TEST_ID&posall=RTB&proto=adfuri"
            : "https://adfuri.socdm.com/rtb/bid?id=YOUR_SOCDM_ID&posall=RTB&proto=adfuri";

    @Override
    public void requestBid(AdRequestParams adRequestParams, BidCallback recieveCallback) {
        // Attached to the callback even when the request fails; the mediator then drops it because
        // its price is null.
        BidCollector bidCollector = new RtbResultData();
        BidResponse response = new BidResponse();

        try {
            // Request Bid
            String requestJsonString = buildRequestJson(adRequestParams, bidCollector);
            HttpClient.HttpResponse httpResponse = HttpClient.post(
                    bidUrl,
                    adRequestParams.getLogger(),
                    adRequestParams.getUserAgent(),
                    requestJsonString,
                    null,
                    adRequestParams.getIp(),
                    false);
            // Same status mapping as the "7001" requester, except that a 200 whose parse leaves no
            // markup is -4 here rather than -7. An empty body is -7 and 204 is -4. Other statuses
            // are -7 with a BidError for "7000".
            if (httpResponse.statusCode == 200) {
                if (!TextUtils.isEmpty(httpResponse.body)) {
                    parseBidResponse(response, httpResponse.body.trim(), adRequestParams);
                    if (TextUtils.isEmpty(response.resHtml)) {
                        bidCollector.setError(new AdError(-4));
                    }
                }
                else {
                    bidCollector.setError(new AdError(-7));
                }
            } else if (httpResponse.statusCode == 204) {
                bidCollector.setError(new AdError(-4));
            } else {
                bidCollector.setError(new AdError(-7));
                bidCollector.addError(BidError.create("7000", httpResponse.statusCode, httpResponse.body));
            }
        } catch (Exception e) {
            adRequestParams.getLogger().logExceptionWithMessage(logTag, e.getMessage(), e);
            bidCollector.setError(new AdError(-7));
        }

        bidCollector.setResponse(response);
        recieveCallback.onBidResult(bidCollector);
    }

    private void parseBidResponse(BidResponse response, String json, AdRequestParams adRequestParams) throws JSONException {
        JSONObject jsons = new JSONObject(json);

        JSONArray jseatbid = jsons.getJSONArray("seatbid");
        // An empty seatbid array leaves the response empty, which requestBid reports as -4. A
        // missing bid, price, impurl, clickurl or imgurl throws and becomes -7.
        if ( jseatbid != null && jseatbid.length() > 0) {
            JSONObject jseat = jseatbid.getJSONObject(0);
            if (jseat != null) {
                JSONArray jbid = jseat.getJSONArray("bid");
                JSONObject jb = jbid.getJSONObject(0);
                if (jb != null) {
                    String price = jb.getString("price");
                    String impUrl = jb.getString("impurl");
                    // Both URLs are HTML-escaped because they are placed inside double-quoted href
                    // and src attributes.
                    String clickUrl = TextUtils.htmlEncode(jb.getString("clickurl"));
                    String imgUrl = TextUtils.htmlEncode(jb.getString("imgurl"));

                    // An empty price string sets nothing, so the response stays without markup and
                    // the round reports -4 for this network.
                    if ( !TextUtils.isEmpty(price)) {
                        // 広告タイプが9の場合は画像を幅100%で表示する
                        String iconImg = "";
                        // Ad type 9 sizes the image with a width attribute; every other type uses
                        // the CSS rules (320px, or 640px on wider screens).
                        if (adRequestParams.getAdType() == 9) {
                            iconImg = "<html><head><base target=\"_blank\"><meta http-equiv=\'Content-Type\' content=\'text/html; charset=utf-8\' /></head>" +
                                    "<body style=\'text-align:center;padding:0;margin:0;overflow:hidden;\'>" +
                                    "<div style=\"text-align:center;\">" +
                                    "<a href=\"" + clickUrl + "\"><img src=\"" + imgUrl + "\" width=\"100%%\"></a>" +
                                    "</div></body></html>";
                        } else {
                            iconImg = "<html><head><base target=\"_blank\"><meta http-equiv=\'Content-Type\' content=\'text/html; charset=utf-8\' /><style>img{width:320px;height: auto;}@media screen and (min-width: 640px) and (orientation: portrait){img{width:640px;height:auto;}}@media screen and (min-width:768px) and (orientation:landscape){img{width:640px;height: auto;}}</style></head>" +
                                    "<body style=\'text-align:center;padding:0;margin:0;overflow:hidden;\'>" +
                                    "<div style=\"text-align:center;\">" +
                                    "<a href=\"" + clickUrl + "\"><img src=\"" + imgUrl + "\"></a>" +
                                    "</div></body></html>";
                        }

                        // レスポンスから抜き出したパラメータをセット
                        float coefficient = adRequestParams.getPriceCoefficient("7000");
                        // Example: price "200" with no coefficient configured for "7000" uses 1.0
                        // and stays 200.0.
                        double priceD = Double.parseDouble(price);
                        priceD *= coefficient;
                        response.price = new PriceFactory().createPrice(priceD);
                        response.impUrl = impUrl;
                        response.resHtml = iconImg;
                        response.adnKey = "7000";
                        // Unlike the "7001" requester, this sets priceMacro and leaves
                        // encryptEnabled untouched.
                        response.priceMacro = "${SSP_WINNING_PRICE}";

                        String logData = "price:" + response.price.getValue() + ", impUrl:" + response.impUrl + ", resHtml:" + response.resHtml + ", adnKey:" + response.adnKey;
                    }
                }
            }
        }
    }

    /**
     * tmax comes from AdRequestParams here. The impression carries impid, w, h and pos directly
     * rather than inside a banner object. The app bundle is sent as domain.
     */
    private String buildRequestJson(final AdRequestParams adRequestParams, BidCollector collector) throws JSONException {
        JSONObject reqJson = new JSONObject();
        reqJson.put("id", adRequestParams.getImpId());
        reqJson.put("at", 2);
        reqJson.put("tmax", adRequestParams.getTmax());

        JSONArray imps = new JSONArray();
        reqJson.put("imp", imps);

        JSONObject imp = new JSONObject();
        imps.put(imp);
        imp.put("impid", adRequestParams.getImpId());
        imp.put("h", adRequestParams.getHeight());
        imp.put("w", adRequestParams.getWidth());
        imp.put("pos", 1);

        JSONObject app = new JSONObject();
        reqJson.put("app", app);

        app.put("aid", adRequestParams.getAppId());
        app.put("name", adRequestParams.getAppName());

        JSONArray cat1 = new JSONArray();
        app.put("cat", cat1);

        cat1.put(adRequestParams.getCategory());

        app.put("domain", adRequestParams.getBundle());

        JSONObject device = new JSONObject();
        reqJson.put("device", device);

        device.put("ip", adRequestParams.getIp());
        device.put("ua", adRequestParams.getUserAgent());
        device.put("language", adRequestParams.getLanguage());
        device.put("ifa", adRequestParams.getIfa());

        // restrictions is always present, and stays empty when neither bcat nor badv has entries.
        JSONObject restrictions = new JSONObject();
        reqJson.put("restrictions", restrictions);

        if (adRequestParams.getBcatCategories() != null && adRequestParams.getBcatCategories().length > 0) {
            JSONArray badcatArray = new JSONArray();
            for (String category : adRequestParams.getBcatCategories()) {
                // Each valid entry becomes a one-key object such as {"iab":"3-1"} or {"so":"12"}.
                // Invalid ones are left out and recorded as BidErrors without stopping the
                // request.
                String[] parsedBcat = parseBcatEntry(category);
                if ( !TextUtils.isEmpty(parsedBcat[0])) {
                    JSONObject jsonBcat = new JSONObject();
                    jsonBcat.put(parsedBcat[0], parsedBcat[1]);
                    badcatArray.put(jsonBcat);
                }
                else {
                    collector.addError(new BidError("IllegalArgument bcat:" +category));
                }
            }

            restrictions.put("bcat", badcatArray);
        }

        if ( adRequestParams.getBadvDomains() != null && adRequestParams.getBadvDomains().length > 0) {
            JSONArray jsonArray = new JSONArray();
            for ( String domain : adRequestParams.getBadvDomains()) {
                // Empty domains are dropped silently.
                if ( !TextUtils.isEmpty(domain)) {
                    JSONObject jsonBlackDomain = new JSONObject();
                    jsonBlackDomain.put("domain", domain);
                    jsonArray.put(jsonBlackDomain);
                }
            }

            restrictions.put("badv", jsonArray);
        }

        String data = reqJson.toString();

        return data;
    }

    /**
     * Returns {prefix, number} for "IAB" or "SO" followed by digits and an optional "-digits".
     * "IAB3-1" gives {"iab","3-1"} and "SO12" gives {"so","12"}. Anything else, including null,
     * "SO" alone or lowercase prefixes, gives {"",""}.
     */
    private String[] parseBcatEntry(String category) {
        String[] result = new String[]{"", ""};

        String iabStr = null;
        if ( !TextUtils.isEmpty(category)) {
            String tmpIab = "IAB";
            if (category.startsWith(tmpIab)) {
                iabStr = tmpIab;
            }
            String tmpSo = "SO";
            // No string starts with both prefixes, so this second check never overrides a match
            // from the first.
            if (category.startsWith(tmpSo)) {
                iabStr = tmpSo;
            }
        }
        if ( !TextUtils.isEmpty(iabStr)) {
            String numStr = category.substring(iabStr.length());
            if (numStr.matches("\\d+(-\\d+)?")) {
                // Locale.ENGLISH keeps lowercasing independent of the device locale, avoiding for
                // example the Turkish dotless i in "iab".
                result[0] = iabStr.toLowerCase(Locale.ENGLISH);
                result[1] = numStr;
            }
        }

        return result;
    }
}
