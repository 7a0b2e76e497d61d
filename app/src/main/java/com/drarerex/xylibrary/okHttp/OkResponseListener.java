package com.drarerex.xylibrary.okHttp;

import com.alibaba.fastjson.JSONObject;
import com.drarerex.xylibrary.utils.LogUtil;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of one request, always called on the main thread.
 */
public abstract class OkResponseListener {
    /**
     * Written by OkHttp just before a JSON callback is posted. It stays 0 on the
     * handleNoServerNetwork path.
     */
    int judgeResult;

    public abstract void handleJsonSuccess(Call call, Response response, JSONObject json);

    public abstract void handleJsonError(Call call, Response response, JSONObject json);

    /**
     * No connection, an HTTP error status or an answer that is not JSON.
     */
    public void handleNoServerNetwork(Call call, boolean isCanceled) {
        // Subclasses that override this drop the log unless they call super.
        LogUtil.L.d("[OkHttp] no server answer" + (isCanceled ? " (canceled) " : " ") + call.request().url());
    }

    /** The value IOkInit.judgeResultWhenFirstReceivedResponse gave for this answer. */
    public int getJudgeResult() {
        return judgeResult;
    }
}
