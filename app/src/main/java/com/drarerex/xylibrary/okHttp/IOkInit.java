package com.drarerex.xylibrary.okHttp;

import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Application hooks for every OkHttp request. Per request: setDefaultParams, setDefaultHeader,
 * then setParamsHeadersBeforeRequest; on an answer judgeResultWhenFirstReceivedResponse and, when
 * it is not 1, resultSuccessByJudge (both on the network thread). networkError,
 * receivedNetworkErrorCode and judgeResultParseResponseFailed run on the main thread.
 */
public interface IOkInit {
    /**
     * May change both in place; the returned Param replaces allParams, null keeps allParams.
     */
    Param setParamsHeadersBeforeRequest(Param allParams, Header defaultHeader);

    /** 1 means success; any other value goes through resultSuccessByJudge. */
    int judgeResultWhenFirstReceivedResponse(Call call, Response response, JSONObject json);

    /**
     * Runs on the main thread, unlike the two judge methods, which run on the network thread and
     * must not touch views.
     */
    void judgeResultParseResponseFailed(Call call, String parseErrorResult, Exception e);

    /** true turns a non-success result into success after all. */
    boolean resultSuccessByJudge(Call call, Response response, JSONObject json, int resultCode);

    void networkError(Call call, boolean isCanceled);

    /**
     * Runs first for each request, before setDefaultHeader and setParamsHeadersBeforeRequest.
     */
    Param setDefaultParams(Param defaultParams);

    Header setDefaultHeader(Header defaultHeader);

    void receivedNetworkErrorCode(Call call, Response response);
}
