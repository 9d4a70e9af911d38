/*
 * Hosts a rich-text tip editor: a WebView loads a bundled HTML editor page, and each formatting
 * action is sent to the page's zss_editor object as a javascript: URL built by JSInterface. The
 * page answers in two ways. Navigation to onclantip URLs shows or hides the formatting toolbar,
 * and an alert() carrying the editor's HTML starts the post. Posting runs in this order: the title
 * check, then getHtml, then onJsAlert, then NetworkOperator.postTip with success() and fail() as
 * the Volley listeners. Photos come from PhotoPickerActivity, either already uploaded (result code
 * 1) or as a local file that is uploaded on a Bolts background task before being inserted.
 */
package com.ralbetec.onclan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.Constants;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.CheckableRelativeLayout;

import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class TipComposerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = TipComposerActivity.class.getSimpleName();

    /**
     * Request code that tells onActivityResult a result came from PhotoPickerActivity.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 0x44;

    /**
     * Read once in onCreate and passed to every photo upload; it is an empty string when no token
     * is stored.
     */
    private String accessToken;

    private EditText editTitle;

    /**
     * Both values are copied from the launching intent and sent unchanged with each postTip call.
     */
    private String gameId;
    private int useAlias;

    private WebView webView;
    /**
     * The same instance is registered with the page and also called directly from Java for every
     * editor command.
     */
    private JSInterface jsInterface;

    /**
     * A new dialog is created for each upload and closed in uploadPhotoComplete.
     */
    private ProgressDialog progressDialog;

    private NetworkOperator networkOperator;

    /**
     * The formatting toolbar row, which onFocus and onFocusLost show or hide as the editor gains
     * or loses focus.
     */
    private HorizontalScrollView ckEditor;
    /**
     * Each checkbox copies its checked state to the matching layout in onClick, so the two stay
     * visually paired.
     */
    private CheckBox cbBold, cbItalic, cbUnderline, cbOrdered, cbUnOrdered;
    private CheckableRelativeLayout btnBold, btnItalic, btnUnderline, btnOrdered, btnUnOrdered;

    /**
     * Tag names handed to setHeading by the index of the chosen dialog item.
     */
    private String[] headings = new String[] {"h1", "h2", "h3", "h4", "h5", "h6"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

        setContentView(R.layout.activity_tip_composer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.write_a_tip);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accessToken = Prefs.with(mContext).getString("accessToken", "");

        networkOperator = NetworkOperator.getInstance().init(this);

        // The launching intent must carry extras; getInt gives 0 when useAlias is absent.
        Bundle data = getIntent().getExtras();
        gameId = data.getString("gameId");
        useAlias = data.getInt("useAlias");

        ckEditor = (HorizontalScrollView) findViewById(R.id.ck_editor);
        editTitle = (EditText) findViewById(R.id.edit_title);
        editTitle.setTextColor(getResources().getColor(R.color.black));

        btnBold = (CheckableRelativeLayout) findViewById(R.id.layout_bold);
        btnItalic = (CheckableRelativeLayout) findViewById(R.id.layout_italic);
        btnUnderline = (CheckableRelativeLayout) findViewById(R.id.layout_underline);
        btnOrdered = (CheckableRelativeLayout) findViewById(R.id.layout_ordered_list);
        btnUnOrdered = (CheckableRelativeLayout) findViewById(R.id.layout_unordered_list);

        cbBold = (CheckBox) findViewById(R.id.btn_bold);
        cbItalic = (CheckBox) findViewById(R.id.btn_italic);
        cbUnderline = (CheckBox) findViewById(R.id.btn_underline);
        cbOrdered = (CheckBox) findViewById(R.id.btn_ordered_list);
        cbUnOrdered = (CheckBox) findViewById(R.id.btn_unordered_list);

        ImageButton btnInsertImage = (ImageButton) findViewById(R.id.btn_attach_photo);
        ImageButton btnInsertLink = (ImageButton) findViewById(R.id.btn_attach_link);
        ImageButton btnHeading = (ImageButton) findViewById(R.id.btn_heading);

        cbBold.setOnClickListener(this);
        cbItalic.setOnClickListener(this);
        cbUnderline.setOnClickListener(this);
        cbOrdered.setOnClickListener(this);
        cbUnOrdered.setOnClickListener(this);
        btnInsertImage.setOnClickListener(this);
        btnInsertLink.setOnClickListener(this);
        btnHeading.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The editor reports focus changes through "onclantip" URLs
                if (url.startsWith("onclantip")) {
                    if (url.substring(url.lastIndexOf("/") + 1).equalsIgnoreCase("onFocus")) {
                        jsInterface.onFocus();
                    } else {
                        jsInterface.onFocusLost();
                    }
                } else {
                    // Other URLs are loaded in this same WebView; returning true in every case
                    // keeps all navigation inside it.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The placeholder is set only after the page finishes loading, because the editor
                // script is not available before then.
                jsInterface.setPlaceHolder(getString(R.string.write_something));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The editor's HTML content arrives through alert()
                Log.d(TAG, message);
                // An editor that still shows only its placeholder reports that text as its
                // content, so it counts as empty just like an empty message.
                if (TextUtils.isEmpty(message) || message.equals(getString(R.string.write_something))) {
                    SnackBarManager.showMultiLine(TipComposerActivity.this, R.string.tip_content_empty);
                } else {
                    // The post is sent and the activity stays open until the reply arrives.
                    // success() finishes it once the tip is accepted; otherwise the message is
                    // shown here and the composed content is kept.
                    networkOperator.postTip(gameId, editTitle.getText().toString(), "html", message, useAlias, success(), fail());
                    SnackBarManager.showMultiLine(TipComposerActivity.this, R.string.tip_will_appear_shortly);
                }
                // confirm() closes the JavaScript alert, and returning true stops the WebView from
                // showing its own alert dialog.
                result.confirm();
                return true;
            }
        });
        webView.setAnimationCacheEnabled(false);
        webView.setDrawingCacheEnabled(false);
        webView.setDrawingCacheBackgroundColor(getResources().getColor(android.R.color.background_light));
        webView.setWillNotCacheDrawing(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setSaveEnabled(true);

        jsInterface = new JSInterface();
        webView.addJavascriptInterface(jsInterface, "JSInterface");

        WebSettings webViewSettings = webView.getSettings();
        // JavaScript must be on, because every editor command is sent as a javascript: URL.
        webViewSettings.setJavaScriptEnabled(true);
        // Let JavaScript open windows automatically
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Allow file access
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setLightTouchEnabled(true);
        // Disable multiple opened windows.
        webViewSettings.setSupportMultipleWindows(false);
        webViewSettings.setDomStorageEnabled(true);
        // Enable App cache
        webViewSettings.setAppCacheEnabled(true);
        // Set location for App Cache
        webViewSettings.setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath()
                + "/cache");
        // Use best rendering priority
        webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Enable GeoLocationAPI
        webViewSettings.setGeolocationEnabled(true);
        // Database path for GeoLocationAPI
        webViewSettings.setGeolocationDatabasePath(getApplicationContext().getFilesDir().getAbsolutePath());
        // Enable storage and management of databases for HTML5 local storage
        webViewSettings.setDatabaseEnabled(true);
        // Database path
        webViewSettings.setDatabasePath(getApplicationContext().getFilesDir().getAbsolutePath()
                + "/databases");
        // Print the user agent
        System.err.println(webViewSettings.getUserAgentString());
        // Hide zoom controls
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setSupportZoom(false);
        // Full View Ports
        webViewSettings.setUseWideViewPort(true);
        // Load pages in overview mode
        webViewSettings.setLoadWithOverviewMode(true);
        // Disable Zoom Controls on APIs v11+
        if (Constants.API >= 11) {
            webViewSettings.setDisplayZoomControls(false);
            webViewSettings.setAllowContentAccess(true);
        }
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webViewSettings.setLoadsImagesAutomatically(true);

        // Load editor
        webView.loadUrl("file:///android_asset/html/editor.html");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bold:
                // By the time the click arrives, the checkbox has already toggled; its new state
                // goes to the layout, and then the editor toggles the style.
                btnBold.setChecked(cbBold.isChecked());
                jsInterface.setBold();
                break;
            case R.id.btn_italic:
                btnItalic.setChecked(cbItalic.isChecked());
                jsInterface.setItalic();
                break;
            case R.id.btn_underline:
                btnUnderline.setChecked(cbUnderline.isChecked());
                jsInterface.setUnderline();
                break;
            case R.id.btn_ordered_list:
                btnOrdered.setChecked(cbOrdered.isChecked());
                jsInterface.setOrderedList();
                break;
            case R.id.btn_unordered_list:
                btnUnOrdered.setChecked(cbUnOrdered.isChecked());
                jsInterface.setUnOrderedList();
                break;
            case R.id.btn_heading:
                AlertDialogManager.showItemsDialog(this, getString(R.string.select_heading), headings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the chosen row, so row 2 sends "h3".
                        jsInterface.setHeading(headings[which]);
                    }
                });
                break;
            case R.id.btn_attach_link:
                // A null parent is used because the dialog supplies the container for this view.
                View root = LayoutInflater.from(this).inflate(R.layout.layout_insert_link, null);
                // This local editTitle is the link-text box from the dialog and hides the tip
                // title field inside this case.
                final EditText editTitle = (EditText) root.findViewById(R.id.edit_title);
                final EditText editUrl = (EditText) root.findViewById(R.id.edit_url);

                ImageButton btnClear = (ImageButton) root.findViewById(R.id.btn_clear);
                btnClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editUrl.setText("");
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.insert_link));
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = editUrl.getText().toString();
                        if (!url.startsWith("http") && !url.startsWith("https")) {
                            url = "http://" + url;
                        }
                        jsInterface.insertLink(url, editTitle.getText().toString());
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.setView(root);
                builder.show();
                break;
            case R.id.btn_attach_photo:
                Intent pickPhoto = new Intent(this, PhotoPickerActivity.class);
                Bundle data = new Bundle();
                // The picker may offer already uploaded photos, allows a single choice, and crops
                // for a tip.
                data.putBoolean("allowPickUploaded", true);
                data.putBoolean("allowMultiple", false);
                data.putString("cropType", "tip");
                pickPhoto.putExtras(data);
                startActivityForResult(pickPhoto, REQUEST_CHOOSE_PHOTO);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK carries a local image URI that must first be uploaded; result code 1 carries
        // an already uploaded photo's id and URL, which are inserted directly.
        if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            // The content URI is turned into a file path because UploadTask takes a path.
            String photoPath = OnClanUtil.getRealPathFromURI(this, data.getData());
            uploadPhoto(photoPath); // Upload a new photo
        } else if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == 1) {
            // Insert an image to editor for the selected photo
            String photoId = data.getExtras().getString("photoId");
            String photoUrl = data.getExtras().getString("photoUrl");
            jsInterface.insertImage(photoUrl, "", photoId);
        }
    }

    private void uploadPhoto(final String path) {
        // The upload runs off the main thread. onSuccess runs the continuation only if the call
        // finished without an exception, and UI_THREAD_EXECUTOR runs it on the main thread so
        // views can be touched.
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return UploadTask.uploadPhoto(path, "tip", accessToken);
            }
        }).onSuccess(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                uploadPhotoComplete(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * An empty result is reported as a connection error. A photo is inserted only when status is
     * true and errorCode is 0; otherwise the server's "info" text is shown. A JSON error is
     * logged and reported as a connection error, after the dialog is already gone.
     */
    private void uploadPhotoComplete(String result) {
        // The dialog is dismissed before any branch so that every outcome leaves it closed.
        progressDialog.dismiss();

        if (TextUtils.isEmpty(result)) {
            SnackBarManager.showMultiLine(this, R.string.connect_error);
        } else {
            try {
                // The expected shape is
                // {"status":true,"errorCode":0,"data":{"photoId":...,"url":...}}; on failure the
                // message is read from "info".
                JSONObject json = new JSONObject(result);
                boolean status = json.getBoolean("status");
                int errorCode = json.getInt("errorCode");
                if (status && errorCode == 0) {
                    JSONObject data = json.getJSONObject("data");
                    String photoId = data.getString("photoId");
                    String url = data.getString("url");
                    // Insert image to editor
                    jsInterface.insertImage(url, "", photoId);
                } else {
                    SnackBarManager.showMultiLine(this, json.getString("info"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SnackBarManager.showMultiLine(this, R.string.connect_error);
            }
        }
    }

    /**
     * WebView.loadUrl must run on the main thread. runOnUiThread runs the code at once when
     * already there and posts it otherwise, so calls keep their order.
     */
    private void callJSFunction(final String function) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(function);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_tip_composer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ones not handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button shares the discard confirmation with the back key.
                confirmQuit();
                break;
            case R.id.action_post:
                // Only the title can be checked here; the body's HTML arrives later through
                // onJsAlert, where it gets its own empty check.
                if (TextUtils.isEmpty(editTitle.getText().toString())) {
                    SnackBarManager.showMultiLine(TipComposerActivity.this, R.string.tip_title_empty);
                } else {
                    // Nothing is returned here; the HTML comes back through the page's alert and
                    // onJsAlert.
                    jsInterface.getHtml();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A new listener is built for each post, and it closes the screen only when the server accepts
     * the tip.
     */
    private Response.Listener<JSONObject> success() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    // Success needs status true and errorCode 0; otherwise the reply's "message"
                    // is shown and the composed content stays in place.
                    if (status && errorCode == 0) {
                        Toast.makeText(TipComposerActivity.this, R.string.post_tip_success, Toast.LENGTH_SHORT).show();
                        // Posts the event with the tag "RefreshTip" so that subscribers registered
                        // under that tag can reload tips.
                        EventBus.getDefault().post("PostTipSuccess", "RefreshTip");
                        finish();
                    } else {
                        SnackBarManager.showMultiLine(TipComposerActivity.this, response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SnackBarManager.showMultiLine(TipComposerActivity.this, R.string.connect_error);
                }
            }
        };
    }

    private Response.ErrorListener fail() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.showMultiLine(TipComposerActivity.this, R.string.connect_error);
            }
        };
    }

    @Override
    public void onBackPressed() {
        confirmQuit();
    }

    /**
     * Asks before leaving; only the Discard button closes the screen.
     */
    private void confirmQuit() {
        new MaterialDialog.Builder(mContext)
                .title(R.string.confirm_discard)
                .content(R.string.discard_desc)
                .positiveText(R.string.discard)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Calling the superclass method directly skips this class's onBackPressed,
                        // which would otherwise open the dialog again.
                        TipComposerActivity.super.onBackPressed();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds javascript: URLs that call the page's zss_editor functions and sends them to the
     * WebView through callJSFunction.
     */
    private class JSInterface {

        public JSInterface() {

        }

        // Escapes a value for use inside a single-quoted JavaScript string
        private String escapeJs(String value) {
            // Backslashes are escaped first so the backslashes added later are not doubled. For
            // example, it's becomes it\'s, and a line break becomes \n. A null value stays null
            // and is written into the script as the word null.
            if (value == null) {
                return null;
            }
            return value.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
        }

        public void setBold() {
            callJSFunction("javascript:zss_editor.setBold()");
        }

        public void setItalic() {
            callJSFunction("javascript:zss_editor.setItalic()");
        }

        public void setUnderline() {
            callJSFunction("javascript:zss_editor.setUnderline()");
        }

        public void setOrderedList() {
            callJSFunction("javascript:zss_editor.setOrderedList()");
        }

        public void setUnOrderedList() {
            callJSFunction("javascript:zss_editor.setUnorderedList()");
        }

        public void setBlockQuote() {
            callJSFunction("javascript:zss_editor.setBlockquote()");
        }

        public void setHeading(String heading) {
            // The heading is not escaped; both callers take it from the fixed headings array.
            String webUrl = "javascript:zss_editor.setHeading('" + heading + "')";
            callJSFunction(webUrl);
        }

        public void insertLink(String url, String title) {
            String prepare = "javascript:zss_editor.prepareInsert()";
            // prepareInsert is loaded before the insert call. When this runs on the main thread,
            // it reaches the page before the queued insertion.
            webView.loadUrl(prepare);
            String webUrl = "javascript:zss_editor.insertLink('" + escapeJs(url) + "','" + escapeJs(title) + "')";
            callJSFunction(webUrl);
        }

        public void insertImage(String url, String alt, String photoId) {
            String prepare = "javascript:zss_editor.prepareInsert()";
            webView.loadUrl(prepare);
            // Arguments go in the order url, alt, photoId; both callers pass an empty alt.
            String webUrl = "javascript:zss_editor.insertImage('" + escapeJs(url) + "','" + escapeJs(alt) + "','" + escapeJs(photoId) + "')";
            callJSFunction(webUrl);
        }

        public void setPlaceHolder(String hint) {
            // The hint is escaped because it comes from a localized string that may contain
            // quotes.
            String webUrl = "javascript:zss_editor.setPlaceholder('" + escapeJs(hint) + "')";
            callJSFunction(webUrl);
        }

        public void getHtml() {
            // The editor's HTML comes back as the alert message, which onJsAlert treats as the tip
            // body.
            callJSFunction("javascript:alert(zss_editor.getHTML())");
        }

        public void onFocus() {
            // Called from the WebViewClient, so the visibility change is routed through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ckEditor.setVisibility(View.VISIBLE);
                }
            });
        }

        public void onFocusLost() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ckEditor.setVisibility(View.GONE);
                }
            });
        }

    }

}
