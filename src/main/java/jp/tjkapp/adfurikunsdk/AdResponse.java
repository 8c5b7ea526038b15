/*
 * Carries the outcome of one ad request: the result code, the config and chosen condition behind
 * it, its creation time, and an AdContent holding the built HTML and display fields.
 */
package jp.tjkapp.adfurikunsdk;

import java.util.Date;
import java.util.HashMap;

/**
 * 広告応答情報(リモート広告設定を含む)
 */
public class AdResponse {

	/**
	 * 広告コンテンツ
	 */
	public static class AdContent {
		// 動的広告データ取得で発生したエラーコード
		public int errorCode;
	    public String imageUrl;

	    public String title;											// 広告タイトル
	    public String htmlResult;										// 組み立て済みのhtml文字列
	    public String htmlTemplate;										// 現在のbannerKindのテンプレート
	    public AdLandingInfo clickInfo;
	    public HashMap<String, String> extraParams;
	    public HashMap<String, String> trackingParams;
	    public boolean clickable;
	    public boolean dismissed;
		public String buttonText;
		public String callToAction;
		public String subtitle;
		public String description;
		public String iconUrl;
		public String footer;
		public String linkUrl;

		/**
		 * コンストラクタ
		 */
		public AdContent() {
	        // Text fields start as empty strings rather than null; clickInfo and both parameter
	        // maps start null, and errorCode starts at 0, meaning no error.
	        errorCode = 0;
	        imageUrl = "";
	        title = "";
	        htmlResult = "";
	        clickInfo = null;
			linkUrl = "";
			iconUrl = "";
			description = "";
			subtitle = "";
			clickable = false;
	        buttonText = "";
	        callToAction = "";
	        footer = "";
	        dismissed = false;
	        htmlTemplate = "";
	    }
	}

	public long timestamp;					// time in ms

	public String adKey;
	public int resultCode;
	public AdConfig config;					// リモート広告設定データ
	public AdCondition settings;			// 実行されるリモート広告設定
	
	public AdContent content;

	public AdResponse(String adKey) {
		this.adKey = adKey;
		this.resultCode = 0;
		// Creation time in epoch milliseconds; resultCode starts at 0, the value AdModel treats as
		// passing its checks.
		this.timestamp = (new Date()).getTime();
	}

}
