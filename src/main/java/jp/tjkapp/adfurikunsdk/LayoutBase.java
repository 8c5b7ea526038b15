/*
 * Base frame layout that owns banner ad controllers and rotates which controller's web view is
 * visible. Setting an app key rebuilds the controllers and queues fetchRunnable on a private
 * worker thread. That runnable loads the ad config, retries while it is missing or expired, and
 * passes it to each controller before resuming it. nextAd starts changeRunnable on the main
 * handler, which calls changeAdView up to 20 times, 500 ms apart, until a ready controller can be
 * shown or swapped in; the busy flag blocks overlapping runs. onPause stops both loops, and
 * onDestroy also destroys the controllers and quits the worker looper.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public abstract class LayoutBase extends FrameLayout {
	protected Context context;

	protected Animation inAnimation;
	protected Animation outAnimation;

	protected int layoutType;
	protected String appKey;
	private TextView debugTextView;
	protected int backgroundColor;
	protected int lastBackgroundColor;
	protected Handler mainHandler;
	protected Handler workHandler;

	private AdWebViewListener listener;
	/**
	 * Cycle time in milliseconds, replaced by the ad config's cycleTime once an ad is shown.
	 */
	protected long intervalMillis;
	protected boolean shouldRefresh = true;
	protected ArrayList<BannerAdController> controllers;
	protected AdConfig currentInfo;
	/**
	 * True while a changeRunnable chain is pending; it is cleared when that chain ends or when the
	 * layout is paused or destroyed.
	 */
	private boolean busy;
	protected boolean twoAds;

	protected AdfurikunLogger logger;

	protected boolean infoFlag;
	protected boolean paused;
	protected boolean hasDisplayed;
	
	protected InfoLoader infoLoader;	
	
	// Viewのアクションを受け取るリスナー用変数
	protected final AdWebViewListener childListener = new AdWebViewListener() {
		@Override
		public void onLoaded(final AdWebView view) {
			if (listener != null) {
				listener.onLoaded(view);
			}
		}
		@Override
		public void onStarted(final AdWebView view) {}
		@Override
		public void onFinished(final AdWebView view) {}
		@Override
		public void onError(final AdWebView view) {
			if (listener != null) {
				listener.onError(view);
			}
		}
	};

	private int failCount = 0;
	/**
	 * Runs on workHandler and, unless paused, reposts itself while the config is missing or
	 * expired. A success resets failCount. If an older currentInfo exists, controllers are still
	 * given it and resumed even when this fetch failed, unless paused.
	 */
	private Runnable fetchRunnable = new Runnable() {
		@Override
		public void run() {
			AdConfig info = infoLoader.getAdConfig(appKey);
			if ((info == null) || (info.isExpired())) {
				failCount++;
				// The first nine consecutive failures retry after 1 s; from the tenth (failCount
				// 10) the delay becomes 30 s.
				int fetchRetryMills = (failCount < 10) ? 1000 : 30000;
				Log.e(Constants.LOG_TAG, "GetInfoが無いか期限切れ");
				if (!paused) {
					workHandler.postDelayed(this, fetchRetryMills);
				}
			} else {
				failCount = 0;
				currentInfo = info;
			}

			// 広告ソースがある
			synchronized (LayoutBase.this) {
				if (!paused && (currentInfo != null) && (controllers.size() > 0)) {
					for (BannerAdController c : controllers) {
						c.setAdConfig(currentInfo);
						c.setViewSize(getWidth(), getHeight());
						c.resume();
					}
				}
			}
		}
	};


	public LayoutBase(final Context context, final int layoutType) {
		super(context);

		this.context = context;
		init(layoutType);
	}

	/**
	 * This constructor has no layout type of its own, so WRAP_CONTENT is stored as layoutType.
	 */
	public LayoutBase(final Context context, final boolean twoAd) {
		super(context);

		this.context = context;
		this.twoAds = twoAd;
		init(FrameLayout.LayoutParams.WRAP_CONTENT);
	}

	private void init(int layoutType) {
		this.layoutType = layoutType;
		// Starts empty so nextAd does nothing until a key is set, and so the equals check in
		// setAdfurikunAppKey has a non-null receiver.
		appKey = "";

		infoLoader = new InfoLoader(context);

		logger = AdfurikunLogger.getInstance(context);

		// Bound to the looper of the constructing thread, which is where changeRunnable and the
		// controllers' main-thread work run.
		mainHandler = new Handler();
		// Each layout gets its own worker thread; onDestroy quits its looper.
		HandlerThread thread = new HandlerThread("adfurikun_layout_"
				+ String.valueOf(new Date().getTime()));
		thread.start();
		workHandler = new Handler(thread.getLooper());

		controllers = new ArrayList<BannerAdController>();

		intervalMillis = Constants.DEFAULT_CYCLE_TIME_MILLIS;

		backgroundColor = Color.BLACK;
		lastBackgroundColor = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		setClickable(true);
	}
	
	protected void reload(){
		// The order matters: old views are detached first, new ad views are added, subclass views
		// are layered above them, and the debug label is brought to the top last.
		detachViews(controllers);		
		createAdViews(controllers);
		initViews();
		setupDebugTextView();
	}

	/**
	 * Called once the ad views exist, so that a subclass adds its own views over them.
	 */
	protected void initViews() {
	}
	
	// 広告表示画面の配置を変更する
	private void detachViews(ArrayList<BannerAdController> cs){
		// Only controllers whose view still has a parent are reset. An exception is logged, and
		// the loop moves on to the rest.
		if (cs != null && !cs.isEmpty()){
			for (BannerAdController c : cs) {
				try {
					AdWebView adView = c.adView;
					ViewGroup parent = (ViewGroup) adView.getParent();
					if (parent != null) {
						parent.removeView(adView);
						adView.setVisibility(View.INVISIBLE);
						c.reset();
					}
				} catch (Exception e) {
					logger.logVerbose(Constants.LOG_TAG, e.getMessage());
				}
			}
		}else{
			return;
		}
	}

	abstract protected LayoutParams getAdLayoutParams();

	private void createAdViews(ArrayList<BannerAdController> cs){
		if(cs == null){
			cs = new ArrayList<BannerAdController>();
		}else if(!cs.isEmpty()){
			cs.clear();
		}
		
		// One controller is created when twoAds is true, otherwise two.
		int viewCount = (twoAds) ? 1 : 2;
		for (int i = 0; i < viewCount; i++) {			
			BannerAdController controller = new BannerAdController(context);
			controller.setAdKey(appKey);
			controller.setMainHandler(mainHandler);
			controller.setWorkHandler(workHandler);
			controller.setListener(childListener);
			// New views start invisible, so changeAdView alone decides which one appears.
			controller.adView.setVisibility(View.INVISIBLE);
			addView(controller.adView, getAdLayoutParams());
			cs.add(controller);
		}
	}

	// テストモードであればデバッグ情報を追加
	private void setupDebugTextView() {
		if (logger.isTestMode()) {
			if (debugTextView == null) {
				// Padding is 16 dp in pixels; at a density of 2.0 that is 32 px on each side.
				float fontsize = 16.0f * getResources().getDisplayMetrics().density;
				LayoutParams params = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				debugTextView = new TextView(context);
				debugTextView.setTextSize(16.0f);
				debugTextView.setPadding((int) fontsize, 0, (int) fontsize, 0);
				addView(debugTextView, params);
			}
			debugTextView.bringToFront();
		} else {
			// Outside test mode the reference is dropped, so updateDebugText does nothing.
			debugTextView = null;
		}
	}

	public synchronized void setAdfurikunAppKey(String appKey) {
		// Setting the same key again returns early, with no rebuild and no fetch.
		if (this.appKey.equals(appKey)) {
			return;
		}
		this.appKey = appKey;
		reload();
		// The fetch is sent to the worker only after messages already queued on the main handler
		// have run.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				workHandler.post(fetchRunnable);
			}
		});
		updateDebugText("default", Color.YELLOW, Color.parseColor("#FFCC00"));
	}

	// 次の広告を再生
	private int changeCount = 0;
	private Runnable changeRunnable = new Runnable() {
		@Override
		public void run() {

			if (paused) {
				busy = false;
				return;
			}

			// changeCount goes 0 to 19 across the calls, so changeAdView runs at most 20 times
			// (about 9.5 s with 500 ms gaps). The 21st run just clears busy.
			if (changeCount > 19) {
				busy = false;
				return;
			}
			changeCount++;
			changeAdView();
		}
	};

	public synchronized void nextAd() {
		logger.logVerbose("LayoutBase", "call nextAd");

		// 多重呼び出し禁止
		if (busy) {
			logger.logVerbose("LayoutBase", "call nextAd 多重実行禁止！");
			return;
		}

		if (TextUtils.isEmpty(appKey)) {
			logger.logVerbose("LayoutBase", "call nextAd 広告枠IDがない");
			return;
		}

		busy = true;
		changeCount = 0;
		// Any pending change is cancelled before posting, so only one chain runs.
		mainHandler.removeCallbacks(changeRunnable);

		// 交換処理登録
		logger.logVerbose("LayoutBase", "call nextAd 交換を実行登録");
		mainHandler.post(changeRunnable);
	}

	private void changeAdView() {
		logger.logVerbose("LayoutBase", "start changeAdView");
		if (!busy) {
			logger.logVerbose("LayoutBase", "start changeAdView 重複実行禁止");
			return;
		}

		int delayMillis = 1;
		BannerAdController visibleController = null;
		BannerAdController invisibleController = null;
		
		// 表示中のAdViewを取得
		for (BannerAdController c : controllers) {
			if (c.isAdVisible()) {
				if(visibleController == null){
					visibleController = c;
					continue;
				}
			}

			// 非表示のAdViewを取得
			if (!c.isAdVisible()) {
				if(invisibleController == null){
					invisibleController = c;
				}
			}
		}

		// まだ表示していないController
		if (visibleController == null) {
			logger.logVerbose("LayoutBase", "start changeAdView まだ表示しているControllerがない");

			BannerAdController bc = null;
			for(BannerAdController c : controllers){
				if(c.canShow()){
					logger.logVerbose("LayoutBase", "start changeAdView 準備完了のControllerがあった");
					bc = c;
					break;
				}
			}

			// With nothing visible yet, the first ready controller is shown without animation, and
			// its config sets the layout's style.
			if (bc != null) {
				bc.show(null);
				delayMillis = -1;
				hasDisplayed = true;

				// レイアウトのスタイル変更
				setupLayoutOtherInfo(bc.adConfig);
				setDebugTxtOnDisplayedView(bc);
			}
		} else {
			logger.logVerbose("LayoutBase", "start changeAdView 表示済みControllerがあった");
			if (invisibleController == null || !invisibleController.canShow()) {
				logger.logVerbose("LayoutBase", "start changeAdView 非表示Controllerの広告の準備ができていない");
			}else{
				logger.logVerbose("LayoutBase", "start changeAdView 切り替え実行");
				visibleController.hide(outAnimation);
				invisibleController.show(inAnimation);
				setDebugTxtOnDisplayedView(invisibleController);
				delayMillis = -1;
			}
		}

		// delayMillis is only a flag here: 1 means retry after a fixed 500 ms, and -1 means a view
		// was shown and the chain ends.
		if (delayMillis >= 0) {
			mainHandler.postDelayed(changeRunnable, 500);
			logger.logVerbose("LayoutBase", "start changeAdView 再試行を登録");
		} else {
			busy = false;
			logger.logVerbose("LayoutBase", "start changeAdView 交換タスク終了");
		}
	}

	// レイアウトのその他のスタイルを変更する
	private void setupLayoutOtherInfo(AdConfig adConfig) {
		if(adConfig == null){
			return;
		}
		
		// 背景色設定
		backgroundColor = TextUtils.isEmpty(adConfig.bgColor)?Color.TRANSPARENT:Color.BLACK;
		if (backgroundColor != Color.TRANSPARENT) {
			try {
				int bg = Integer.parseInt(adConfig.bgColor, 16);
				// Forces full alpha; for example, "FF0000" parses to 0xFF0000 and becomes
				// 0xFFFF0000.
				backgroundColor = (0xff000000 | bg);
			} catch (NumberFormatException e) {
				// 黒色をセットしておく
			}
		}

		infoFlag = adConfig.taOff;
		// The 1000L keeps the multiplication in long arithmetic; cycleTime 30 gives 30000 ms.
		intervalMillis = adConfig.cycleTime * 1000L;

		try {
			// lastBackgroundColor starts at 0, which equals Color.TRANSPARENT, so a transparent
			// first config never calls setBackgroundColor.
			if (lastBackgroundColor != backgroundColor) {
				setBackgroundColor(backgroundColor);
				lastBackgroundColor = backgroundColor;
				logger.logVerbose("LayoutBase", "背景色を変更した: "+lastBackgroundColor+" -> "+backgroundColor);
			}
		} catch (Exception e) {
			logger.logVerbose("LayoutBase", "背景色を変更できない？: "+lastBackgroundColor+" -> "+backgroundColor);
			logger.logVerbose(Constants.LOG_TAG, "set background color: "+e.getMessage());
		}
	}

	// 表示中の広告を隠す
	public void hideCurrentAd() {
		// Hides only the first visible controller, with no animation.
		for (BannerAdController bc : controllers) {
			if (bc.isAdVisible()) {
				bc.hide(null);
				break;
			}
		}
	}

	protected void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	protected void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	protected void setOnActionListener(AdWebViewListener listener) {
		this.listener = listener;
	}

	public boolean hasAdAvailable() {
		return AppInfo.check(context, appKey);
	}

	// Controllerを停止させる
	private void pauseControllers() {
		// A null list is replaced with an empty one, and null entries are skipped.
		if (controllers == null) {
			controllers = new ArrayList<BannerAdController>();
		}
		for(BannerAdController c : controllers){
			if(c != null){
				c.pause();
			}
		}
	}
	
	private void destroyControllers(){
		clearControllers(controllers);
	}
	
	// Controllerを停止させる
	private void clearControllers(ArrayList<BannerAdController> cs) {
		if (cs != null && !cs.isEmpty()){
			// removeAllViews removes every child, including the debug label, before each
			// controller is destroyed and the list is emptied.
			removeAllViews();
			for(BannerAdController c : cs){
				c.destroy();
			}
			cs.clear();
		}else{
			return;
		}
	}

	public void onResume() {
		logger.logVerbose("LayoutBase", "call onResume");
		paused = false;
		// Any queued fetch is removed first, so resuming twice does not start two retry chains.
		workHandler.removeCallbacks(fetchRunnable);
		workHandler.post(fetchRunnable);
		mainHandler.post(new Runnable() {

			@Override
			public void run() {

			}
		});
	}

	public void onPause() {
		logger.logVerbose("LayoutBase", "call onPause");
		// paused stops fetchRunnable from reposting and makes a running changeRunnable exit; busy
		// is reset so nextAd can start again after resume.
		paused = true;
		workHandler.removeCallbacks(fetchRunnable);
		pauseControllers();
		mainHandler.removeCallbacks(changeRunnable);
		busy = false;
	}

	public void onDestroy() {
		mainHandler.removeCallbacks(changeRunnable);
		busy = false;
		destroyControllers();
		// After the looper quits, messages posted to workHandler are no longer delivered.
		workHandler.getLooper().quit();
	}

	protected void setDebugTxtOnDisplayedView(BannerAdController controller) {
		AdCondition details = controller.adView.getAdInfoDetail();
		if (details == null) {
			return;
		}
		
		logger.logVerbose("LayoutBase", "adnetworkKey is " + details.adNetworkKey);

		// デバッグ用のため画面に表示されているNetworkIdを変更
		logger.logVerbose("LayoutBase", "debugTxt変更");
		
		// The label is always yellow. Its text is #FFCC00 when the ad view's own
		// setupDebugTextView returns true, and black otherwise.
		if(controller.adView.setupDebugTextView()){
			updateDebugText(details.adNetworkKey, Color.YELLOW, Color.parseColor("#FFCC00"));
		}else{
			updateDebugText(details.adNetworkKey, Color.YELLOW, Color.BLACK);
		}
	}

	private void updateDebugText(final String txt, final int bgcolor, final int textColor) {
		if (debugTextView == null) {
			return;
		}
		
		// A null text is treated as empty, which hides the label with GONE instead of showing a
		// blank box.
		String message = "";
		if(txt != null){
			message = txt;
		}
		
		logger.logVerbose("LayoutBase", "info:" + message + ", bgcolor:" + bgcolor + ", textColor:" + textColor);
				
		debugTextView.setText(message);
		debugTextView.setBackgroundColor(bgcolor);
		debugTextView.setTextColor(textColor);
		if(!TextUtils.isEmpty(message)){
			debugTextView.setVisibility(View.VISIBLE);
		}else{
			debugTextView.setVisibility(View.GONE);
		}		

		try {
			debugTextView.bringToFront();
		} catch (Exception e) {
			logger.logVerbose(Constants.LOG_TAG, e.getMessage());
		}
	}
	
}
