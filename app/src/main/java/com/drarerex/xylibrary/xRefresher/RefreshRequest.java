package com.drarerex.xylibrary.xRefresher;

import com.alibaba.fastjson.JSONObject;
import com.drarerex.xylibrary.okHttp.Param;

import java.util.List;

/**
 * One list request of an XRefresher, asked again for every page.
 */
public abstract class RefreshRequest<T> {
    /** The page's items read from a successful answer. */
    public abstract List<T> setListData(JSONObject json);

    /** params already holds the page params and may be added to; returns the url to post to. */
    public abstract String setRequestParamsReturnUrl(Param params);
}
