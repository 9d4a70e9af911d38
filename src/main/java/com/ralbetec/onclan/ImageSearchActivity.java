/*
 * Searches remote images by text, shows the results a page at a time in a grid, and turns a tapped
 * result into a cropped local file for the caller. A search or page change calls
 * NetworkOperator.searchImage with the current offset, and the success listener parses the reply
 * into the adapter's photo list. Tapping a photo downloads it to app storage in an AsyncTask, then
 * launches ImageCropperActivity with the same crop type. The cropped path that activity returns is
 * passed back as this activity's result.
 */
package com.ralbetec.onclan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.PhotoGridAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.rey.material.widget.ProgressView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImageSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = ImageSearchActivity.class.getSimpleName();

    /**
     * Request code for the cropper launch, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE_CROP = 69;

    private Context context;
    private ProgressView loading;
    private EditText editSearch;
    private GridView gridView;

    private PhotoGridAdapter adapter;
    private NetworkOperator networkOperator;
    private ProgressDialog progressDialog;

    private TextView textPage;

    /**
     * List given to the adapter at construction; showPhotos appends parsed results here.
     */
    private List<PhotoPost.Photo> photos = new ArrayList<>();

    /**
     * start is the result offset sent to the search and moves in steps of 8; page is the 1-based
     * number shown. Page n matches start 8*(n-1), so page 3 is start 16.
     */
    private int start = 0;
    private int page = 1;

    /**
     * Set on the first successful response; the paging buttons do nothing until then.
     */
    private boolean searched = false;
    /**
     * Overwritten in onCreate by the "cropType" extra and forwarded unchanged to the cropper.
     */
    private String cropType = "avatar";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
        setContentView(R.layout.activity_image_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.image_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cropType = getIntent().getStringExtra("cropType");

        networkOperator = NetworkOperator.getInstance().init(this);

        loading = (ProgressView) findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        editSearch = (EditText) findViewById(R.id.edit_search);

        gridView = (GridView) findViewById(R.id.grid_photo);
        adapter = new PhotoGridAdapter(this, R.layout.remote_photo_item, photos);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // Only the keyboard search action triggers a query; it resets to the first page before
        // searching, then hides the keyboard.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    start = 0;
                    page = 1;
                    performSearch();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        ImageButton btnNext = (ImageButton) findViewById(R.id.btn_next);
        ImageButton btnPrev = (ImageButton) findViewById(R.id.btn_prev);
        textPage = (TextView) findViewById(R.id.text_page);

        btnNext.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
    }

    /**
     * Hides the grid behind the loading view and a fresh progress dialog, then queries with the
     * current text and offset; both listeners dismiss the dialog.
     */
    private void performSearch() {
        loading.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        progressDialog = new ProgressDialog(ImageSearchActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        networkOperator.searchImage(TAG, editSearch.getText().toString(), start, searchSuccessListener(), searchFailListener());
    }

    private Response.Listener<JSONObject> searchSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                searched = true;
                // The page label is set here only on success, so a failed first search leaves it
                // unchanged.
                textPage.setText(String.format(getString(R.string.search_page), page));
                loading.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);

                Log.d(TAG, response.toString());
                showPhotos(response);
            }
        };
    }

    /**
     * On failure both the loading view and the grid are hidden, and searched keeps its previous
     * value.
     */
    private Response.ErrorListener searchFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loading.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                SnackBarManager.showMultiLine(ImageSearchActivity.this, R.string.connect_error);
            }
        };
    }

    /**
     * Clears the adapter's current items before adding the new page, so the grid shows only the
     * latest results.
     */
    private void showPhotos(JSONObject response) {
        adapter.clear();
        List<PhotoPost.Photo> photoList = JsonUtil.parseSearchImage(response);
        for (PhotoPost.Photo photoData : photoList) {
            photos.add(photoData);
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final PhotoPost.Photo photo = (PhotoPost.Photo) parent.getItemAtPosition(position);
        // The download runs off the UI thread; the crop flow continues in onPostExecute.
        new DownloadImageTask().execute(photo.photoUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop is forwarded; a cancelled crop leaves this screen open for
        // another pick.
        if (requestCode == REQUEST_IMAGE_CROP && resultCode == RESULT_OK) {
            // The path the cropper put into its result intent.
            String croppedPath = data.getExtras().getString("path");
            // return the cropped path to the caller
            Intent intent = new Intent();
            intent.putExtra("path", croppedPath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_prev:
                if (searched) {
                    // Going back stops at the first page; from page 2 (start 8) it returns to page
                    // 1 (start 0). Paging shows only the loading view, not the progress dialog.
                    if (start != 0 && page != 1) {
                        start -= 8;
                        page -= 1;
                        textPage.setText(String.format(getString(R.string.search_page), page));
                        loading.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                        networkOperator.searchImage(TAG, editSearch.getText().toString(), start, searchSuccessListener(), searchFailListener());
                    }
                }
                break;
            case R.id.btn_next:
                // Next has no upper bound; offset and label advance before the request, so a
                // failed request leaves them on the new page.
                if (searched) {
                    start += 8;
                    page += 1;
                    textPage.setText(String.format(getString(R.string.search_page), page));
                    loading.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    networkOperator.searchImage(TAG, editSearch.getText().toString(), start, searchSuccessListener(), searchFailListener());
                }
                break;
        }
    }

    /**
     * Takes the image URL, reports integer percent progress, and yields the saved file's absolute
     * path, or null on any I/O failure.
     */
    private class DownloadImageTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog downloadProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadProgressDialog = new ProgressDialog(context);
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialog.setTitle(R.string.loading);
            downloadProgressDialog.setProgress(0);
            downloadProgressDialog.setMax(100);
            downloadProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            File file = null;
            HttpURLConnection connection = null;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // connect
                connection.connect();

                // save image to file
                String fileName = System.currentTimeMillis() + ".jpg";
                // The name comes from the current time in milliseconds, so each download gets its
                // own file in the app folder.
                file = new File(StorageUtil.APP_FOLDER, fileName);
                fileOutputStream = new FileOutputStream(file);
                // get image
                inputStream = connection.getInputStream();
                // get total size
                int totalSize = connection.getContentLength();
                int downloadedSize = 0;
                byte[] buffer = new byte[1024];

                int bufferLength = 0;

                // read returns -1 at end of stream, which ends the loop. Progress is published
                // only when the server sent a length, because getContentLength gives -1 when it is
                // unknown; 51200 of 204800 bytes gives 25.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    if (totalSize > 0) {
                        publishProgress(downloadedSize * 100 / totalSize);
                    }
                }
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Nulling file makes the task return null, so onPostExecute shows the error
                // instead of cropping a partial file.
                file = null;
            } finally {
                // Closing in finally covers both the normal and failure paths; closeQuietly skips
                // streams that were never opened and logs close errors instead of throwing.
                closeQuietly(fileOutputStream);
                closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return file != null ? file.getAbsolutePath() : null;
        }

        private void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with the percent passed to publishProgress.
            downloadProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);
            if (downloadProgressDialog != null) {
                downloadProgressDialog.dismiss();
            }
            // null means the download failed; otherwise the file goes to the cropper with the crop
            // type and path, and its result comes back through onActivityResult.
            if (filePath != null) {
                // crop image
                Intent crop = new Intent(ImageSearchActivity.this, ImageCropperActivity.class);

                Bundle extras = new Bundle();
                extras.putString("cropType", cropType);
                extras.putBoolean("uploadAttachment", false);
                extras.putString("path", filePath);

                crop.putExtras(extras);

                startActivityForResult(crop, REQUEST_IMAGE_CROP);
            } else {
                // show snack bar error
                SnackBarManager.showMultiLine(ImageSearchActivity.this, R.string.error_download);
            }
        }
    }
}
