/*
 * Result object for one network's bid. It holds an AdError status, the BidResponse parsed from the
 * network, and a list of BidErrors collected along the way. The mediator and selector read price,
 * markup and key through getters that read straight through to the stored BidResponse.
 */
package jp.tjkapp.adfurikunsdk;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * mediatorのリザルトデータフォーマットクラス
 */
class RtbResultData implements BidCollector {

    /**成功、失敗時の結果 */
    private AdError resultCode = new AdError(0);

    /** RTB結果のレスポンスデータ */
    private BidResponse resultData;

    /** エラー結果 */
    private ArrayList<BidError> errors = new ArrayList<BidError>();

    /**
     * コンストラクタ
     */
    public RtbResultData() {
    }

    @Override
    public void setResponse(BidResponse res) {
        this.resultData = res;
    }

    /**
     * Every response getter dereferences resultData, so setResponse must come first; after reset
     * these getters throw NullPointerException.
     */
    @Override
    public String getResHtml() {
        return this.resultData.resHtml;
    }

    @Override
    public String getImpUrl() {
        return this.resultData.impUrl;
    }

    @Override
    public PriceFactory.Price getPrice() {
        return this.resultData.price;
    }

    @Override
    public String getAdnKey() {
        return this.resultData.adnKey;
    }

    @Override
    public String getPriceMacro() {
        return this.resultData.priceMacro;
    }

    @Override
    public AdError getError() {
        return this.resultCode;
    }

    @Override
    public void setError(AdError err) {
        // Replaces the status; unlike addError, only the latest value is kept.
        this.resultCode = err;
    }

    @Override
    public void addError(BidError err) {
        this.errors.add(err);
    }

    public void clearErrors() {
        this.errors.clear();
    }

    /**
     * Leaves resultCode null, so getError returns null until setError is called again.
     */
    @Override
    public void reset() {
        clearErrors();
        resultCode = null;
        resultData = null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Class: ").append(this.getClass().getCanonicalName()).append("\n");
        sb.append("mRTBBasicResultData:\n");
        if (resultData == null) return sb.toString();
        // Dumps the fields of the stored BidResponse, not of this object, so status and errors are
        // not shown; String[] fields also get their elements listed.
        for (Field mField : resultData.getClass().getDeclaredFields()) {
            try {
                mField.setAccessible(true);
                sb.append(mField.getName()).append(" = ").append(mField.get(resultData)).append("\n");
                if (mField.get(this.resultData) instanceof String[]) {
                    sb.append("data:[");
                    for(String str : (String[])mField.get(this.resultData)) sb.append(str).append(",");
                    sb.append("]\n");
                }
            } catch (IllegalAccessException e) {
                sb.append(mField.getName()).append(" = access denied\n");
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isEncryptEnabled() {
        return this.resultData.encryptEnabled;
    }

    @Override
    public float getCoefficient() {
        return this.resultData.coefficient;
    }
}
