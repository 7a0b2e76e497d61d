/*
 * A RecyclerView row holder that finds views by id inside its row once and keeps them in a sparse
 * array, so later binds of the same row reuse them. Every setter goes through that lookup and
 * returns the holder, so calls can be chained.
 */
package com.drarerex.xylibrary.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.drarerex.xylibrary.base.BaseItemView;
import com.drarerex.xylibrary.instance.FrescoLoader;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Row holder that caches the views it looks up; every setter returns the holder.
 */
public class CustomHolder extends RecyclerView.ViewHolder {
    /**
     * Cache keyed by view id. Only found views are stored, so an id missing from the row is
     * searched again on every call.
     */
    private final SparseArray<View> mViews = new SparseArray<>();

    public CustomHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) mViews.put(id, view);
        }
        // The cast is unchecked: a wrong T fails as ClassCastException where the caller assigns
        // the result, not here.
        return (T) view;
    }

    public TextView getTextView(int id) {
        return getView(id);
    }

    public BaseItemView getXItem(int id) {
        return getView(id);
    }

    /**
     * The setters expect the id to exist in the row, and here to be a TextView; otherwise the cast
     * or the call on a null view throws.
     */
    public CustomHolder setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    /** Text from a format string resource and its arguments. */
    public CustomHolder setFormat(int id, int formatRes, Object... args) {
        ((TextView) getView(id)).setText(itemView.getContext().getString(formatRes, args));
        return this;
    }

    public CustomHolder setClick(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
        return this;
    }

    public CustomHolder setVisibility(int id, int visibility) {
        getView(id).setVisibility(visibility);
        return this;
    }

    public CustomHolder setSelected(int id, boolean selected) {
        getView(id).setSelected(selected);
        return this;
    }

    public CustomHolder setEnable(int id, boolean enable) {
        getView(id).setEnabled(enable);
        return this;
    }

    /** Loads an image into a SimpleDraweeView through FrescoLoader. */
    public CustomHolder setImageUrl(int id, Object url) {
        // The url may be any object; FrescoLoader turns it into the image request.
        FrescoLoader.setImageUrl((SimpleDraweeView) getView(id), url);
        return this;
    }
}
