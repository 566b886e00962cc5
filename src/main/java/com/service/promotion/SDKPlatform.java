/*
 * Holds the promotion server URL templates and a process-wide publish flag, and builds the
 * hot-game URL by filling its template with the theme type from PSServicesHelper and the current
 * app's package name.
 */
package com.service.promotion;

import android.content.Context;

import com.service.promotion.service.PSServicesHelper;
import com.service.promotion.util.apk.ApkUtil;

public class SDKPlatform {
    private static final String SERVER_URL_HOT_GAME = "http://www.promohost.example/game/?theme=%s&currentpn=%s";
    public static final String SERVERURL = "http://www.promohost.example/services";
    public static final String SERVER_URL_TOPAPP = "http://www.promohost.example/topapp.aspx?currentpn=%s&itemid=%d&theme=%s";
    public static final String DEFAULT_ASSETS_SKIP_BUTTON_NAME = "default_splash_window_skip_btn_bg.png";
    public static String ASSETS_FILE_NAME_TEST_JSON = "test_json";
    /**
     * Static, so all callers in the process share this flag; it stays true until setPublishState
     * changes it.
     */
    private static boolean sPublish = true;

    public static boolean getPublishState() {
        return sPublish;
    }

    public static void setPublishState(boolean isPublish) {
        sPublish = isPublish;
    }

    public static String getHotGameUrl(Context context) {
        return String.format(SERVER_URL_HOT_GAME, PSServicesHelper.getTopAppThemeType(), ApkUtil.getPackageName(context));
    }
}
