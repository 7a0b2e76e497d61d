package com.drarerex.xylibrary.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarerex.xylibrary.unit.ViewTypeUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter: header layouts first, then one row per item of the data list (layout from
 * getViewTypeUnitForLayout), then, when switched on, a "no data" footer while the list is empty.
 * Binding the last item asks the load-more listener for the next page.
 */
public class XAdapter<T> extends RecyclerView.Adapter<CustomHolder> {

    public interface ILoadMoreListener {
        void onStartLoadMore();
    }

    /**
     * Header view types count down from TYPE_HEADER: header i gets TYPE_HEADER - i, so the third
     * header (i = 2) is -10002. Because the footer type is -20000, at most 10000 headers fit. Item
     * view types must stay outside (-20000, -10000].
     */
    private static final int TYPE_HEADER = -10000;
    private static final int TYPE_FOOTER = -20000;

    private final Context mContext;
    private List<T> mDataList = new ArrayList<>();
    private final List<Integer> mHeaders = new ArrayList<>();
    private final SparseArray<ViewTypeUnit> mUnits = new SparseArray<>();
    private boolean mShowNoDataFooter;
    private ILoadMoreListener mLoadMoreListener;

    /**
     * onInitList, when given, supplies the starting data list; its exception is rethrown
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    public XAdapter(Context context, OnInitList onInitList) {
        mContext = context;
        if (onInitList != null) {
            try {
                List<T> list = onInitList.getList();
                // A null list from onInitList keeps the empty list, so mDataList is never null
                // here.
                if (list != null) mDataList = list;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Hook run once for each newly created row holder, before it is first bound.
     */
    public void creatingHolder(CustomHolder holder, ViewTypeUnit viewTypeUnit) {
    }

    /** By default fills the plain row layout's text with the item. */
    public void bindingHolder(CustomHolder holder, List<T> dataList, int pos) {
        View text = holder.getView(android.R.id.text1);
        if (text instanceof TextView) ((TextView) text).setText(String.valueOf(dataList.get(pos)));
    }

    /** headerKey is the header's layout resource. */
    public void creatingHeader(CustomHolder holder, int headerKey) {
    }

    public void bindingHeader(CustomHolder holder, int headerKey) {
    }

    /** The view type and layout of an item's row; by default one plain text row layout. */
    public ViewTypeUnit getViewTypeUnitForLayout(T item) {
        return new ViewTypeUnit(0, android.R.layout.simple_list_item_1);
    }

    public void addHeader(int layout) {
        mHeaders.add(layout);
        notifyDataSetChanged();
    }

    /** The list is kept as given (not copied), so later changes to it show after a notify. */
    public void setDataList(List<T> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    public List<T> getDataList() {
        return mDataList;
    }

    /** The items the rows show. */
    public List<T> getShowingList() {
        return mDataList;
    }

    /** Removes the item shown at an adapter position (headers included). */
    public void removeItem(int position) {
        // position counts the headers. With 2 headers, position 5 removes item 3.
        mDataList.remove(position - mHeaders.size());
        notifyDataSetChanged();
    }

    /** The item the holder shows now. */
    public T getCurrentItem(CustomHolder holder) {
        int position = holder.getAdapterPosition();
        // While a layout is pending, the adapter position is NO_POSITION, so the last laid-out
        // position is used instead.
        if (position == RecyclerView.NO_POSITION) position = holder.getLayoutPosition();
        return mDataList.get(position - mHeaders.size());
    }

    public void setShowNoDataFooter(boolean show) {
        mShowNoDataFooter = show;
        notifyDataSetChanged();
    }

    public void setLoadMoreListener(ILoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    private boolean footerShown() {
        // The footer needs both the switch and an empty list. Adding any item hides it.
        return mShowNoDataFooter && mDataList.isEmpty();
    }

    @Override
    public int getItemCount() {
        return mHeaders.size() + mDataList.size() + (footerShown() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mHeaders.size()) return TYPE_HEADER - position;
        int pos = position - mHeaders.size();
        if (pos >= mDataList.size()) return TYPE_FOOTER;
        // The unit is remembered by view type because onCreateViewHolder receives only the type.
        // All items that share a view type must also share a layout; otherwise the last one seen
        // wins.
        ViewTypeUnit unit = getViewTypeUnitForLayout(mDataList.get(pos));
        mUnits.put(unit.getViewType(), unit);
        return unit.getViewType();
    }

    @Override
    public CustomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(mContext);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = (int) (24 * mContext.getResources().getDisplayMetrics().density);
            footer.setPadding(0, padding, 0, padding);
            footer.setGravity(Gravity.CENTER);
            footer.setText("暂无数据");
            return new CustomHolder(footer);
        }
        if (viewType <= TYPE_HEADER && viewType > TYPE_FOOTER) {
            // Undoes the numbering in getItemViewType: -10002 gives header index 2.
            int layout = mHeaders.get(TYPE_HEADER - viewType);
            CustomHolder holder = new CustomHolder(inflater.inflate(layout, parent, false));
            creatingHeader(holder, layout);
            return holder;
        }
        ViewTypeUnit unit = mUnits.get(viewType);
        CustomHolder holder = new CustomHolder(inflater.inflate(unit.getLayout(), parent, false));
        creatingHolder(holder, unit);
        return holder;
    }

    @Override
    public void onBindViewHolder(CustomHolder holder, int position) {
        int pos = position - mHeaders.size();
        // Headers and the footer take the full width in a staggered grid.
        if (pos < 0 || pos >= mDataList.size()) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
            // A negative pos means a header, and position is then the header index.
            if (pos < 0) bindingHeader(holder, mHeaders.get(position));
            return;
        }
        bindingHolder(holder, mDataList, pos);
        // This fires every time the last item is bound, including rebinds after a notify. The
        // listener therefore sees repeated calls for the same page.
        if (pos == mDataList.size() - 1 && mLoadMoreListener != null) mLoadMoreListener.onStartLoadMore();
    }
}
