package com.ad.display;

import java.util.EventListener;

/**
 * 広告関連イベントリスナー
 */
public interface AdEventListener extends EventListener {
    /**
     * 広告表示開始イベント
     */
    void onShow();

    /**
     * 広告非表示イベント
     */
    void onHide();

    /**
     * 広告削除イベント
     */
    void onClose();
}
