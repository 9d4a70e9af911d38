// Stands in for efficientadapter's HeterogeneousAdapter: a RecyclerView adapter that inflates a layout and builds a holder class per view type.
package com.skocken.efficientadapter.lib.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.lang.reflect.Constructor;
import java.util.List;

public abstract class HeterogeneousAdapter extends RecyclerView.Adapter<AbsViewHolder> {

    private final List<Object> mObjects;

    public HeterogeneousAdapter(List<Object> objects) {
        mObjects = objects;
    }

    protected abstract Class<? extends AbsViewHolder> getViewHolderClass(int viewType);

    protected abstract int getLayoutResId(int viewType);

    @Override
    public AbsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutResId(viewType), parent, false);
        Class<? extends AbsViewHolder> holderClass = getViewHolderClass(viewType);
        try {
            Constructor<? extends AbsViewHolder> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view);
        } catch (Exception e) {
            throw new RuntimeException("cannot create " + holderClass + " for view type " + viewType, e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(AbsViewHolder holder, int position) {
        holder.onBindView(get(position));
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    public Object get(int position) {
        return mObjects.get(position);
    }

    public void add(int position, Object object) {
        mObjects.add(position, object);
        notifyItemInserted(position);
    }

    public void remove(Object object) {
        int position = mObjects.indexOf(object);
        if (position >= 0) {
            mObjects.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }
}
