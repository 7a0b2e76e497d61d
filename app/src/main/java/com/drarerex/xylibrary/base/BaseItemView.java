/*
 * A FrameLayout base for compound item views declared in XML. The constructor reads a type from
 * the subclass's styleable and the shared item* attributes into protected fields. onFinishInflate
 * then inflates the subclass's layout for that type into this view and calls setViews, so the
 * subclass can bind those fields to its children. The helper setters look children up by id on
 * each call and skip missing or mismatched views.
 */
package com.drarerex.xylibrary.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarerex.xylibrary.R;
import com.drarerex.xylibrary.instance.FrescoLoader;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Compound item view: the subclass's styleable gives the type (at index setItemTypeEnumStyle()),
 * the library's BaseItemView styleable gives the item* values. The layout getLayoutId(type) is
 * inflated and bound by setViews(type) once inflation of this view has finished, so that the
 * subclass's own fields are initialised by then.
 */
public abstract class BaseItemView extends FrameLayout {

    public interface OnViewSenseListener {
        void sense(View v, int value);
    }

    protected int type;
    protected CharSequence itemName;
    protected CharSequence itemContent;
    protected CharSequence itemTitle;
    protected CharSequence itemHint;
    protected String itemDescription;
    protected int itemRes;
    protected int itemIcon;
    protected int itemVisible = View.VISIBLE;
    protected int itemChildColor;
    protected boolean itemCheck;
    protected int itemInputType;
    /**
     * -1 stands for "no limit set"; the constructor reassigns both from XML with the same default.
     */
    protected int itemMax = -1;
    protected int itemMin = -1;
    protected int itemCount;
    public OnViewSenseListener onViewSenseListener;
    private boolean bound;

    public BaseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The subclass styleable is read and recycled before the library one is obtained; a
        // missing type attribute gives type 0.
        TypedArray t = context.obtainStyledAttributes(attrs, setExtendEnumStyle());
        // setExtendEnumStyle and setItemTypeEnumStyle are called from this constructor, before the
        // subclass's field initialisers run, so they must return constants and not read subclass
        // fields.
        type = t.getInt(setItemTypeEnumStyle(), 0);
        t.recycle();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseItemView);
        itemName = a.getText(R.styleable.BaseItemView_itemName);
        itemContent = a.getText(R.styleable.BaseItemView_itemContent);
        itemTitle = a.getText(R.styleable.BaseItemView_itemTitle);
        itemHint = a.getText(R.styleable.BaseItemView_itemHint);
        itemDescription = a.getString(R.styleable.BaseItemView_itemDescription);
        itemRes = a.getResourceId(R.styleable.BaseItemView_itemRes, 0);
        itemIcon = a.getResourceId(R.styleable.BaseItemView_itemIcon, 0);
        itemVisible = a.getInt(R.styleable.BaseItemView_itemVisible, View.VISIBLE);
        // With no color given this is 0, which is fully transparent.
        itemChildColor = a.getColor(R.styleable.BaseItemView_itemChildColor, 0);
        itemCheck = a.getBoolean(R.styleable.BaseItemView_itemCheck, false);
        itemInputType = a.getInt(R.styleable.BaseItemView_itemInputType, 0);
        itemMax = a.getInt(R.styleable.BaseItemView_itemMax, -1);
        itemMin = a.getInt(R.styleable.BaseItemView_itemMin, -1);
        itemCount = a.getInt(R.styleable.BaseItemView_itemCount, 0);
        // Each TypedArray is recycled once it has been read, as the platform requires.
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The guard keeps a repeated onFinishInflate from inflating the layout a second time.
        if (bound) return;
        bound = true;
        int layout = getLayoutId(type);
        // A layout id of 0 skips inflation, but setViews still runs, for example for a subclass
        // that builds its children in code.
        if (layout != 0) LayoutInflater.from(getContext()).inflate(layout, this, true);
        setViews(type);
    }

    public abstract void setViews(int type);

    public abstract int getLayoutId(int type);

    /** Index of the type enum inside setExtendEnumStyle(). */
    public abstract int setItemTypeEnumStyle();

    /** The subclass's styleable that holds the type enum. */
    public abstract int[] setExtendEnumStyle();

    public int getItemCount() {
        return itemCount;
    }

    public void setItemMax(int max) {
        this.itemMax = max;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        // Searches the subtree on every call, without the caching CustomHolder does; returns null
        // when the id is absent.
        return (T) findViewById(id);
    }

    public void setText(int id, CharSequence text) {
        View v = findViewById(id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    public void setTextColor(int id, int color) {
        View v = findViewById(id);
        if (v instanceof TextView) ((TextView) v).setTextColor(color);
    }

    public void setImageRes(int id, int res) {
        View v = findViewById(id);
        // A zero res skips the drawee branch and falls through to the ImageView branch, since
        // SimpleDraweeView is an ImageView; setImageResource(0) then clears the image.
        if (v instanceof SimpleDraweeView && res != 0) ((SimpleDraweeView) v).setActualImageResource(res);
        else if (v instanceof ImageView) ((ImageView) v).setImageResource(res);
    }

    public void setImageUrl(int id, Object url) {
        View v = findViewById(id);
        // Views that are not SimpleDraweeViews are left unchanged.
        if (v instanceof SimpleDraweeView) FrescoLoader.setImageUrl((SimpleDraweeView) v, url);
    }

    /**
     * Overload keyed by child id; the one-argument View.setVisibility still acts on this view
     * itself.
     */
    public void setVisibility(int id, int visibility) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(visibility);
    }

    public void setClick(int id, View.OnClickListener l) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(l);
    }
}
