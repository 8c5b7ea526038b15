/*
 * Shows an untitled, non-cancelable dialog that holds only a spinner over a transparent, undimmed
 * window, and locks the activity's orientation while it is shown. One static Dialog is shared:
 * show replaces the reference with a new dialog, and hide dismisses whichever dialog it holds and
 * releases the lock. show also schedules a check after AdConfig.timeoutInterval msec. That check
 * makes a dialog that is still showing cancelable and hides it only when showGrayBack is "TRUE".
 */
package com.ad.display;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

class LoadingDialog
	{
		private static Dialog dialog = null;
		
		/*
			*ダイアログ表示
			
			*タイムアウト時の処理を設定する
			
			*表示中は画面の向きを固定する
		*/
		static void show(Activity activity)
		{
			// インジケーターを表示させます。
			AdCacheUtil.logMessage("プログレスバー表示をします。", LogLevel.INFO);
			LoadingDialog.dialog = new Dialog(activity);
			LoadingDialog.dialog.setCancelable(false);
			LoadingDialog.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LoadingDialog.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Passing FLAG_DIM_BEHIND as the mask with a value of 0 clears dimming, so the screen
			// behind stays visible.
			LoadingDialog.dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			 // ダイアログ内のプログレスバーです。
			ProgressBar pb = new ProgressBar( activity );
			dialog.setContentView(pb);
			dialog.show();
			
			LoadingDialog.scheduleDismiss(AdConfig.timeoutInterval);
			
			if (activity != null)
			{
				InterstitialController.lockOrientation(activity, true);
			}
		}

		
		/*
			*ダイアログを消す処理
			
			*引数に指定したActivity画面の向きをもとに戻す為に設定を戻す
		 */
		static void hide(Activity activity)
		{
			AdCacheUtil.logMessage("プログレスバーを非表示にします。", LogLevel.INFO);
			dialog.dismiss();

			if(activity != null)
			{
				// ユーザーの画面の向きをもとに戻す。
				InterstitialController.lockOrientation(activity, false);
			}

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
				}
			});
		}

		
		/*
			*一定時間経過後のタイムアウト処理
			
			*タイマーの設定
		 */
		private static void scheduleDismiss(long delayMillis)
		{
			// Handler() binds to the calling thread's Looper, so show must run on a thread that
			// has one.
			final Handler delayHandler = new Handler();
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					/*
						*ダイアログ最終チェック
					*/
					if( (dialog != null) && dialog.isShowing() )
					{
						Activity activity = AdCacheUtil.toActivity(dialog.getContext());
						// After the timeout the user can cancel the dialog even when it isn't
						// hidden here.
						dialog.setCancelable(true);

						// showGrayBackがTRUEの場合のみ非表示にする
						if("TRUE".equals(AdConfig.showGrayBack) ) {
							LoadingDialog.hide(activity);
						}
					}
				}
			}, delayMillis);
		}
	}
