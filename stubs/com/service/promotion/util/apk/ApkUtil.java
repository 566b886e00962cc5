/*
 * Stand-in for the promotion SDK's APK helper (an ad/promotion SDK that is not rebuilt here).
 */
package com.service.promotion.util.apk;

import android.content.Context;

public class ApkUtil {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
