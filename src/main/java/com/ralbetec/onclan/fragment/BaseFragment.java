/*
 * Base for plain fragments with the same two-step lifecycle as the dialog base. mContext is set
 * and initVariables is called in onCreate, then loadData is called from onActivityCreated once the
 * activity and view exist. Subclasses must implement both hooks.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;

import com.ralbetec.onclan.R;

public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    protected View mParent;
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        initVariables();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext is refreshed here because a retained instance skips onCreate on recreation and
        // would otherwise keep the old activity.
        mContext = getActivity();
        // Retaining keeps fields such as network helpers across rotation, but onActivityCreated
        // still reruns, so subclasses reload their data each time.
        setRetainInstance(true);
        loadData();
    }

    public abstract void initVariables();
    public abstract void loadData();

    protected int getActionBarSize() {
        int actionBarSize = 0;
        Activity activity = getActivity();
        if (activity != null) {
            TypedValue tv = new TypedValue();
            int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
            int indexOfAttr = 0;
            TypedArray a = activity.obtainStyledAttributes(tv.data, actionBarSizeAttr);
            actionBarSize = a.getDimensionPixelSize(indexOfAttr, -1);
            a.recycle();
        }
        return actionBarSize;
    }

    protected int getScreenHeight() {
        Activity activity = getActivity();
        // The height in pixels of the activity's content view; it is 0 before the first layout
        // pass as well as when no activity is attached.
        return activity == null ? 0 : activity.findViewById(android.R.id.content).getHeight();
    }
}
