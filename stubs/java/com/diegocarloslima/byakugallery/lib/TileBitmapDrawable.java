// Stands in for byakugallery's TileBitmapDrawable: decodes a (large) image stream off the main thread, scaled to fit 2048 px, and shows it in the view.
package com.diegocarloslima.byakugallery.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TileBitmapDrawable extends BitmapDrawable {

    private static final int MAX_SIZE = 2048;

    private TileBitmapDrawable(ImageView view, Bitmap bitmap) {
        super(view.getResources(), bitmap);
    }

    public interface OnInitializeListener {
        void onStartInitialization();

        void onEndInitialization();

        void onError(Exception e);
    }

    public static void attachTileBitmapDrawable(final ImageView imageView, final InputStream is,
            Drawable placeHolder, final OnInitializeListener listener) {
        imageView.setImageDrawable(placeHolder);
        if (listener != null) {
            listener.onStartInitialization();
        }
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    is.close();
                    byte[] data = out.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = 1;
                    // The library's drawable decodes the picture in tiles with a region decoder
                    // and can show full detail when zoomed, whereas this one decodes it once,
                    // halving the size until the longer side fits 2048 px: a 5000 x 3000 image
                    // gets sample size 4 (5000, then 2500, then 1250) and is shown at 1250 x 750.
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bitmap == null) {
                        return new IllegalArgumentException("the stream holds no image");
                    }
                    return bitmap;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Bitmap) {
                    imageView.setImageDrawable(new TileBitmapDrawable(imageView, (Bitmap) result));
                    if (listener != null) {
                        listener.onEndInitialization();
                    }
                } else if (listener != null) {
                    listener.onError((Exception) result);
                }
            }
        }.execute();
    }
}
