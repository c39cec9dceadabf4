package com.torraria.pixel;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Android System WebView's Chromium provider, which Robolectric lacks: shadows of a
 * current WebView with the web message listener, and the page's side of the androidBridge channel.
 */
public final class ChromiumStub {
    /** What the bridge sent the current page, in order. */
    public static BlockingQueue<String> replies;
    public static Boolean debugging;
    private static WebView view;
    private static WebViewCompat.WebMessageListener listener;

    /** The page's main frame posts a message to androidBridge. */
    public static void post(String message) {
        BlockingQueue<String> page = replies;
        listener.onPostMessage(view, new WebMessageCompat(message), Uri.parse("https://localhost"), true,
            new JavaScriptReplyProxy() {
                @Override public void postMessage(String reply) {
                    page.add(reply);
                }

                @Override public void postMessage(byte[] reply) {
                    page.add(new String(reply));
                }
            });
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        protected static void addWebMessageListener(WebView webView, String name, Set<String> origins,
                WebViewCompat.WebMessageListener messageListener) {
            if ("androidBridge".equals(name)) {
                view = webView;
                listener = messageListener;
                replies = new LinkedBlockingQueue<>();
            }
        }
    }

    @Implements(WebView.class)
    public static class Provider extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "140.0.7339.0";
            return info;
        }

        /** The page also takes the replies that the bridge runs as script. */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            if (script.startsWith("window.Capacitor.fromNative("))
                replies.add(script.substring(28, script.length() - 1));
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                /** Robolectric runs no service worker, so none asks the client. */
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
