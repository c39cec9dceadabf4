/*
 * Stops JavaScript interfaces from being added to this WebView: the name "androidBridge" throws a
 * SecurityException, and any other name is ignored without being registered.
 */
package com.torraria.pixel;

import android.content.Context;
import android.util.AttributeSet;

import com.getcapacitor.CapacitorWebView;

public final class SecureWebView extends CapacitorWebView {
    public SecureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void addJavascriptInterface(Object object, String name) {
        if ("androidBridge".equals(name))
            throw new SecurityException("A modern Android System WebView is required");
    }
}
