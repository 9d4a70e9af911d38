// Stands in for the Facebook SDK's CallbackManagerImpl: callbacks by request code (0xface is the sign-in).
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public final class CallbackManagerImpl implements CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;

    private final SparseArray<Callback> mCallbacks = new SparseArray<Callback>();

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    /**
     * Only callbacks registered on this instance are looked up; the SDK's version also falls back
     * to static callbacks, which this stub lacks.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mCallbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
