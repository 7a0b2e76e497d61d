/*
 * Lays out a data list as rounded text tags in wrapping rows and tracks which tags are checked.
 * setDataList rebuilds every child from the list and clears the checked state. Each tag's click
 * goes to onTagClick, which updates the shared SparseBooleanArray, restyles the affected tags
 * through applyState and reports to the listener. onMeasure and onLayout use the same wrapping
 * rule with one gap between tags and between rows. setTagCheckedMode may be called before or after
 * setDataList: new tags read the current mode, and the setter updates the tags that already exist.
 */
package com.fenvirio.user.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvirio.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags laid out left to right, wrapping to a new row when a row is full. Each entry of the data
 * list becomes one tag showing its toString(). Checked mode 0 shows tags only (touches pass to
 * the parent), 1 lets one tag be checked, 2 lets several be checked; a tap toggles the tag and
 * reports to the listener. A disabled layout (android:enabled="false") ignores taps.
 */
public class FlowTagLayout extends ViewGroup {

    public static final int FLOW_TAG_CHECKED_NONE = 0;
    public static final int FLOW_TAG_CHECKED_SINGLE = 1;
    public static final int FLOW_TAG_CHECKED_MULTI = 2;

    public interface OnTagSelectListener {
        void onItemSelect(FlowTagLayout parent, List<?> dataList, SparseBooleanArray selectedStateList, int index);
    }

    private final List<Object> dataList = new ArrayList<>();
    /**
     * Checked state keyed by tag index. An index never put reads as false, and setDataList clears
     * the array so stale indexes don't carry over.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();
    private int checkedMode = FLOW_TAG_CHECKED_NONE;
    private OnTagSelectListener onTagSelectListener;
    private final int spacing;

    public FlowTagLayout(Context context) {
        this(context, null);
    }

    public FlowTagLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The gap in pixels, used both between tags in a row and between rows.
        spacing = dp(8);
    }

    private int dp(float v) {
        // Rounds to the nearest pixel. For example, 8 dp at density 2.75 gives 22 + 0.5 = 22.5,
        // which truncates to 22.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setDataList(List<?> list) {
        dataList.clear();
        if (list != null) dataList.addAll(list);
        checked.clear();
        removeAllViews();
        // Children are added in list order, so child index equals data index. onTagClick relies on
        // this to find the view for a tapped index.
        for (int i = 0; i < dataList.size(); i++) addView(createTag(i));
    }

    public void setTagCheckedMode(int mode) {
        checkedMode = mode;
        // Updates tags that already exist; tags created later take the mode in createTag.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setClickable(mode != FLOW_TAG_CHECKED_NONE);
    }

    public void setOnTagSelectListener(OnTagSelectListener listener) {
        onTagSelectListener = listener;
    }

    private TextView createTag(final int index) {
        TextView tv = new TextView(getContext());
        tv.setText(String.valueOf(dataList.get(index)));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setPadding(dp(12), dp(5), dp(12), dp(5));
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tag captures its own index when it is created, so it keeps reporting that
                // position.
                onTagClick(index);
            }
        });
        tv.setClickable(checkedMode != FLOW_TAG_CHECKED_NONE);
        applyState(tv, false);
        return tv;
    }

    private void onTagClick(int index) {
        if (checkedMode == FLOW_TAG_CHECKED_NONE || !isEnabled()) return;
        // The new state is read before single mode unchecks every tag. Tapping the tag that is
        // already checked therefore leaves no tag checked.
        boolean now = !checked.get(index);
        if (checkedMode == FLOW_TAG_CHECKED_SINGLE) {
            for (int i = 0; i < getChildCount(); i++) {
                checked.put(i, false);
                applyState((TextView) getChildAt(i), false);
            }
        }
        checked.put(index, now);
        applyState((TextView) getChildAt(index), now);
        // The listener gets the live internal list and checked array, not copies.
        if (onTagSelectListener != null) onTagSelectListener.onItemSelect(this, dataList, checked, index);
    }

    private void applyState(TextView tv, boolean on) {
        // A checked tag takes the accent color for its border and text. An unchecked tag gets a
        // grey border and a darker grey text.
        int color = on ? ContextCompat.getColor(getContext(), R.color.colorAccent) : Color.parseColor("#999999");
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), color);
        tv.setBackground(bg);
        tv.setTextColor(on ? color : Color.parseColor("#666666"));
        tv.setSelected(on);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit (UNSPECIFIED), no tag wraps and all tags stay on one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // The x > 0 test lets the first tag of a row stay there even when it is wider than the
            // row. Example with an 8 px gap and maxWidth 300: tags 120 and 200 wide give 128 + 200
            // = 328 > 300, so the second tag starts a new row.
            if (x > 0 && bounded && x + w > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            // Taken before the gap is added to x, so the trailing gap after the last tag is not
            // counted in the width.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is every finished row plus its gap, plus the last row. resolveSize keeps both
        // sizes within the parent's AT_MOST or EXACTLY limit.
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The same wrap rule as in onMeasure. Here it starts from the left padding and tests
            // against the width actually assigned.
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += rowHeight + spacing;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            // Positions are relative to this layout, and the first row starts at the top-left
            // padding.
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
