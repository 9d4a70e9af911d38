/*
 * Keeps one Volley request queue and one image loader for the process, each built lazily on first
 * use. onCreate stores the instance so static getInstance can reach them. Requests are queued
 * under a tag, and cancelPendingRequests cancels everything under that tag.
 */
package com.ralbetec.onclan;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.RedirectError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * The application: one Volley request queue for the whole app, and the image loader over it.
 */
public class OnClanApplication extends Application {

	public static final String TAG = OnClanApplication.class.getSimpleName();

	/**
	 * Set only in onCreate, so getInstance returns null before the application is created.
	 */
	private static OnClanApplication mInstance;

	private RequestQueue mRequestQueue;

	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static synchronized OnClanApplication getInstance() {
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Volley 1.0.19 turns a 301/302 into a RedirectError; the answer goes to the request's own parser instead
			// (HandleExternalIntentActivity reads the app link in a 302's body).
			mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()) {
				@Override
				public NetworkResponse performRequest(Request<?> request) throws VolleyError {
					try {
						return super.performRequest(request);
					} catch (RedirectError e) {
						// The redirect's response is handed on as an ordinary response, so the
						// request's parser receives the 3xx body.
						return e.networkResponse;
					}
				}
			});
			// A RequestQueue built by hand must be started, or added requests never run.
			mRequestQueue.start();
		}
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			// sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, whatever
			// their size.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to this class's TAG, so such requests can still be
		// cancelled as a group.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// With no queue built yet nothing was ever queued, and checking the field avoids creating
		// a queue just to cancel.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
