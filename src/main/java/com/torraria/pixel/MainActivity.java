/*
 * Hosts the Capacitor web app, registering the PixelTransport plugin before the bridge starts.
 * Loading the web content needs WebView's web message listener feature. When that feature is
 * missing, or loading throws a SecurityException, the activity shows a plain text message instead.
 * Web contents debugging is enabled only on debuggable builds.
 */
package com.torraria.pixel;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge, or it would not know
        // this plugin.
        registerPlugin(PixelTransportPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void load() {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                throw new SecurityException();
            super.load();
            // Turned on only when the build is debuggable, so release builds keep debugging off.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (SecurityException ignored) {
            // The message asks the user to update Android System WebView before opening the app.
            TextView prompt = new TextView(this);
            prompt.setText("请先更新 Android System WebView，再打开像素酒馆。旧版网页容器无法安全运行角色卡。");
            prompt.setPadding(48, 96, 48, 48);
            prompt.setTextSize(18);
            setContentView(prompt);
        }
    }
}
