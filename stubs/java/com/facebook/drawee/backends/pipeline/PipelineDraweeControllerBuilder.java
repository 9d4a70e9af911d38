// Stands in for Fresco's PipelineDraweeControllerBuilder: builds a controller for one image URI.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.interfaces.DraweeController;

public class PipelineDraweeControllerBuilder {

    private Uri mUri;

    PipelineDraweeControllerBuilder() {
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        mUri = uri;
        return this;
    }

    /** Picasso shows the first frame of an animation, so there is nothing to play. */
    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean autoPlayAnimations) {
        return this;
    }

    public DraweeController build() {
        final Uri uri = mUri;
        return new DraweeController() {
            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }
}
