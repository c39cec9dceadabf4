package com.torraria.pixel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChromiumStub.Feature.class, ChromiumStub.Compat.class, ChromiumStub.Provider.class, ChromiumStub.Workers.class})
public class PixelTransportTest {
    private static final String REFUSED = "请求格式无效或同时请求过多";
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void close() throws Exception {
        if (!activity.get().isDestroyed())
            activity.destroy();
        server.shutdown();
    }

    /** The page calls PixelTransport; the bridge's parser takes unquoted names. */
    private static void send(String method, String options) {
        ChromiumStub.post("{type:'message',callbackId:'" + method + "',pluginId:'PixelTransport',methodName:'" + method + "',options:" + options + "}");
    }

    private void start(String id, String options) {
        send("start", "{id:'" + id + "',url:'" + server.url("/") + "'" + options + "}");
    }

    /** The next reply's data, or its error when the call was rejected. */
    private static JSONObject reply() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = ChromiumStub.replies.poll(20, TimeUnit.MILLISECONDS);
            if (reply != null) {
                JSONObject message = new JSONObject(reply);
                JSONObject data = message.optJSONObject(message.getBoolean("success") ? "data" : "error");
                return data == null ? new JSONObject() : data;
            }
        }
        throw new AssertionError("no reply");
    }

    @Test
    public void streamsRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("pixel tavern").addHeader("Set-Cookie", "s=1").addHeader("X-Reply", "yes"));
        start("request-00000001", ",method:'post',headers:{Cookie:'c=1',Host:'evil','X-Key':'k'},bodyBase64:'aGVsbG8='");

        JSONObject headers = reply();
        assertEquals("headers", headers.getString("type"));
        assertEquals(200, headers.getInt("status"));
        assertEquals("yes", headers.getJSONObject("headers").getString("X-Reply"));
        assertFalse(headers.getJSONObject("headers").has("Set-Cookie"));
        String body = "";
        for (JSONObject chunk = reply(); !chunk.getString("type").equals("end"); chunk = reply()) {
            assertEquals("chunk", chunk.getString("type"));
            body += new String(Base64.decode(chunk.getString("data"), Base64.DEFAULT));
        }
        assertEquals("pixel tavern", body);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("hello", request.getBody().readUtf8());
        assertEquals("k", request.getHeader("X-Key"));
        assertNull(request.getHeader("Cookie"));
        assertEquals(server.getHostName() + ":" + server.getPort(), request.getHeader("Host"));
    }

    @Test
    public void rejectsBadInput() throws Exception {
        // A later key overrides an earlier one.
        for (String options : new String[] {",url:'ftp://localhost/'", ",url:'http://user:pass@localhost/'", ",id:'short'",
                ",method:'TRACE'", ",method:'POST',bodyBase64:'a'"}) {
            start("request-00000001", options);
            assertEquals(options, REFUSED, reply().getString("message"));
        }
        assertEquals(0, server.getRequestCount());

        // The server never answers, so these stay active.
        for (int i = 10; i < 34; i++)
            start("request-000000" + i, "");
        send("cancel", "{id:'request-unknown'}");
        assertEquals("none of the 24 refused", 0, reply().length());
        start("request-00000010", "");
        assertEquals(REFUSED, reply().getString("message"));
        start("request-00000034", "");
        assertEquals(REFUSED, reply().getString("message"));
    }

    @Test
    public void returnsRedirectWithoutCookiesAndConnectionError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/elsewhere").addHeader("Set-Cookie", "s=1"));
        server.enqueue(new MockResponse());
        for (int status : new int[] {302, 200}) {
            start("request-0000000" + status, "");
            assertEquals(status, reply().getInt("status"));
            assertEquals("end", reply().getString("type"));
        }
        server.takeRequest();
        assertNull(server.takeRequest().getHeader("Cookie"));

        send("start", "{id:'request-00000001',url:'http://localhost:1/'}");
        JSONObject error = reply();
        assertEquals("error", error.getString("type"));
        assertEquals("网络连接失败，请检查接口地址与网络", error.getString("message"));
    }

    @Test
    public void cancelEndsRunningStream() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1 << 20])).throttleBody(1024, 1, TimeUnit.SECONDS));
        start("request-00000001", "");
        assertEquals("headers", reply().getString("type"));
        send("cancel", "{id:'request-00000001'}");
        for (int replies = 0; !reply().optString("type").equals("error"); replies++)
            assertTrue("the stream goes on", replies < 5);
    }

    @Test
    public void destroyCancelsActiveRequests() throws Exception {
        start("request-00000001", "");
        server.takeRequest();
        activity.destroy();
        JSONObject error = reply();
        assertEquals("error", error.getString("type"));
        assertEquals("请求已取消", error.getString("message"));
    }
}
