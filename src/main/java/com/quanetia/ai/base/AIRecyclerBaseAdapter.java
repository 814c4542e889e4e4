/*
 * Generic RecyclerView adapter in which subclasses supply one row layout and a holder factory.
 * onCreateViewHolder inflates the row and hands it to getHolder, onBindViewHolder lets the holder
 * fill it and sets the click handler, and taps go to the optional OnItemClickListener.
 */
package com.quanetia.ai.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Base for RecyclerView adapters: one row layout per adapter, each row bound by a holder from
 * getHolder, and a tap on a row reported with its position.
 */
public abstract class AIRecyclerBaseAdapter<T> extends RecyclerView.Adapter<AIBaseHolder<T>> {
    protected Context mContext;
    protected List<T> mDatas;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public AIRecyclerBaseAdapter(Context mContext, List<T> datas) {
        this.mContext = mContext;
        // The list is kept by reference, so callers edit it in place and then call the notify
        // methods.
        this.mDatas = datas;
    }

    public abstract AIBaseHolder<T> getHolder(View v);

    public abstract int getLayoutId();

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public AIBaseHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout parameters but not attached, since
        // RecyclerView adds the row itself.
        return getHolder(LayoutInflater.from(mContext).inflate(getLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(final AIBaseHolder<T> holder, int position) {
        holder.setData(mDatas, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position is read at tap time, not captured at bind time, so it stays
                    // correct after rows move; it can be RecyclerView.NO_POSITION while a row is
                    // being removed.
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return mDatas == null ? 0 : mDatas.size();
    }
}
