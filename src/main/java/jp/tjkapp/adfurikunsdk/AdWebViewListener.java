package jp.tjkapp.adfurikunsdk;

/**
 * What a banner layout hears of its ad views. It is also what an ad controller reports to: a load
 * success is onLoaded and a failure onError.
 */
interface AdWebViewListener extends AdWebView.AdWebViewListener {
    void onLoaded(AdWebView view);

    void onStarted(AdWebView view);

    void onFinished(AdWebView view);

    void onError(AdWebView view);

    @Override
    default void onLoadSuccess(AdWebView view) {
        onLoaded(view);
    }

    @Override
    default void onLoadFailed(AdWebView view) {
        onError(view);
    }

    @Override
    default void onClick(AdWebView view) {
    }

    @Override
    default void onClose(AdWebView view) {
    }
}
