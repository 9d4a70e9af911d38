// Stands in for the Facebook SDK's CallbackManager: the activity passes its results here, which hands those with a Facebook request code to the registered callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
