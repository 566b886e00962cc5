/*
 * Static helpers that read package facts through the PackageManager: another app's icon by package
 * name, and the calling app's own package name and display label.
 */
package com.game.bubbleblast.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Package information read from the PackageManager.
 */
public class Utils {

    /**
     * Returns null when no package of that name is installed.
     */
    public static Drawable getAppIconDrawable(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // The label comes back as a CharSequence that may carry styling; toString keeps only its
        // text.
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
