/*
 * Static helpers for the ad code. They cover logging gated by AdSdk.logLevel, HTTP GET fetching,
 * cache files in the app's private storage, values kept in the "goodAD" SharedPreferences file,
 * small type and collection conversions, SHA-256 hex digests, the app version name and free space
 * on the data partition. saveCache and fetchUrlContent both obtain their connection from
 * openHttpConnection, which hands back an open connection only for a 200 response and null
 * otherwise. Both methods are static synchronized, so they serialize on the class object. A file
 * written by saveCache is read back by readCacheFile under the same cacheName. Every preference
 * helper opens the same file with MODE_MULTI_PROCESS.
 */
package com.ad.display;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

/**
 * 広告キャッシュユーティリティクラス
 * ログ出力、通信、キャッシュファイル、プリファレンスなどのユーティリティメソッドの集合
 */

class AdCacheUtil {

	static final Object lock = new Object();//排他制御用
	/**
	 * Resolved once when the class loads; getAvailableDiskBytes measures this path.
	 */
	static final String dataDirectory = Environment.getDataDirectory().getPath();


	/**
	 * デバッグログ出力
	 *
	 */
	static void logDebug(String msg) {
		// Shorthand for a DEBUG message with no exception attached.
		logMessage(msg, LogLevel.DEBUG);
	}

	/**
	 * LogCat出力
	 * @param msg logType
	 */
	static void logMessage(String msg, LogLevel logType) {
		logMessage(msg, logType, null);
	}

	/**
	 * LogCat出力
	 * @param msg logType
	 */
	static void logMessage(String msg, LogLevel logType, Exception ex) {
		// Each level is printed only when its own AdSdk.logLevel check passes, and all levels
		// share the "goodAd" tag. INFO is written at verbose priority, while FRAGMENT and DEBUG
		// are both written at debug priority.
		switch (logType) {
			case ERROR:
				if (AdSdk.logLevel.isErrorEnabled()) {
					Log.e("goodAd", msg, ex);
				}
				break;
			case WARN:
				if (AdSdk.logLevel.isWarnEnabled()) {
					Log.w("goodAd", msg, ex);
				}
				break;
			case INFO:
				if (AdSdk.logLevel.isInfoEnabled()) {
					Log.v("goodAd", msg, ex);
				}
				break;
			case FRAGMENT:
				if (AdSdk.logLevel.isFragmentEnabled()) {
					Log.d("goodAd", msg, ex);
				}
				break;
			case DEBUG:
				if (AdSdk.logLevel.isDebugEnabled()) {
					Log.d("goodAd", msg, ex);
				}
				break;
			default:
		}
	}

	/**
	 * query文字列をキーとバリューのMapに変換する
	 * @param query baseとなるquery文字列
	 * @param separator 区切り文字(正規表現)
	 * @return キー名とバリューのMap
	 */
	static HashMap<String, String> parseKeyValuePairs(String query,String separator) {
		// The map is created before the argument check, so a null query or separator gives an
		// empty map rather than null.
		HashMap<String, String> valueMap = new HashMap<String, String>();

		logMessage("HashMap作成:Start.", LogLevel.DEBUG);

		if (query == null || separator == null ) {
			logMessage("引数が異常です。", LogLevel.ERROR);
			return valueMap;
		}

		logMessage("baseとなるQuery文字列 :" + query, LogLevel.DEBUG);

		// 区切り文字で分ける
		String[] pairs = query.split(separator);
		// The separator is a regular expression. For example, "a=1&b=x=y&c" split on "&" gives a=1
		// and b=x=y, and "c" is skipped because it has no "=".
		for (int i = 0; i < pairs.length; i++) {
			// = でキーとバリューとに分けられる
			String[] tag = pairs[i].split("=", 2);
			// どちらかが欠けていれば飛ばす
			if (tag.length <= 1) {
				continue;
			}
			// The split limit of 2 keeps any further "=" inside the value. A repeated key keeps
			// the value of its last occurrence.
			valueMap.put(tag[0], tag[1]);
		}

		logMessage("HashMap作成:End.", LogLevel.DEBUG);

		return valueMap;
	}

	/**
	 * 型がActivityかどうか調べ、ActivityであればそのままActivityに変換して返す
	 * @param targetObj 参照先の型
	 * @return 変換可能であればそのオブジェクト型を返す。そうでない場合nullを返す。
	 */
	static Activity toActivity(Object targetObj) {
		if (targetObj == null) {
			return null;
		} else {
			try {
				// A non-Activity object makes the cast throw ClassCastException, which the catch
				// turns into null.
				return (Activity) targetObj;
			} catch (Throwable e) {
				return null;
			}
		}
	}

	/**
	 * 型がStringかどうか調べ、StringであればそのままStringに変換して返す
	 * @param targetObj 参照先の型
	 * @return 変換可能であればそのオブジェクト型を返す。そうでない場合nullを返す。
	 */
	static String asString(Object targetObj) {
		if (targetObj == null) {
			return null;
		} else {
			try {
				// Same pattern as toActivity: a non-String object comes back as null instead of
				// throwing.
				return (String) targetObj;
			} catch (Throwable e) {
				return null;
			}
		}
	}


	/* HTTPステータスが200以外の場合にスローされる例外 */
	static class HttpStatusException extends Exception {}

	/**
	 * Issues a GET that follows redirects and sends an Accept-Language header and a User-Agent of
	 * Build.DEVICE. Both the connect timeout and the read timeout come from
	 * AdConfig.timeoutInterval. On success the connection is still open, and the caller owns it
	 * and must disconnect it. On any failure the error is logged, the connection is disconnected
	 * and null is returned.
	 */
	private static HttpURLConnection openHttpConnection(String urlStr) {
		int httpStatus = 0;
		HttpURLConnection conn = null;

		try {
			URL imgUrl = new URL(urlStr);

			// 接続
			conn = (HttpURLConnection) imgUrl.openConnection();
			conn.setInstanceFollowRedirects(true);

			conn.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");

			logDebug("Build.DEVICE = " + Build.DEVICE);
			conn.setRequestProperty("User-Agent",  Build.DEVICE);


			conn.setConnectTimeout(AdConfig.timeoutInterval);
			conn.setReadTimeout(AdConfig.timeoutInterval);
			conn.setRequestMethod("GET");
			conn.connect();

			httpStatus = conn.getResponseCode();
			logDebug("HttpStatusCode = " + httpStatus);

			// Only exactly 200 counts as success; any other status, such as 204, takes the failure
			// path.
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				throw new HttpStatusException();
			}
			return conn;
		} catch (HttpStatusException e) {
			logMessage("HTTPStatusが200以外の為(" + httpStatus + ")、例外：" + e, LogLevel.ERROR);
		} catch (MalformedURLException e) {
			logMessage("getHttpURLConnection URLの例外:" + e, LogLevel.ERROR);
		} catch (IOException e) {
			logMessage("Exception:" + e, LogLevel.ERROR);
		} catch (Exception e) {
			logMessage("getHttpURLConnection 想定外の例外:" + e, LogLevel.ERROR);
		}
		// 失敗時は接続を切断してnullを返す
		if (conn != null) {
			conn.disconnect();
		}
		return null;
	}


	/**
	 * URLから取得した内容をキャッシュファイルに保存する
	 * @param loadUrl キャッシュファイルの取得先
	 * @param cacheName 読み出し時に指定するキャッシュファイル名
	 * @param activity ファイルの書き出しに使うアクティビティ
	 * @return 保存に成功した場合true
	 */
	static synchronized boolean saveCache(String loadUrl,String cacheName,Activity activity) {

		// The result is true only if the download finished without the no-ad marker and without
		// any exception, including exceptions thrown while closing streams.
		logMessage("Save Cache : Start", LogLevel.DEBUG);

		logMessage("取得先:" + loadUrl , LogLevel.DEBUG);

		BufferedReader in_buf = null;
		HttpURLConnection conn = null;
		BufferedWriter out_buf = null;

		boolean bFail = false;

		try {

			// 接続
		    conn = openHttpConnection(loadUrl);

			// urlが取得できなかった場合はnullを返してくる
			if (conn == null) {
				logMessage("通信エラーによる異常終了です。", LogLevel.ERROR);
				bFail = true;
				logMessage("Save Cache : End", LogLevel.DEBUG);
				// The finally block still runs here, but nothing has been opened yet, so it has
				// nothing to close.
				return false;
			}

			// URLからキャッシュを取得し書き出し
		    StringBuilder builder = new StringBuilder();
		    // The file is opened with MODE_PRIVATE before any content is read, which replaces an
		    // older file of the same name. If reading fails afterwards, the file is closed without
		    // the builder's content being written.
		    out_buf = new BufferedWriter(new OutputStreamWriter(
					activity.openFileOutput(cacheName,
							Context.MODE_PRIVATE)));
		    in_buf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;

			while((line = in_buf.readLine()) != null) {

				// Empty lines are dropped, and each kept line is written back with a "\n".
				if (line.length() <= 0) continue;

				// 空広告の場合はそこまでの内容を書き出し、失敗扱いとする
				if (line != null && line.startsWith("<!-- NO_AD -->")) {
					logMessage("空広告と判断しました。", LogLevel.INFO);
					InterstitialManager.noAdFlag = true;
					bFail = true;
					break;
				}

				builder.append(line);
				builder.append("\n");
			}
			in_buf.close();
			conn.disconnect();
			// The whole body is buffered in memory and written in one call, after the input and
			// the connection are released.
			out_buf.write(builder.toString());
			out_buf.flush();
			out_buf.close();
			builder.setLength(0);

			logMessage("キャッシュへ書き出し完了", LogLevel.DEBUG);

		} catch (FileNotFoundException e) {
			logMessage("キャッシュへ書き出しでファイル未検出の例外：" + e, LogLevel.ERROR);
			bFail = true;
		} catch (IOException e) {
			logMessage("キャッシュへ書き出しで例外：" + e, LogLevel.ERROR);
			bFail = true;
		} catch (Exception e) {
			logMessage("キャッシュへ書き出しで想定外の例外：" + e, LogLevel.ERROR);
			bFail = true;
		} finally {
			// This repeats the closes for the exception paths; a close that fails here also marks
			// the save as failed.
			if (out_buf != null) {
				try {
					out_buf.close();
				} catch (Throwable _throw) {
					logMessage("out キャッシュファイルの異常終了です。" + _throw, LogLevel.ERROR);
					bFail = true;
				}
			}

			// 接続と読み込みを閉じる
			if (conn != null) {
				conn.disconnect();
			}

			if (in_buf != null) {
				try {
					in_buf.close();
				} catch (Throwable _throw) {
					logMessage("in キャッシュファイルの異常終了です。",LogLevel.ERROR);
					bFail = true;
				}
			}
		}
		logMessage("Save Cache : End", LogLevel.DEBUG);
		return !bFail;
	}

	/**
	 * キャッシュファイルを読み出す
	 * @param cacheName 読み出し先のファイル名
	 * @return 取得した文字列
	 */
	static String readCacheFile(Activity activity, String cacheName) {
		FileInputStream in = null;
		// The method returns an empty string if the file is missing or cannot be read, and never
		// returns null.
		String html = "";
		try {
			// キャッシュファイル読み出し
			in  = activity.openFileInput(cacheName);
			// The buffer is sized from available() on the freshly opened stream, and the bytes are
			// decoded with the platform default charset.
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			html = new String(bytes);
		} catch (FileNotFoundException e) {
			logMessage("ファイルが見つかりません。:" + e, LogLevel.ERROR);
		} catch (IOException e) {
			logMessage("ファイルを開けません。:" + e, LogLevel.ERROR);
		} catch (Exception e) {
			logMessage("異常処理です。:" + e, LogLevel.ERROR);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (Exception e) {
					logMessage("Exception:" + e, LogLevel.ERROR);
				}
			}
		}
		return html;
	}

	/**
	 * URLから取得した内容を改行なしで連結した文字列として返す
	 * @param loadUrl 取得先
	 * @return 取得した文字列。失敗時は空文字
	 */
	static synchronized String fetchUrlContent(String loadUrl) {

		// Lines are joined with no separator and empty lines are dropped, so "a\n\nb\n" becomes
		// "ab". Any failure yields an empty string.
		logMessage("GetQueryString:Start.", LogLevel.DEBUG);

		logMessage("取得先:" + loadUrl , LogLevel.DEBUG);

		BufferedReader in_buf = null;
		HttpURLConnection conn = null;

		// HTML取り込み
		String text= "";

		try {
			// 接続
			conn = openHttpConnection(loadUrl);

			// urlが取得できなかった場合はnullを返してくる
			if (conn != null) {
				// URLからHtmlを取得
			    StringBuilder strBuffer = new StringBuilder();
			    in_buf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				while((line = in_buf.readLine()) != null) {
					if (line.length() <= 0) continue;
					strBuffer.append(line);
				}

				in_buf.close();

				// 代入
				text = strBuffer.toString();

				// HttpURLConnectionもクローズしておく
				conn.disconnect();
				
				logMessage("結果の取得完了", LogLevel.DEBUG);
			} else {
				logMessage("通信エラーによる異常終了です。", LogLevel.ERROR);
			}


		} catch (Exception e) {
			logMessage("Exception:" + e, LogLevel.ERROR);
		} finally {
			// 接続と読み込みを閉じる
			if (conn != null) {
				conn.disconnect();
			}

			if (in_buf != null) {
				try {
					in_buf.close();
				} catch(Throwable _throw) {
					logMessage("異常終了しました。", LogLevel.ERROR);
				}
			}
		}
		// The full fetched text goes into the debug log.
		logMessage("取得した文字列 = " + text , LogLevel.DEBUG);
		return text;
	}

	/**
	 * 文字列配列を永続領域に保存
	 * @param activity 保存先の紐づくアクティビティ
	 * @param key preferenceのキー
	 * @param arrayList 保存する文字列配列
	 * @return 書き込み結果
	 */
	static boolean saveStringList(Activity activity, String key, ArrayList<String> arrayList) {
		// The list is stored as one JSON array string under key; for example, ["a","b"] is stored
		// as ["a","b"]. commit writes synchronously.
		boolean flg = false;

		if (activity == null) {
			logMessage("activityがnullです。", LogLevel.ERROR);
			return false;
		} else if (key == null) {
			logMessage("keyがnullです。", LogLevel.ERROR);
			return false;
		} else if (arrayList == null) {
			logMessage("arrayListがnullです。", LogLevel.ERROR);
			return false;
		}

		try {
			// JSONArray作成
			JSONArray jArray = new JSONArray(arrayList);
			// プリファレンスに保存
			activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS).edit().putString(key, jArray.toString()).commit();
			flg = true;
		} catch (Exception e) {
			logDebug("Exception:" + e);
		}
		return flg;
	}

	/**
	 * 永続領域から予め保存された文字列配列を取得
	 * <br>配列が存在しない場合は新規配列を生成して返す
	 * @param activity 保存先の紐づくアクティビティ
	 * @param key preferenceのキー
	 * @return 取得した文字列配列
	 */
	static ArrayList<String> loadStringList(Activity activity, String key) {
		// The method never returns null. A missing or empty preference gives an empty list. A
		// parse error partway through leaves the elements added before it.
		ArrayList<String> arrayList = new ArrayList<String>();

		if (activity == null) {
			logMessage("Activityがnullです。", LogLevel.ERROR);
			return arrayList;
		} else if (key == null) {
			logMessage("keyがnullです。", LogLevel.ERROR);
			return arrayList;
		}

		JSONArray jArray = null;
		String tempStr  = "";
		try {
			// プリファレンス取得
			SharedPreferences sp = activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS);
			// プリファレンスから抽出
			tempStr = sp.getString(key, "");
			// データがない場合は新規配列を返す
			if (tempStr.length() == 0) return arrayList;
			// JSONArrayに変換
			jArray = new JSONArray(tempStr);
			// 配列にして返す
			for (int i=0; i<jArray.length(); i++) {
				arrayList.add(jArray.getString(i));
			}
		} catch (Exception e) {
			logMessage("Exception:" + e, LogLevel.ERROR);
		}
		return arrayList;
	}

	/**
	 * ArrayListをMapに変換する
	 * @param list 変換するArrayList
	 * @return 変換後マップ
	 */
	static HashMap<String, Object> listToMap (ArrayList<String> list) {
		// The map serves as a set: every string becomes a key with a placeholder value, so
		// duplicates collapse into one key.
		HashMap<String, Object> uuids = new HashMap<String, Object>();
		if (list == null) return uuids;
		for(String uuid : list) {
			uuids.put(uuid, new Object());
		}
		return uuids;
	}

	/**
	 * SetをArrayListに変換する
	 * @param set 変換するSet
	 * @return 変換後のArrayList
	 */
	static ArrayList<String> setToList(Set<String> set) {
		ArrayList<String> list = new ArrayList<String>();
		// A null set gives an empty list rather than null.
		if (set == null) return list;
		list.addAll(set);
		return list;
	}

	/**
	 * CSV形式のString型をMapに変換する
	 * @param csv 変換する文字列
	 * @return 変換後マップ
	 */
	static HashMap<String, Object> csvToMap (String csv) {
		// String.split drops trailing empty parts, so "a,b,,c," yields the keys a, b, "" and c.
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (csv == null) return map;
		String[] array = csv.split(",");
		for(String item : array) {
			map.put(item, new Object());
		}
		return map;
	}

	/**
	 * 渡された期限のエポック秒を返す
	 * @param expire 期限
	 * @return エポック秒
	 */
	static int toUnixSeconds(Date expire) {
		// A null date stands for the current time. Milliseconds are divided down to whole seconds
		// and narrowed to int, so 1,500,000,000,123 ms becomes 1,500,000,000.
		if (expire == null) return (int) (System.currentTimeMillis() / 1000);
		else return (int) (expire.getTime() / 1000);
	}

	/**
	 * Booleanかどうか調べる
	 * @param obj 検査対象物
	 * @return Boolean変換可能であればそのオブジェクト型を返す。そうでない場合Falseを返す。
	 */
	static Boolean asBoolean (Object obj) {
		// A null obj passes the cast and comes back as null; only an object that is not a Boolean
		// yields false.
		try {
			return (Boolean) obj;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * preferenceのglobalなBoolean値を取得
	 * @param key preferenceの保存key
	 * @return Booleanの値
	 */
	static boolean getBooleanPref(Activity activity, String key) {
		if (activity == null) {
			logMessage("activityがnullです。", LogLevel.ERROR);
			return false;
		} else if (key == null) {
			logMessage("keyがnullです。", LogLevel.ERROR);
			return false;
		}
		// If the key has never been stored, the result is false.
		return activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS).getBoolean(key, false);
	}

	/**
	 * Preferenceにboolean値を登録
	 * @param key preferenceの保存key
	 * @param g 保存するboolean値
	 */
	static void putBooleanPref(Activity activity, String key, boolean g){
		if (activity == null) {
			logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		} else if (key == null) {
			logMessage("keyがnullです。", LogLevel.ERROR);
			return;
		}
		// commit writes synchronously on the calling thread.
		activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS).edit().putBoolean(key, g).commit();
	}

	/**
	 * preferenceのstring値を取得
	 * @param key preferenceの保存key
	 * @return preferenceから読み出した文字列。nullは返さず代替に空文字を返す。
	 */
	static String getStringPref(Activity activity, String key) {
		if (activity == null) {
			logMessage("activityがnullです。", LogLevel.ERROR);
			return "";
		} else if (key == null) {
			logMessage("keyがnullです。", LogLevel.ERROR);
			return "";
		}
		// If the key has never been stored, an empty string is returned.
		return activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS).getString(key, "");
	}

	/**
	 * preferenceにstring値を登録
	 * @param key preferenceの保存key
	 * @param s 保存したい文字列
	 */
	static void putStringPref(Activity activity, String key, String s){
		if (activity == null) {
			logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		} else if (key == null) {
			logMessage("keyがnullです。", LogLevel.ERROR);
			return;
		} else if (s == null) {
			logMessage("stringがnullです。", LogLevel.ERROR);
			return;
		}
		// A null value is rejected with a log entry, so nothing is written.
		activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS).edit().putString(key, s).commit();
	}

	/**
	 * preferenceのint値を取得
	 * @param activity アクティビティの指定。nullは不可。
	 * @param key preferenceの保存key
	 * @return intの値
	 */
	static int getIntPref(Activity activity, String key) {
		if (activity == null) {
			logMessage("activityがnullです。", LogLevel.ERROR);
			return 0;
		}
		// If the key has never been stored, the result is 0.
		return activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS).getInt(key, 0);
	}

	/**
	 * preferenceにint値を登録
	 * @param key preferenceの保存key
	 * @param i int値
	 */
	static void putIntPref(Activity activity, String key, int i){
		if (activity == null) {
			logMessage("activityがnullです。", LogLevel.ERROR);
			return;
		} else if (key == null) {
			logMessage("keyがnullです。", LogLevel.ERROR);
			return;
		}
		// Stored with a synchronous commit, like the other put helpers.
		activity.getSharedPreferences("goodAD", Context.MODE_MULTI_PROCESS).edit().putInt(key, i).commit();
	}

	/**
	 * 文字列を連結させる
	 * @return 連結した文字列
	 */
	static String buildTagString() {
		// The int 5 is appended as text, so the result is always "1-2-5".
		String s = ""; //baseになる文字列

		s += "1-";
		s += "2-";
		s += 5;
		return s;
	}

	/**
	 * 文字列からSHA256を生成
	 * @param s 対象文字列
	 * @return 生成済みSHA-256文字列
	 */
	static String sha256Hex(String s)
{
	// The string is encoded with the platform default charset before hashing. Each digest byte
	// becomes two lowercase hex digits, so the result is 64 characters long.
	StringBuffer sb = new StringBuffer();
	MessageDigest sha256 = null;
	try {
		sha256 = MessageDigest.getInstance("SHA-256");
	} catch (NoSuchAlgorithmException e) {
		System.out.println("指定された暗号化アルゴリズムがありません");
	}

	sha256.update(s.getBytes());

	byte[] digest = sha256.digest();

	for (int i = 0; i < digest.length; i++) {
		// Masking with 0xff stops negative bytes from sign-extending: byte -1 gives "ff", not
		// "ffffffff".
		String tmp2 = Integer.toHexString(digest[i] & 0xff);
		// Single-digit values get a leading zero, so byte 10 becomes "0a" and every byte keeps a
		// fixed width.
		if (tmp2.length() == 1) {
			sb.append('0');
			sb.append(tmp2);
		} else {
			sb.append(tmp2);
		}
	}
	return sb.toString();
}

	/**
	 * ViewのContextからActivityを返す
	 * @param view 変換対象View
	 * @return 変換したActivity
	 */
	static Activity getActivityFromView(View view){

		if (view == null) {
			return null;
		}

		// If the view's context is not itself an Activity, toActivity returns null.
		return toActivity(view.getContext());
	}

	/**
	 * Context経由でAndroidManifestからバージョン名を取得
	 * @param context 参照するContext
	 * @return バージョン名。取得できない場合は空文字
	 */
	public static String getAppVersionName(Context context){
	    PackageManager packageManager = context.getPackageManager();
	    String versionName = "";
	    try {
	        // Flag 0 asks for basic package info. A NameNotFoundException leaves the empty string
	        // in place.
	        versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	logMessage("バージョン情報関連の例外:" + e, LogLevel.ERROR);
	    }
	    return versionName;
	}

	/**
	 * Android端末の ROM 空き容量を取得する
	 * @return ROMの空き容量
	 */
	public static long getAvailableDiskBytes() {
		  // -1 means the data directory path was not available.
		  long remained = -1;
		  if (dataDirectory != null) {
		    StatFs sf = new StatFs(dataDirectory);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
		      // Free space is block size times the blocks available to the app, using the long
		      // getters from API 18 onward.
		      remained = sf.getBlockSizeLong() * sf.getAvailableBlocksLong(); // byte
		    } else {
		      // Both int values are widened before multiplying, because 4096 × 1,000,000 =
		      // 4,096,000,000 would overflow an int.
		      remained = (long)sf.getBlockSize() * (long)sf.getAvailableBlocks(); // byte
		    }
		  }
		  return remained;
		}
}
