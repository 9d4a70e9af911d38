// Stands in for Fresco's DraweeController: what a SimpleDraweeView is to show (here: the image's URI).
package com.facebook.drawee.interfaces;

import android.net.Uri;

public interface DraweeController {

    Uri getUri();
}
