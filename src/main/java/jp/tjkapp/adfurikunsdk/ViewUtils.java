package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Helpers for views built in code.
 */
class ViewUtils {

    static int generateViewId() {
        return View.generateViewId();
    }

    /** A top-to-bottom gradient from one colour to the other. */
    static Drawable createDrawable(int topColor, int bottomColor) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topColor, bottomColor});
    }

    static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
