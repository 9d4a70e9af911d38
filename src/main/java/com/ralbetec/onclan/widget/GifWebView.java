/*
 * Shows a single image by loading a small HTML page into a transparent WebView, and reports the
 * page's height to a listener once loading finishes. After each load, the WebViewClient runs a
 * script that measures the body and calls the "onClan" bridge. The bridge's resize forwards the
 * height to OnLoadPageFinished. Short taps go to a separate click listener, while every touch
 * still reaches the WebView.
 */
package com.ralbetec.onclan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class GifWebView extends WebView {

    private OnLoadPageFinished onLoadPageFinished;

    public interface OnLoadPageFinished {
        public void onPageFinished(float contentHeight);
    }

    public GifWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebview();
    }

    public GifWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebview();
    }

    public GifWebView(Context context) {
        super(context);
        setupWebview();
    }

    public void addOnLoadPageFinished(OnLoadPageFinished onLoadPageFinished) {
        this.onLoadPageFinished = onLoadPageFinished;
    }

    @SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
	private void setupWebview() {
        setBackgroundColor(0);
        // Cached copies are used whenever present, so an image already shown can load without the
        // network.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setJavaScriptEnabled(true);

        addJavascriptInterface(new GifJS(), "onClan");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The bridge method this reaches runs on the WebView's background bridge thread,
                // not the UI thread, so the listener is called there too.
                GifWebView.this.loadUrl("javascript:window.onClan.resize(document.body.getBoundingClientRect().height);");

                super.onPageFinished(view, url);
            }
        });
    }

    public void setImage(String gifUrl) {
        // The URL is HTML-escaped so quotes in it cannot break the src attribute.
        String data = "<html><head><meta name='viewport' " +
                "content='target-densityDpi=device-dpi'/>" + getCSS() + "</head><body>" +
                "<img src=\"" + TextUtils.htmlEncode(gifUrl) + "\" /></body></html>";
        loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    public void setImageFromAssets(String gifUrl) {
        // The path is appended as is, so it must start with a slash, as in "/gifs/a.gif".
        setImage("file:///android_asset" + gifUrl);
    }

    private String getCSS(){
    	StringBuilder css = new StringBuilder();
    	try{
    		BufferedReader in = new BufferedReader(new InputStreamReader(getContext().getAssets().open("css/gif_image.css")));
    		String line;
    		
    		// Lines are joined without newlines. On an IOException, whatever was read, possibly
    		// nothing, is used.
    		while((line = in.readLine())!=null){
    			css.append(line);
    		}
    		
    		in.close();
    	} catch(IOException e){
    		e.printStackTrace();
    	}
    	
    	return css.toString();
    }

    private class GifJS {
        @JavascriptInterface
        public void resize(final float height) {
            if (onLoadPageFinished != null) {
                onLoadPageFinished.onPageFinished(height);
            }
        }
    }

    private static final int MAX_CLICK_DURATION = 200;
    private long startClickTime;
    private OnClickListener onClickListener;

    public void addOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startClickTime = Calendar.getInstance().getTimeInMillis();
                break;
            }
            case MotionEvent.ACTION_UP: {
                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                // Only a release within 200 ms of the last press counts as a click.
                if (clickDuration < MAX_CLICK_DURATION) {
                    if (onClickListener != null) {
                        onClickListener.onClick(this);
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
