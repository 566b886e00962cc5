/*
 * Stand-in for the promotion service's helper (an ad/promotion SDK that is not rebuilt here).
 * It answers the theme of the promotion pages with the service's default theme.
 */
package com.service.promotion.service;

public class PSServicesHelper {
    private static final String DEFAULT_THEME = "blue";

    public static String getTopAppThemeType() {
        return DEFAULT_THEME;
    }
}
