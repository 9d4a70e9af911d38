// Stands in for the Facebook SDK's GraphRequest: the "me" request, answered on the main thread with the stand-in account's requested fields (email only if granted).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Nothing is sent to the Graph API here: the answer is built from the current token and fixed
     * account data, posted to the main thread, and never carries an error.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    for (String field : mParameters.getString("fields", "id,name").split(",")) {
                        if (field.equals("id")) {
                            me.put("id", mAccessToken.getUserId());
                        } else if (field.equals("name")) {
                            me.put("name", FacebookActivity.NAME);
                        } else if (field.equals("email") && mAccessToken.getPermissions().contains("email")) {
                            me.put("email", FacebookActivity.EMAIL);
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mCallback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
