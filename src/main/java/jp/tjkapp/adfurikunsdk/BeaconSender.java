package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * リクエストを送信し、<br>
 * beaconUrlが設定されていればbeaconも発射するスレッド
 */
public class BeaconSender extends Thread {
	// リクエスト先のurl
	private String requestUrl;
	// リクエスト先のpath
	private String requestPath;
	// requestModeが0以外の場合に渡すパラメータ
	private String primaryParam;
	// リクエストに渡すパラメータ
	private String secondaryParam;
	// beaconを発射する先
	private String beaconUrl;
	// post時のパラメータ
	private HashMap<String, String> postParams;
	// <ul>
	// <li>false: GET</li>
	// <li>true: POST</li>
	// </ul>
	private boolean usePost;
	// Idfa
	private String deviceToken;
	// <ul>
	// <li>リターンコード用</li>
	// <li>{@link Constants#RESULT_DEFAULT}が入っている場合は正常</li>
	// <li>それ以外はエラーコード</li>
	// </ul>
	private int resultCode;
	// コンテキスト
	private Context context;
	// <p>フラグ（下記から選択）</p>
	// <ul>
	// <li>0:secondaryParamのみを渡す</li>
	// <li>それ以外:primaryParamも渡す</li>
	// </ul>
	private int requestMode;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param requestUrl
	 * リクエスト先のurl
	 * @param requestPath
	 * リクエスト先のpath
	 * @param requestMode
	 * <p>フラグ（下記から選択）</p>
	 * <ul>
	 * <li>0:secondaryParamのみを渡す</li>
	 * <li>それ以外:primaryParamも渡す</li>
	 * </ul>
	 * @param primaryParam
	 * requestModeが0以外の場合に渡すパラメータ
	 * @param secondaryParam
	 * リクエストに渡すパラメータ
	 * @param beaconUrl
	 * beaconを発射する先
	 * @param postParams
	 * bodyのパラメータ
	 * @param usePost
	 * Postで発射するか GETで発射するか　trueの場合はPOST
	 */
	public BeaconSender(Context context, String requestUrl,String requestPath, int requestMode, String primaryParam, String secondaryParam, String beaconUrl, HashMap<String, String> postParams, boolean usePost) {
		this.context = context;
		this.requestUrl = requestUrl;
		this.requestPath = requestPath;
		this.requestMode = requestMode;
		this.primaryParam = primaryParam;
		this.secondaryParam = secondaryParam;
		this.beaconUrl = beaconUrl;
		this.postParams = postParams;
		this.usePost = usePost;

		deviceToken = AdvertisingIdHelper.getIdfa(context);

		resultCode = Constants.RESULT_DEFAULT;
	}

	@Override
	public void run() {
		// ネットワーク接続確認
		boolean isAlive = HttpClient.isNetworkAvailable(this.context);
		// ネットワーク接続が無理だった場合
		if (!isAlive) {
			this.resultCode = Constants.RESULT_NO_NETWORK;
			return;
		}
		// サーバーへデータ通信するための情報の準備
		String appInfo = AppInfo.getUserId(this.context);
		AdfurikunLogger logger = AdfurikunLogger.getInstance(this.context);

		HttpClient.HttpResponse res;
		if (requestMode ==0) {
			 res = HttpClient.sendRequest( this.requestUrl, this.requestPath
                    , logger, appInfo, deviceToken, this.secondaryParam);
		} else {
			res = HttpClient.sendRequestWithParam( this.requestUrl, this.requestPath
                , logger, appInfo, deviceToken, this.primaryParam, this.secondaryParam);
		}

		if (res.statusCode != HttpURLConnection.HTTP_OK) {
			this.resultCode = res.statusCode;
		}

		// beaconURLがある場合は発射する
		if (!TextUtils.isEmpty(beaconUrl)) {
			HttpClient.HttpResponse beaconResponse = null;

			if (this.usePost) {
				beaconResponse = HttpClient.sendPost(beaconUrl, logger, appInfo, null, postParams, "", false);
			} else {
				beaconResponse = HttpClient.sendGet(beaconUrl, logger, appInfo, false);
			}

			logger.logDebug(Constants.LOG_TAG, "beacon return_code=" + beaconResponse.statusCode + ", type=" + (this.usePost ? "POST" : "GET"));
		}
	}
}
