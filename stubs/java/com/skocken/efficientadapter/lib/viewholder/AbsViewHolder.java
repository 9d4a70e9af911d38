// Stands in for efficientadapter's AbsViewHolder: a RecyclerView holder that caches its views by id and binds one object.
package com.skocken.efficientadapter.lib.viewholder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public abstract class AbsViewHolder<T> extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<View>();

    public AbsViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract void updateView(Context context, T object);

    public void onBindView(T object) {
        updateView(getContext(), object);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewByIdEfficient(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        return (V) view;
    }

    public View getView() {
        return itemView;
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }
}
