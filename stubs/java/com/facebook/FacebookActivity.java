// Stands in for the Facebook SDK's FacebookActivity (sign-in and invite dialogs): the stand-in account is accepted at once, so it finishes with RESULT_OK.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    /** The one Facebook account of the stand-in; its token is "fb-token-" + USER_ID. */
    public static final String USER_ID = "100000000000001";
    public static final String NAME = "Sam Gamer";
    public static final String EMAIL = "sam.gamer@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
