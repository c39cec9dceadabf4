/*
 * Runs HTTP requests for the web layer through OkHttp and streams each response back as several
 * results on one kept-alive callback. The results come in order: a headers message, any number of
 * base64 body chunks, then an end or error message. The active map is shared by start, the OkHttp
 * callbacks, cancel and handleOnDestroy, so a caller-chosen id can cancel its own request.
 */
package com.torraria.pixel;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@CapacitorPlugin(name = "PixelTransport")
public final class PixelTransportPlugin extends Plugin {
    /**
     * No cookies are stored or sent, and redirects are not followed, so a 3xx reaches the caller
     * as is; callTimeout caps the whole exchange at 15 minutes, streaming included.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.MINUTES)
        .build();

    /**
     * Entries are removed with remove(id, request), so a finished request never evicts a newer one
     * that reuses its id.
     */
    private final Map<String, Call> active = new ConcurrentHashMap<>();

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void start(final PluginCall call) {
        final String id = call.getString("id", "");
        try {
            HttpUrl url = HttpUrl.parse(call.getString("url", ""));
            // Rejects URLs HttpUrl cannot parse, URLs carrying a username or password, and ids
            // that are not 16–80 letters, digits or hyphens; a missing id falls back to "" and
            // fails here.
            if (url == null || !url.username().isEmpty() || !url.password().isEmpty() || !id.matches("[a-zA-Z0-9-]{16,80}"))
                throw new IllegalArgumentException();
            // Uppercased with Locale.ROOT, so "post" is accepted as POST.
            String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
            if (!method.matches("GET|HEAD|POST|PUT|PATCH|DELETE|OPTIONS"))
                throw new IllegalArgumentException();

            Request.Builder builder = new Request.Builder().url(url);
            JSObject headers = call.getObject("headers", new JSObject());
            Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Cookie, Host and Content-Length are dropped, since OkHttp derives Host from the
                // URL and the length from the body.
                if (!name.equalsIgnoreCase("Cookie") &&
                    !name.equalsIgnoreCase("Host") &&
                    !name.equalsIgnoreCase("Content-Length"))
                    builder.header(name, headers.getString(name));
            }

            String payload = call.getString("bodyBase64");
            // 55,924,056 is the base64 length of 40 MiB (41,943,040 bytes: 13,981,014 groups × 4
            // chars), so oversized payloads are refused before decoding; malformed base64 throws
            // and is rejected.
            if (payload != null && payload.length() > 55_924_056)
                throw new IllegalArgumentException();
            byte[] body = payload == null ? new byte[0] : Base64.decode(payload, Base64.DEFAULT);
            if (body.length > 41_943_040)
                throw new IllegalArgumentException();
            // GET and HEAD get no body, since OkHttp refuses one on them; other methods send the
            // body, possibly empty, with no media type of their own.
            RequestBody requestBody = method.equals("GET") || method.equals("HEAD") ? null :
                RequestBody.create(body, null);

            Call request = client.newCall(builder.method(method, requestBody).build());
            // The size is read after insertion, so a 25th concurrent request is refused; the
            // two-argument remove undoes only this insertion.
            if (active.putIfAbsent(id, request) != null || active.size() > 24) {
                active.remove(id, request);
                throw new IllegalStateException();
            }
            // Keeping the call alive lets the resolve calls below each reach the same JS callback.
            call.setKeepAlive(true);

            request.enqueue(new Callback() {
                @Override public void onFailure(Call request, IOException error) {
                    sendError(call, request.isCanceled() ? "请求已取消" : "网络连接失败，请检查接口地址与网络");
                    active.remove(id, request);
                }

                @Override public void onResponse(Call request, Response response) {
                    try (response) {
                        JSObject responseHeaders = new JSObject();
                        // Set-Cookie is withheld; response.header returns only the last value, so
                        // a repeated header collapses to one entry.
                        for (String name : response.headers().names())
                            if (!name.equalsIgnoreCase("Set-Cookie"))
                                responseHeaders.put(name, response.header(name));

                        JSObject headers = new JSObject();
                        headers.put("type", "headers");
                        headers.put("status", response.code());
                        headers.put("headers", responseHeaders);
                        call.resolve(headers);

                        if (response.body() != null) {
                        try (InputStream input = response.body().byteStream()) {
                            byte[] buffer = new byte[16 * 1024];
                            // Each read of up to 16 KiB becomes one chunk message; the loop stops
                            // early once the request is cancelled.
                            while (!request.isCanceled()) {
                                int read = input.read(buffer);
                                if (read == -1)
                                    break;
                                JSObject chunk = new JSObject();
                                chunk.put("type", "chunk");
                                chunk.put("data", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                                call.resolve(chunk);
                            }
                        }
                        }

                        // Cleared before the last resolve so this end or error message is the
                        // final result.
                        call.setKeepAlive(false);
                        JSObject end = new JSObject();
                        end.put("type", request.isCanceled() ? "error" : "end");
                        end.put("message", "请求已取消");
                        call.resolve(end);
                    } catch (Exception ignored) {
                        sendError(call, "响应中断，请重试");
                    } finally {
                        active.remove(id, request);
                    }
                }
            });
        } catch (Exception ignored) {
            // Every validation failure, size limit or concurrency refusal ends in this single
            // rejection.
            call.reject("请求格式无效或同时请求过多");
        }
    }

    private void sendError(PluginCall call, String message) {
        call.setKeepAlive(false);
        JSObject error = new JSObject();
        error.put("type", "error");
        error.put("message", message);
        call.resolve(error);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // An unknown id still resolves, so repeated cancels are harmless.
        Call request = active.remove(call.getString("id", ""));
        if (request != null)
            request.cancel();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        for (Call request : active.values())
            request.cancel();
        active.clear();
        // The dispatcher's executor is shut down after all calls are cancelled.
        client.dispatcher().executorService().shutdown();
        super.handleOnDestroy();
    }
}
