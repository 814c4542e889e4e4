/*
 * Base for the face-service clients: builds the URL from stored preferences, sends the body as
 * JSON POST with the token, and delivers success or failure on the main thread. Subclasses build
 * the body and call post; fail is the single way every error reaches the callback.
 */
package com.quanetia.ai.http.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanetia.ai.AIApplication;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.callback.AIBaseCallback;
import com.quanetia.ai.utils.AISharedPreferencesUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON over HTTP to the face service: the offline server's address while offline mode is on, else
 * the online one. Each request carries the token; each answer has a result code (AIConstant.SUCCESS)
 * and a message, and reaches the callback on the main thread.
 */
abstract class AIBaseService {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by all requests; connect, read and write each time out after AIConstant.TIME_OUT
     * seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(AIConstant.TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(AIConstant.TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(AIConstant.TIME_OUT, TimeUnit.SECONDS)
            .build();
    /**
     * Every callback, success or failure, is posted through this handler, so callers can update
     * views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected static final Gson GSON = new Gson();

    protected static String baseUrl() {
        Context context = AIApplication.getContext();
        String address = AISharedPreferencesUtils.getOfflineState(context)
                ? AISharedPreferencesUtils.getOfflineAddress(context)
                : AISharedPreferencesUtils.getOnlineAddress(context);
        // A single trailing slash is removed because paths start with one: the address "a/" with
        // the path "/face/compare" gives "a/face/compare".
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    protected <T> void post(String path, JsonObject body, final Class<T> type, final AIBaseCallback<T> callback) {
        // The token is added to the caller's own body object, so the object is changed by this
        // call.
        body.addProperty("token", AIConstant.token);
        Request request;
        try {
            request = new Request.Builder().url(baseUrl() + path).post(RequestBody.create(JSON, body.toString())).build();
        } catch (IllegalArgumentException e) {
            fail(callback, e.getMessage(), "-1");
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures and timeouts also use "-1", so callers cannot tell them apart
                // from a bad address by code alone.
                fail(callback, e.getMessage() != null ? e.getMessage() : e.toString(), "-1");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // A body that is not a JSON object, or an object with no "code", throws here
                    // and is handled by the catch below.
                    String code = answer.get("code").getAsString();
                    if (!AIConstant.SUCCESS.equals(code)) {
                        fail(callback, answer.get("msg").getAsString(), code);
                        return;
                    }
                    // The whole answer, result code and message included, is mapped onto type;
                    // callers passing JsonObject.class read the fields themselves.
                    final T t = GSON.fromJson(answer, type);
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResponse(t);
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    // Any parse or mapping error is reported with the HTTP status as its code, for
                    // example "HTTP 500" with the code "500".
                    fail(callback, "HTTP " + response.code(), String.valueOf(response.code()));
                } finally {
                    // The response is closed on every path, including success and the error
                    // returns.
                    response.close();
                }
            }
        });
    }

    private static void fail(final AIBaseCallback<?> callback, final String msg, final String code) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.onFail(msg, code);
                }
            }
        });
    }

    /** A JSON body with the picture, base64. */
    protected static JsonObject image(String key, String base64) {
        JsonObject body = new JsonObject();
        body.addProperty(key, base64);
        return body;
    }
}
