// Stand-in for the AMap search SDK's PoiSearch (the served search jar is kept off the classpath; its server is out of
// reach): searches the place list in resources amapsearch/places.json by keyword, category and city, one page at a
// time (page numbers start at 1), and answers the listener on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class PoiSearch {
    /** AMapException.CODE_AMAP_SUCCESS */
    private static final int CODE_SUCCESS = 1000;
    private static JSONArray places;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String query, category, city;
        private int pageSize = 20, pageNum = 1;

        public Query(String query, String category, String city) {
            this.query = query == null ? "" : query.trim();
            this.category = category == null ? "" : category.trim();
            this.city = city == null ? "" : city.trim();
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        // The search runs right here on the calling thread, unlike the AMap SDK's searchPOIAsyn,
        // which searches in the background; only the answer is posted to the main thread.
        final PoiResult result = new PoiResult(search(query));
        final OnPoiSearchListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // The code is always 1000 (success) in this stub, even for an empty page, whereas
                // the AMap SDK reports its error codes through this call.
                l.onPoiSearched(result, CODE_SUCCESS);
            }
        });
    }

    private static ArrayList<PoiItem> search(Query q) {
        ArrayList<PoiItem> page = new ArrayList<>();
        if (q.query.isEmpty()) return page;
        String kw = q.query.toLowerCase(Locale.ROOT), city = stripCity(q.city);
        int size = q.pageSize > 0 ? q.pageSize : 20, first = (Math.max(q.pageNum, 1) - 1) * size, n = 0;
        for (Object o : places()) {
            JSONObject p = (JSONObject) o;
            if (!city.isEmpty() && !stripCity(p.getString("city")).equals(city)) continue;
            if (!matchesCategory(p.getString("type"), q.category)) continue;
            if (!p.getString("name").toLowerCase(Locale.ROOT).contains(kw)
                    && !p.getString("address").toLowerCase(Locale.ROOT).contains(kw)
                    && !p.getString("district").contains(kw)) continue;
            if (n++ < first) continue;
            page.add(new PoiItem(p.getString("name"), p.getString("address"), p.getString("province"),
                    p.getString("city"), p.getString("district"), new LatLonPoint(p.getDoubleValue("lat"), p.getDoubleValue("lon"))));
            if (page.size() == size) break;
        }
        return page;
    }

    /** An empty category takes every place; otherwise any of its "|"-separated parts must occur in the place's type. */
    private static boolean matchesCategory(String type, String category) {
        if (category.isEmpty()) return true;
        for (String part : category.split("\\|")) {
            if (!part.trim().isEmpty() && type.contains(part.trim())) return true;
        }
        return false;
    }

    private static String stripCity(String city) {
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }

    private static synchronized JSONArray places() {
        if (places == null) {
            InputStream in = PoiSearch.class.getResourceAsStream("/amapsearch/places.json");
            if (in == null) throw new IllegalStateException("amapsearch/places.json missing from the classpath");
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            places = JSON.parseArray(s.hasNext() ? s.next() : "[]");
            s.close();
        }
        return places;
    }
}
