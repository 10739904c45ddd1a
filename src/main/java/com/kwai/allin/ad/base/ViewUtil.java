/*
 * Reads screen sizes from the display and the resource metrics, converts pixels to dp, and finds
 * resource ids by name in the app's own package.
 */
package com.kwai.allin.ad.base;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes and resource ids looked up by name.
 */
public class ViewUtil {

    public static Point getRealScreenSize(Context context) {
        Point p = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize gives the whole display with the system bars included, so it can be larger
        // than the metrics width and height below.
        wm.getDefaultDisplay().getRealSize(p);
        return p;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int px2dip(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest value: 100 px at density 1.5 gives
        // 66.67 + 0.5 = 67.17, so 67.
        return (int) (px / scale + 0.5f);
    }

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier returns 0 when the package has no resource of that name and type, so
        // callers must check for 0, as ResourceManager does.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }
}
