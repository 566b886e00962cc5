/*
 * Checks the promotion page URL: the theme from PSServicesHelper comes first, then the app's
 * package name as currentpn.
 */
package com.service.promotion;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.service.promotion.service.PSServicesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKPlatformTest {
    @Test
    public void hotGameUrlCarriesThemeThenPackageName() {
        Context context = RuntimeEnvironment.getApplication();
        // The package name is a literal, so this only holds while the app runs under that package.
        assertEquals("http://www.promohost.example/game/?theme="
                + PSServicesHelper.getTopAppThemeType() + "&currentpn=com.game.bubble.blast.free",
                SDKPlatform.getHotGameUrl(context));
    }
}
