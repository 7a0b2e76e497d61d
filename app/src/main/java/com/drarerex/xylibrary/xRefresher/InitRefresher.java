package com.drarerex.xylibrary.xRefresher;

import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;

/**
 * Application hooks for every XRefresher list request.
 */
public interface InitRefresher {
    /** Whether list requests get IOkInit's default params. */
    boolean addDefaultParam();

    /** Whether list requests get IOkInit's default header. */
    boolean addDefaultHeader();

    /** An answer judged as an error. */
    void handleError(Call call, JSONObject json);

    /**
     * After every failed list request: resultCode is the judged result of an error answer, or
     * XRefresher.NO_SERVER_NETWORK.
     */
    void handleAllFailureSituation(Call call, int resultCode);
}
