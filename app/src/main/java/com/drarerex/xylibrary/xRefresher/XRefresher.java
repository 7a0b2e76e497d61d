/*
 * Pages a list from the server into an XAdapter. Each load posts page and page-size params through
 * OkHttp and reads the items with the RefreshRequest; the first page clears the adapter's data and
 * later pages append to it. RefreshSetter holds the paging state (the current page, whether a load
 * is running, whether more pages remain) and a sequence number that drops the answers of
 * superseded requests. Options and InitRefresher are static and shared by every XRefresher, and
 * init should run before the views are built because the constructor reads the spinner colours.
 */
package com.drarerex.xylibrary.xRefresher;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.drarerex.xylibrary.adapter.XAdapter;
import com.drarerex.xylibrary.okHttp.OkHttp;
import com.drarerex.xylibrary.okHttp.OkResponseListener;
import com.drarerex.xylibrary.okHttp.Param;

import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A RecyclerView inside a SwipeRefreshLayout that loads its list page by page: refresh() and the
 * pull load the first page, reaching the end of the list loads the next one (after setLoadMore()).
 */
public class XRefresher extends FrameLayout {

    /** resultCode of handleAllFailureSituation when no usable answer came back. */
    public static final int NO_SERVER_NETWORK = -1000;

    private static InitRefresher sInit;
    /**
     * Starts with default options, so an XRefresher works before or without init; init replaces
     * the whole object.
     */
    private static Options sOptions = new Options();

    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    private RefreshSetter<?> setter;

    public XRefresher(Context context) {
        this(context, null);
    }

    public XRefresher(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        swipeRefreshLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The colours are read once here, so options set by a later init don't recolour views that
        // already exist.
        if (sOptions.colorRes != null) swipeRefreshLayout.setColorSchemeResources(sOptions.colorRes);
    }

    public static void init(InitRefresher init, Options options) {
        sInit = init;
        sOptions = options;
    }

    /** Shows the adapter (vertical list unless the setter changes it); host tags the requests. */
    public <A, T, X extends XAdapter<T>> RefreshSetter<T> setup(A host, X adapter) {
        // A layout manager set earlier is kept; setStaggeredGridLayoutManager on the returned
        // setter replaces it afterwards.
        if (recyclerView.getLayoutManager() == null) recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        RefreshSetter<T> refreshSetter = new RefreshSetter<>(this, host, adapter);
        refreshSetter.setSwipeRefresh();
        // refresh() uses only the latest setter, so calling setup again moves it to the new
        // adapter.
        setter = refreshSetter;
        return refreshSetter;
    }

    /** Loads the first page again. */
    public void refresh() {
        if (setter != null) setter.refresh();
    }

    public static class Options {
        String pageKey = "page";
        String sizeKey = "pageSize";
        int firstPage = 1;
        int pageSize = 10;
        int[] colorRes;

        /** Names of the page number and page size params, and the number of the first page. */
        public Options setPageParams(String pageKey, String sizeKey, int firstPage) {
            this.pageKey = pageKey;
            this.sizeKey = sizeKey;
            this.firstPage = firstPage;
            return this;
        }

        /** Colours of the refresh spinner. */
        public Options setLoadingRefreshingArrowColorRes(int[] colorRes) {
            this.colorRes = colorRes;
            return this;
        }
    }

    public static class RefreshSetter<T> {
        private final XRefresher refresher;
        private final Object host;
        private final XAdapter<T> adapter;
        private RefreshRequest<T> request;
        private boolean loading;
        private boolean noMore;
        private int page;
        /** Only the answer of the latest request counts. */
        private int sequence;

        RefreshSetter(XRefresher refresher, Object host, XAdapter<T> adapter) {
            this.refresher = refresher;
            this.host = host;
            this.adapter = adapter;
        }

        /** Reaching the end of the list loads the next page. */
        public RefreshSetter<T> setLoadMore() {
            adapter.setLoadMoreListener(RefreshSetterLoadMoreListener.create(this));
            return this;
        }

        public RefreshSetter<T> setRefreshRequest(RefreshRequest<T> request) {
            this.request = request;
            return this;
        }

        public RefreshSetter<T> setStaggeredGridLayoutManager(int spanCount, int orientation) {
            refresher.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, orientation));
            return this;
        }

        void setSwipeRefresh() {
            refresher.swipeRefreshLayout.setOnRefreshListener(RefreshSetterRefreshListener.create(this));
        }

        void onLoadMore() {
            // Ignored while a load is running, after a short page, or when there is no request;
            // otherwise it asks for the page after the last one that succeeded.
            if (!loading && !noMore && request != null) load(page + 1);
        }

        void onSwipeRefresh() {
            refresh();
        }

        void refresh() {
            if (request == null) {
                // Without a request, the pull gesture would leave the spinner turning, so it is
                // stopped here.
                refresher.swipeRefreshLayout.setRefreshing(false);
                return;
            }
            // A refresh is not blocked by a running load; it starts a newer sequence number, so
            // the older answer is dropped.
            noMore = false;
            refresher.swipeRefreshLayout.setRefreshing(true);
            load(sOptions.firstPage);
        }

        private void load(final int pageNo) {
            loading = true;
            // Example: a load-more of page 3 gets 5, and a pull refresh then gets 6; when the
            // page-3 answer arrives, 5 != 6 and it is ignored, while loading stays true until the
            // refresh ends.
            final int current = ++sequence;
            // The page params go in before the request callback, so it can read them or add to
            // them before it returns the url.
            Param params = new Param().add(sOptions.pageKey, String.valueOf(pageNo))
                    .add(sOptions.sizeKey, String.valueOf(sOptions.pageSize));
            String url = request.setRequestParamsReturnUrl(params);
            new OkHttp.Builder().url(url).body(params).tag(host)
                    .defaultParams(sInit == null || sInit.addDefaultParam())
                    .defaultHeader(sInit == null || sInit.addDefaultHeader())
                    .call(new OkResponseListener() {
                        @Override
                        public void handleJsonSuccess(Call call, Response response, JSONObject json) {
                            if (current != sequence) return;
                            List<T> list = request.setListData(json);
                            List<T> data = adapter.getDataList();
                            // Only the first page replaces the data; later pages append.
                            if (pageNo == sOptions.firstPage) data.clear();
                            if (list != null) data.addAll(list);
                            // page moves only on success, so a failed load-more asks for the same
                            // page again next time.
                            page = pageNo;
                            // With a page size of 10, a page of 7 items ends paging; exactly 10
                            // items allow another load, which may come back empty and then ends
                            // it.
                            noMore = list == null || list.size() < sOptions.pageSize;
                            done();
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void handleJsonError(Call call, Response response, JSONObject json) {
                            if (current != sequence) return;
                            done();
                            if (sInit != null) {
                                sInit.handleError(call, json);
                                // getJudgeResult holds the judged value that OkHttp stored just
                                // before this callback was posted.
                                sInit.handleAllFailureSituation(call, getJudgeResult());
                            }
                        }

                        @Override
                        public void handleNoServerNetwork(Call call, boolean isCanceled) {
                            // Logs even for a stale answer, because the sequence check comes after
                            // it.
                            super.handleNoServerNetwork(call, isCanceled);
                            if (current != sequence) return;
                            done();
                            if (sInit != null) sInit.handleAllFailureSituation(call, NO_SERVER_NETWORK);
                        }
                    });
        }

        private void done() {
            loading = false;
            refresher.swipeRefreshLayout.setRefreshing(false);
        }
    }
}
