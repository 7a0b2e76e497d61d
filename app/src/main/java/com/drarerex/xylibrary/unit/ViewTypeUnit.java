package com.drarerex.xylibrary.unit;

/**
 * A list row's view type and the layout inflated for it.
 */
public class ViewTypeUnit {
    /**
     * Immutable pair; layout is the resource id inflated for rows of viewType.
     */
    private final int viewType;
    private final int layout;

    public ViewTypeUnit(int viewType, int layout) {
        this.viewType = viewType;
        this.layout = layout;
    }

    public int getViewType() {
        return viewType;
    }

    public int getLayout() {
        return layout;
    }
}
