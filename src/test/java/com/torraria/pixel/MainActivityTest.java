package com.torraria.pixel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Object screen(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void assertPrompt(MainActivity activity) {
        assertNull(activity.getBridge());
        assertTrue(((TextView) screen(activity)).getText().toString().startsWith("请先更新 Android System WebView"));
    }

    @Test
    public void oldWebViewShowsUpdatePrompt() {
        assertPrompt(launch());
    }

    @Test
    @Config(shadows = ChromiumStub.Feature.class)
    public void refusedJavascriptInterfaceShowsUpdatePrompt() {
        MainActivity activity = launch();
        assertPrompt(activity);
        SecureWebView webView = new SecureWebView(activity, null);
        webView.addJavascriptInterface(this, "other");
        assertNull(shadowOf(webView).getJavascriptInterface("other"));
    }

    @Test
    @Config(shadows = {ChromiumStub.Feature.class, ChromiumStub.Compat.class, ChromiumStub.Provider.class, ChromiumStub.Workers.class})
    public void modernWebViewRunsBridgeOnSecureWebView() {
        Bridge bridge = launch().getBridge();
        assertTrue(bridge.getWebView() instanceof SecureWebView);
        assertSame(bridge.getWebView(), bridge.getActivity().findViewById(R.id.webview));
        assertEquals("PixelTransport", bridge.getPlugin("PixelTransport").getId());
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals(false, ChromiumStub.debugging);

        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        assertEquals(true, ChromiumStub.debugging);
    }
}
