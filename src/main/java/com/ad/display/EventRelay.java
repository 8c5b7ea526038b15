/*
 * Forwards show, hide and close to the one listener stored by setListener. Each dispatch calls the
 * field directly, so setListener must run first.
 */
package com.ad.display;

/**
 * イベントの配信用POJO
 */
public class EventRelay {

    private AdEventListener listener;

    /**
     * 表示開始イベントの配信
     */
    public void dispatchShow(){
        listener.onShow();
    }
    /**
     * 画面非表示イベントの配信
     */
    public void dispatchHide(){
        listener.onHide();
    }
    /**
     * 画面閉じるイベントの配信
     */
    public void dispatchClose(){
        listener.onClose();
    }

    /**
     * リスナ登録用アクセサ
     * @param listener
     */
    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

}
