package com.torraria.pixel;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts MainActivity as Android does and prints its screen: mvn -B test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void onOldWebView() {
        show();
    }

    @Test
    @Config(shadows = {ChromiumStub.Feature.class, ChromiumStub.Compat.class, ChromiumStub.Provider.class, ChromiumStub.Workers.class})
    public void onCurrentWebView() {
        show();
    }

    private static void show() {
        MainActivity activity = MainActivityTest.launch();
        Object screen = MainActivityTest.screen(activity);
        System.out.println(screen instanceof TextView ? "Screen: " + ((TextView) screen).getText()
            : "Screen: " + screen.getClass().getSimpleName() + " showing " + shadowOf((WebView) screen).getLastLoadedUrl()
                + ", plugin " + activity.getBridge().getPlugin("PixelTransport").getId());
    }
}
