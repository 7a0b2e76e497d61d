/*
 * State for a RecyclerView item decoration: paints and metrics for title text and background, a
 * map from integer keys to titles, a title getter, and fields for a pinned header view, its
 * adapter and clip bounds.
 */
package com.drarerex.xylibrary.uiKit.recyclerview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarerex.xylibrary.adapter.CustomHolder;
import com.drarerex.xylibrary.adapter.XAdapter;

import java.util.Map;

public class PinningBarItemDecoration<T> extends RecyclerView.ItemDecoration {
    private Context context;
    private Paint mTextPaint;//绘制文字Paint
    private Paint mBackgroundPaint;//绘制背景Paint
    private int mTextStartMargin;//显示在标题绘制出来的开始位置

    private RecyclerView parent;

    private Map<Integer, String> headerList;
    private int mTextBaselineOffset;
    private int mTextHeight;
    private int mTitleHeight;

    private ITitleTextGetter<T> iTitleTextGetter;

    /**
     * Given a holder and its bean, returns the title text for that item.
     */
    public interface ITitleTextGetter<T> {
        String getTitle(CustomHolder holder, T bean);
    }
    /*
    * 顶部固定View相关
    * */

    //固定的itemView
    private View pinnedHeaderView;
    private int pinnedHeaderTop;
    private XAdapter adapter;
    /**
     * Starts at zero, meaning no adapter header rows are counted.
     */
    private int adapterHeaderCount = 0;

    private Rect clipBounds;
}
