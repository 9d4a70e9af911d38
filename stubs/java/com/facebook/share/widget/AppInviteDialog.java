// Stands in for the Facebook SDK's AppInviteDialog: opens FacebookActivity (which accepts at once) with the invitation's app link and preview image.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static final String ACTION_APP_INVITE = "com.facebook.share.APP_INVITE";

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        activity.startActivity(new Intent(activity, FacebookActivity.class)
                .setAction(ACTION_APP_INVITE)
                .putExtra("applinkUrl", content.getApplinkUrl())
                .putExtra("previewImageUrl", content.getPreviewImageUrl()));
    }
}
