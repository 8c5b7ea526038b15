package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * BannerView
 */
public class BannerView extends LayoutBase {

	/**
	 * BannerView
	 * @param context
	 * @param top
	 */
	public BannerView(Context context, boolean top) {
		super(context, top);

		// Runs before any subclass field initializers, so overrides must not rely on them.
		setupDebugTextView();
	}
	
	/**
	 * Hook called from the constructor; does nothing here.
	 */
	protected void setupDebugTextView() {
	}

	@Override
	protected FrameLayout.LayoutParams getAdLayoutParams() {
		// Full width, content height.
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	}

}
