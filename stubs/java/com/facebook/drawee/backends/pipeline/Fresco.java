// Stands in for Fresco's entry point (0.8.1 needs a class SDK 35 lacks, and native decoders): its views load images through Picasso instead.
package com.facebook.drawee.backends.pipeline;

public class Fresco {

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
