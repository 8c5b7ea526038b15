/*
 * Runs one bid request for network key "7001". It builds an OpenRTB-style JSON request from
 * AdRequestParams, posts it, and turns the first bid of the first seat into a BidResponse. That
 * response's price is scaled by the configured coefficient, and its markup wraps the returned ad
 * in a full HTML page. requestBid is the entry point; buildRequestJson and parseBidResponse run
 * inside its try block, so failures there become errors on the collector, which is then passed
 * once to the callback.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdfurikunRtbAdn implements BidRequester {
    private static final String logTag = "ad";
    /**
     * The test or production endpoint is fixed when the instance is created, from
     * HttpClient.isTestMode at that moment.
     */
    private final String bidUrl = HttpClient.isTestMode()
                    ? "https://bid-adfurikun.fout.jp/?xid=adfurikun-test"
                    : "https://bid-adfurikun.fout.jp/?xid=adfurikun";

    @Override
    public void requestBid(AdRequestParams adRequestParams, BidCallback recieveCallback) {
        // A fresh collector and response for each call. The response is attached even on failure,
        // so the mediator receives an object with a null price and drops it.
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
            // 200 with a non-empty body is parsed, and a parse that leaves resHtml empty is marked
            // -7. 200 with an empty body is -7 and 204 is -4. Any other status is -7 plus a
            // BidError carrying the key, status and body.
            if (httpResponse.statusCode == 200) {
                if (!TextUtils.isEmpty(httpResponse.body)) {
                    parseBidResponse(response, httpResponse.body.trim(), adRequestParams);
                    if (TextUtils.isEmpty(response.resHtml)) {
                        bidCollector.setError(new AdError(-7));
                    }
                }
                else {
                    bidCollector.setError(new AdError(-7));
                }
            } else if (httpResponse.statusCode == 204) {
                bidCollector.setError(new AdError(-4));
            } else {
                bidCollector.setError(new AdError(-7));
                bidCollector.addError(BidError.create("7001", httpResponse.statusCode, httpResponse.body));
            }
        } catch (Exception e) {
            // JSON errors, HTTP failures and a non-numeric price from Double.parseDouble all land
            // here and become -7.
            adRequestParams.getLogger().logExceptionWithMessage(logTag, e.getMessage(), e);
            bidCollector.setError(new AdError(-7));
        }

        // Set after the try so the callback always gets a response object, possibly empty.
        bidCollector.setResponse(response);
        recieveCallback.onBidResult(bidCollector);
    }

    /**
     * Reads only seatbid[0].bid[0]. The price, iurl and adm keys are all required: a missing array
     * or key throws JSONException, which requestBid turns into -7.
     */
    private void parseBidResponse(BidResponse response, String json, AdRequestParams adRequestParams) throws JSONException {
        JSONObject jsons = new JSONObject(json);

        JSONArray jseatbid = jsons.getJSONArray("seatbid");
        JSONObject jseat = jseatbid.getJSONObject(0);
        if (jseat != null) {
            JSONArray jbid = jseat.getJSONArray("bid");
            JSONObject jb = jbid.getJSONObject(0);
            if (jb != null) {
                String price = jb.getString("price");
                String impUrl = jb.getString("iurl");
                String adm = jb.getString("adm");

                // レスポンスから抜き出したパラメータをセット
                float coefficient = adRequestParams.getPriceCoefficient("7001");
                // The price string is parsed, then scaled. Example: a bid of "150" with
                // coefficient 0.8 becomes 120.0 before PriceFactory wraps it.
                double priceD = Double.parseDouble(price);
                priceD *= coefficient;
                response.price = new PriceFactory().createPrice(priceD);
                response.impUrl = impUrl;
                // adm sits between a style block and a sync script. The style sizes images to
                // 320px, or 640px on wider screens. The script queues the request's IFA, inserted
                // as given, and then loads a device ID sync script.
                response.resHtml = "<html><head><base target=\"_blank\"><meta http-equiv=\'Content-Type\' content=\'text/html; charset=utf-8\' /><style>img{width:320px;height: auto;}@media screen and (min-width: 640px) and (orientation: portrait){img{width:640px;height:auto;}}@media screen and (min-width:768px) and (orientation:landscape){img{width:640px;height: auto;}}</style></head><body style=\'text-align:center;padding:0;margin:0;overflow:hidden;\'>" + adm + "<script type=\"text/javascript\"> var _fout_queue = _fout_queue || {}; if (_fout_queue.device_id_sync === void 0) _fout_queue.device_id_sync = {}; if (_fout_queue.device_id_sync.queue === void 0) _fout_queue.device_id_sync.queue = []; _fout_queue.device_id_sync.queue.push({\'src\': \'adfurikun\',\'device_id\': \'"+adRequestParams.getIfa()+"\'});(function() { var el = document.createElement(\'script\'); el.type = \'text/javascript\'; el.async = true; el.src = ((\'https:\' == document.location.protocol) ? \'https://\' : \'http://\') + \'js.fout.jp/device_id_sync.js\'; var s = document.getElementsByTagName(\'script\')[0]; s.parentNode.insertBefore(el, s);})();</script></body></html>";
                response.adnKey = "7001";
                // This network's price is marked as not needing encryption.
                response.encryptEnabled = false;

                String logData = "price:" + response
                        .price.getValue() + ", impUrl:" + response.impUrl + ", resHtml:" + response.resHtml + ", adnKey:" + response.adnKey;
            }
        }
    }

    /**
     * Both the request id and imp.id use impId, with auction type 2. tmax is fixed at 200 whatever
     * AdRequestParams.getTmax holds. bcat, badv and bidfloor appear only when there is data for
     * them.
     */
    private String buildRequestJson(final AdRequestParams adRequestParams, BidCollector collector) throws JSONException {
        JSONObject reqJson = new JSONObject();
        reqJson.put("id", adRequestParams.getImpId());
        reqJson.put("at", 2); // 1:First Price 2:Second Price
        reqJson.put("tmax", 200);

        // Invalid categories are left out and recorded on the collector as BidErrors, but the
        // request is still sent. If every entry is invalid, bcat goes out as an empty array.
        if ( adRequestParams.getBcatCategories() != null && adRequestParams.getBcatCategories().length > 0) {
            JSONArray jsonArray = new JSONArray();
            for ( String category : adRequestParams.getBcatCategories()) {
                if (isValidIabCategory(category)) {
                    jsonArray.put(category);
                }
                else {
                    collector.addError(new BidError("IllegalArgument bcat:" + category));
                }
            }
            reqJson.put("bcat", jsonArray);
        }

        if ( adRequestParams.getBadvDomains() != null && adRequestParams.getBadvDomains().length > 0) {
            JSONArray jsonArray = new JSONArray();
            // Empty or null domains are skipped without an error; each kept domain becomes
            // {"domain": d}.
            for ( String domain : adRequestParams.getBadvDomains()) {
                if ( !TextUtils.isEmpty(domain)) {
                    JSONObject jsonBlackDomain = new JSONObject();
                    jsonBlackDomain.put("domain", domain);
                    jsonArray.put(jsonBlackDomain);
                }
            }

            reqJson.put("badv", jsonArray);
        }

        JSONArray imps = new JSONArray();
        reqJson.put("imp", imps);

        JSONObject imp = new JSONObject();
        imps.put(imp);
        imp.put("id", adRequestParams.getImpId());

        JSONObject banner = new JSONObject();
        imp.put("banner", banner);

        banner.put("w", adRequestParams.getWidth());
        banner.put("h", adRequestParams.getHeight());
        banner.put("pos", 1);

        float bidfloor = adRequestParams.getBidFloor();
        // A floor of zero or less is omitted entirely. Otherwise it is sent as a string with
        // currency JPY; for example, 50.0f becomes "50.0".
        if (bidfloor > 0) {
            imp.put("bidfloor", String.valueOf(adRequestParams.getBidFloor()));
            imp.put("bidfloorcur", "JPY");
        }

        JSONObject app = new JSONObject();
        reqJson.put("app", app);

        app.put("id", adRequestParams.getAppId());
        app.put("name", adRequestParams.getAppName());
        app.put("bundle", adRequestParams.getBundle());

        JSONArray cat = new JSONArray();
        app.put("cat", cat);

        // The single app category is sent as given, unlike the validated bcat entries.
        cat.put(adRequestParams.getCategory());

        JSONObject device = new JSONObject();
        reqJson.put("device", device);

        device.put("ip", adRequestParams.getIp());
        device.put("ua", adRequestParams.getUserAgent());
        device.put("ifa", adRequestParams.getIfa());
        device.put("language", adRequestParams.getLanguage());
        device.put("os", "Android");

        String data = reqJson.toString();

        return data;
    }

    /**
     * True only for "IAB" followed by digits and an optional "-digits" part. "IAB3" and "IAB3-1"
     * pass. "IAB", "IAB3-", "iab3" and null fail, since the prefix check is case-sensitive.
     */
    private boolean isValidIabCategory(String cat) {
        boolean result = false;

        String iabStr = null;
        if ( !TextUtils.isEmpty(cat)) {
            String tmpIab = "IAB";
            if (cat.startsWith(tmpIab)) {
                iabStr = tmpIab;
            }
        }
        if ( !TextUtils.isEmpty(iabStr)) {
            String numStr = cat.substring(iabStr.length());
            if (numStr.matches("\\d+(-\\d+)?")) {
                result = true;
            }
        }

        return result;
    }
}
