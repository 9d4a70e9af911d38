// Stands in for the Facebook SDK's AccessToken: the signed-in account's token, user id and granted permissions.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        mToken = token;
        mUserId = userId;
        mPermissions = new HashSet<String>(permissions);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Kept only in memory here; the SDK also stores the current token so it survives an app
        // restart.
        sCurrent = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
