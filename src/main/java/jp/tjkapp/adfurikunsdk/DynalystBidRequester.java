/*
 * Requests one banner or interstitial bid over HTTP, from an endpoint chosen by HttpClient's test
 * mode, and reports the result through a BidCallback. requestBid builds the JSON request, posts it
 * on the calling thread and turns the first bid into a BidResponse. That response holds wrapped
 * HTML and a coefficient-adjusted price. Status 204 gives AdError -4, and every other failure,
 * including any exception, gives -7. The callback is called once per request, with the response
 * attached even on error.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.tjkapp.adfurikunsdk.HttpClient.HttpResponse;

class DynalystBidRequester implements BidRequester {

    private static final String logTag = "ac";

    /**
     * In test mode the test endpoint is used; otherwise the live one.
     */
    private final String endpointUrl = HttpClient.isTestMode() ?
            "https://bid01-e.stg.dynalyst.jp/adfurikun/test"
            : "https://bid01-e.dynalyst.jp/adfurikun" ;

    public DynalystBidRequester() {
    }

    @Override
    public void requestBid(AdRequestParams requestParams, BidCallback callback) {
        // Carries the error flag and any bcat errors, and reaches the callback on every path.
        BidCollector result = new RtbResultData();
        BidResponse res = new BidResponse();

        try {

            String jsonStr = buildRequestJson(requestParams, result);

            HttpResponse httpResponse = HttpClient.post(
                    endpointUrl,
                    requestParams.getLogger(),
                    requestParams.getUserAgent(),
                    jsonStr,
                    null,
                    requestParams.getIp(),
                    false);

            // A 200 with an empty body is handled like a transport error.
            if (httpResponse.statusCode == 200) {
                if (TextUtils.isEmpty(httpResponse.body)) {
                    // 空のレスポンス
                    result.setError(new AdError(-7));

                } else {
                    String jsonResult = httpResponse.body.trim();
                    parseResponse(res, jsonResult, requestParams);
                    // parseResponse either throws or fills resHtml, so a malformed reply ends in
                    // the catch below with -7.
                    if (TextUtils.isEmpty(res.resHtml)) {
                        // HTMLが無い場合
                        result.setError(new AdError(-7));
                    }
                }

            } else if (httpResponse.statusCode == 204) {
                // 空（つまり広告なし）
                result.setError(new AdError(-4));

            } else {
                // 通信がエラー
                result.setError(new AdError(-7));
                // Statuses other than 200 and 204 also record a BidError with key "7002", the
                // status and the body.
                result.addError(BidError.create("7002",
                        httpResponse.statusCode,
                        httpResponse.body));
            }

        } catch (Exception e) {
            requestParams.getLogger().logExceptionWithMessage(logTag, e.getMessage(), e);
            result.setError(new AdError(-7));
        }

        result.setResponse(res);
        callback.onBidResult(result);
    }

    /**
     * Only the first seat and its first bid are read; a missing key or index throws JSONException,
     * which requestBid maps to -7.
     */
    private void parseResponse(BidResponse res, String json, AdRequestParams requestParams) throws JSONException {
        JSONObject jResponse = new JSONObject(json);
        JSONArray seatBidArray = jResponse.getJSONArray("seatbid");
        JSONObject seatBid = seatBidArray.getJSONObject(0);

        if (seatBid != null) {
            JSONArray bids = seatBid.getJSONArray("bid");
            JSONObject bid = bids.getJSONObject(0);
            if (bid != null) {
                //まず　 Priceを求める
                String price = bid.getString("price");
                String adm = bid.getString("adm");
                // Every occurrence of the click-URL macro is replaced with an empty string before
                // wrapping; empty markup skips this.
                if (!TextUtils.isEmpty(adm)) {
                    adm = adm.replace("${SSP_CLICK_URL}", "");
                }

                //価格補填係数をかける
                double _price = requestParams.getPriceCoefficient("7002") * Double.parseDouble(price);
                res.price = new PriceFactory().createPrice(_price);
                res.impUrl = "";
                // Wraps the markup in a page whose links open in a new target and whose images are
                // 320 pixels wide, or 640 on wide portrait or landscape screens.
                res.resHtml = "<html><head><base target=\"_blank\"><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><style>img{width:320px;height: auto;}@media screen and (min-width: 640px) and (orientation: portrait){img{width:640px;height:auto;}}@media screen and (min-width:768px) and (orientation:landscape){img{width:640px;height: auto;}}</style></head><body style='text-align:center;padding:0;margin:0;overflow:hidden;'>" + adm + "</body></html>";
                res.adnKey = "7002";
                // 入札結果の要約(未使用)
                String summary = "price:" + res.price.getValue() + ", impUrl:" + res.impUrl + ", resHtml:" + res.resHtml + ", adnKey:" + res.adnKey;
            }
        }
    }

    /**
     * The impression id here is the request's impression id, the banner size comes from the
     * params, and instl is 1 only for ad type 9. The user agent is added by replacing a marker at
     * the end.
     */
    private String buildRequestJson(AdRequestParams requestParams, BidCollector state) throws JSONException {
        JSONObject jRequest = new JSONObject();
        jRequest.put("id", requestParams.getImpId());
        jRequest.put("at", 2);
        jRequest.put("tmax", requestParams.getTmax());

        // imp（必須)
        JSONArray jImps = new JSONArray();
        jRequest.put("imp", jImps);
        JSONObject jImp = new JSONObject();
        jImps.put(jImp);
        jImp.put("id", requestParams.getImpId());
        // Ad type 9 is sent as an interstitial; every other type is sent as a plain banner.
        jImp.put("instl", requestParams.getAdType() == 9 ? 1 : 0);

        // バナー
        JSONObject banner = new JSONObject();
        jImp.put("banner", banner);

        // 縦幅
        banner.put("h", requestParams.getHeight());
        // 横幅
        banner.put("w", requestParams.getWidth());
        banner.put("id", requestParams.getAppId());
        // 広告位置
        banner.put("pos", 1);

        // app
        JSONObject app = new JSONObject();
        jRequest.put("app", app);
        app.put("id", requestParams.getAppId());

        // カテゴリ
        JSONArray cat = new JSONArray();
        app.put("cat", cat);
        cat.put(requestParams.getCategory());
        // The bundle is sent under app.bundle here.
        app.put("bundle", requestParams.getBundle());

        // デバイス系
        JSONObject device = new JSONObject();
        // The device block also sends the language, and it carries a marker in ua that the return
        // statement swaps for the real user agent.
        jRequest.put("device", device);
        // DNT
        device.put("dnt", 0);
        // 言語の種類
        device.put("language", requestParams.getLanguage());
        // UA
        device.put("ua", "DYNALYST_NON_ESCAPE_USERAGENT");
        // IPアドレス
        device.put("ip", requestParams.getIp());
        // OS
        device.put("os", "Android");

        JSONObject user = new JSONObject();
        jRequest.put("user", user);
        user.put("id", requestParams.getIfa());

        // bcat(IABのカテゴリリスト)
        if (requestParams.getBcatCategories() != null && requestParams.getBcatCategories().length > 0) {
            // Categories that fail isIabCategory are dropped and recorded in state; a null or
            // empty list omits bcat.
            JSONArray bcat = new JSONArray();
            for (String category : requestParams.getBcatCategories()) {
                if (isIabCategory(category)) {
                    bcat.put(category);
                } else {
                    // IABフォーマットじゃないのでエラー
                    state.addError(new BidError("IllegalArgument bcat:" + category));
                }
            }
            jRequest.put("bcat", bcat);
        }
        // badv(広告主ドメイン)
        if (requestParams.getBadvDomains() != null && requestParams.getBadvDomains().length > 0) {
            JSONArray badv = new JSONArray();
            for (String badvDomain : requestParams.getBadvDomains()) {
                badv.put(badvDomain);
            }
            jRequest.put("badv", badv);
        }

        // The swap happens on the serialized text, so the user agent bypasses the JSON library's
        // escaping; every occurrence of the marker is replaced.
        return jRequest.toString().replace("DYNALYST_NON_ESCAPE_USERAGENT", requestParams.getUserAgent());
    }

    private boolean isIabCategory(String category) {
        if (!TextUtils.isEmpty(category)) {
            // Accepts "IAB" followed by a category number and an optional "-" subcategory number:
            // "IAB12" and "IAB1-2" pass, while "IAB" fails; null or empty fails.
            final String iabPrefix = category.startsWith("IAB") ? "IAB" : null;
            if (iabPrefix == null) {
                // IAB形式じゃなかった
                return false;
            }
            String numStr = category.substring(iabPrefix.length());
            // The rest must be digits with at most one dash-separated number, so "IAB1-2-3" and
            // "IAB-1" also fail.
            if (numStr.matches("\\d+(-\\d+)?")) {
                return true;
            }
        }
        return false;
    }
}
