/*
 * View holder paired with AIRecyclerBaseAdapter; the adapter passes the whole list and a position
 * to setData, which fills the row.
 */
package com.quanetia.ai.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * Row holder of an AIRecyclerBaseAdapter; setData shows the item at position.
 */
public abstract class AIBaseHolder<T> extends RecyclerView.ViewHolder {
    protected Context mContext;
    protected AIRecyclerBaseAdapter<T> mAdapter;

    public AIBaseHolder(Context mContext, View itemView) {
        super(itemView);
        this.mContext = mContext;
    }

    /**
     * Takes the adapter's context; the other constructor leaves mAdapter null, so holders built
     * with it must not use mAdapter.
     */
    public AIBaseHolder(AIRecyclerBaseAdapter<T> mAdapter, View itemView) {
        super(itemView);
        this.mAdapter = mAdapter;
        this.mContext = mAdapter.mContext;
    }

    public abstract void setData(List<T> datas, int position);
}
