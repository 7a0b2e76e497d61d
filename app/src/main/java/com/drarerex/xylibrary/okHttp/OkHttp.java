/*
 * Builds form-encoded POST requests, sends them asynchronously through the client handed to init,
 * and delivers each outcome to an OkResponseListener on the main thread. Builder.call merges the
 * default params and headers from the shared IOkInit hooks with the caller's body, lets a hook
 * rewrite the params, then enqueues the call. Each answer ends in one main-thread runnable that
 * first tells the watcher the request ended and then calls one listener method: handleJsonSuccess,
 * handleJsonError or handleNoServerNetwork. The IOkInit hooks also classify answers:
 * judgeResultWhenFirstReceivedResponse and resultSuccessByJudge decide success, and a failure hook
 * runs before handleNoServerNetwork.
 */
package com.drarerex.xylibrary.okHttp;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form POST requests through one shared client, answered on the main thread.
 */
public class OkHttp {
    /**
     * Shared by every Builder; call() reads both this and client, so init must run before the
     * first request.
     */
    private static IOkInit okInit;
    private static OkHttpClient client;

    public static void init(IOkInit init, OkHttpClient okHttpClient) {
        okInit = init;
        client = okHttpClient;
    }

    /** Told when a request starts (caller's thread) and ends (main thread, before the listener). */
    public interface RequestWatcher {
        void onRequestStart();

        void onRequestEnd();
    }

    public static class Builder {
        private final RequestWatcher watcher;
        private String url;
        private Param body;
        private Object tag;
        private boolean defaultParams = true;
        private boolean defaultHeader = true;

        public Builder() {
            this(null);
        }

        public Builder(RequestWatcher watcher) {
            this.watcher = watcher;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder body(Param body) {
            this.body = body;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Whether IOkInit.setDefaultParams is merged in (default true). */
        public Builder defaultParams(boolean use) {
            defaultParams = use;
            return this;
        }

        /** Whether IOkInit.setDefaultHeader is merged in (default true). */
        public Builder defaultHeader(boolean use) {
            defaultHeader = use;
            return this;
        }

        public Call call(final OkResponseListener listener) {
            // Starts empty; the defaults (when enabled) go in first and the body after them, so
            // the hooks below see the merged set.
            Param params = new Param();
            if (defaultParams) {
                // The hook gets a fresh Param and may fill it or return another one; a null return
                // adds nothing.
                Param d = okInit.setDefaultParams(new Param());
                if (d != null) params.putAll(d);
            }
            if (body != null) params.putAll(body);
            Header header = new Header();
            if (defaultHeader) {
                Header h = okInit.setDefaultHeader(new Header());
                if (h != null) header.putAll(h);
            }
            // Gets the merged params and headers; a non-null return replaces the params, and a
            // null one keeps them.
            Param changed = okInit.setParamsHeadersBeforeRequest(params, header);
            if (changed != null) params = changed;

            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty field rather than dropped, so the key still
                // reaches the server.
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            Request.Builder request = new Request.Builder().url(url).post(form.build()).tag(tag);
            for (Map.Entry<String, String> e : header.entrySet()) {
                // Unlike params, a header with a null value is skipped; header() replaces any
                // earlier value of the same name.
                if (e.getValue() != null) request.header(e.getKey(), e.getValue());
            }
            Call call = client.newCall(request.build());
            // Runs on the caller's thread before enqueue, so it comes before the onRequestEnd that
            // the callbacks post to the main thread.
            if (watcher != null) watcher.onRequestStart();
            call.enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    // Also reached when the call is cancelled, in which case noServer reports
                    // isCanceled as true.
                    noServer(call, listener, null, null, null, true);
                }

                @Override
                public void onResponse(final Call call, final Response response) {
                    if (!response.isSuccessful()) {
                        // The body is closed before the hooks see this response, so
                        // receivedNetworkErrorCode can use its status and headers but cannot read
                        // its body.
                        response.close();
                        noServer(call, listener, response, null, null, false);
                        return;
                    }
                    String text;
                    try {
                        // Reads the whole body as a string on OkHttp's background thread; a read
                        // failure is handled like a network failure.
                        text = response.body().string();
                    } catch (IOException e) {
                        noServer(call, listener, null, null, null, true);
                        return;
                    }
                    JSONObject json = null;
                    Exception error = null;
                    try {
                        json = JSON.parseObject(text);
                    } catch (Exception e) {
                        error = e;
                    }
                    // Both a thrown parse error and a null result land here; error is null in the
                    // second case, so the hook must accept a null exception.
                    if (json == null) {
                        noServer(call, listener, null, text, error, false);
                        return;
                    }
                    final JSONObject answer = json;
                    // Computed on the background thread and stored in the listener before the
                    // post, so getJudgeResult already holds it inside the handlers.
                    final int result = okInit.judgeResultWhenFirstReceivedResponse(call, response, json);
                    // A result of 1 counts as success without asking resultSuccessByJudge; any
                    // other value, such as 0, is a success only if that hook says so.
                    final boolean success = result == 1 || okInit.resultSuccessByJudge(call, response, json, result);
                    listener.judgeResult = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            end();
                            if (success) listener.handleJsonSuccess(call, response, answer);
                            else listener.handleJsonError(call, response, answer);
                        }
                    });
                }
            });
            // Returned so the caller can cancel it; a call cancelled before its answer ends in
            // handleNoServerNetwork with isCanceled true.
            return call;
        }

        private void end() {
            if (watcher != null) watcher.onRequestEnd();
        }

        /**
         * Network failure (networkError), HTTP error status (receivedNetworkErrorCode) or an
         * answer that is not JSON (judgeResultParseResponseFailed); the listener then gets
         * handleNoServerNetwork.
         */
        private void noServer(final Call call, final OkResponseListener listener, final Response errorResponse,
                              final String text, final Exception parseError, final boolean network) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    end();
                    // The network flag is tested first and then errorResponse, so each failure
                    // reaches exactly one hook; isCanceled is read here on the main thread.
                    if (network) okInit.networkError(call, call.isCanceled());
                    else if (errorResponse != null) okInit.receivedNetworkErrorCode(call, errorResponse);
                    else okInit.judgeResultParseResponseFailed(call, text, parseError);
                    listener.handleNoServerNetwork(call, call.isCanceled());
                }
            });
        }
    }
}
