/*
 * Lets the user pick device images from MediaStore, newest first, in a grid whose first tile opens
 * the camera. Rows come from one cursor that initVariables opens and onDestroy closes; each
 * loadPhotos call reads up to forty more, through loadData or the scroll listener's onLoadMore.
 * Three parallel lists hold each image's Uri, id and checked flag at index position − 1.
 * mapPosition remembers the grid position of every picked id, so the host can unpick by id. A
 * captured photo is scaled down and written into MediaStore as a new JPEG, then checkCursorChange
 * prepends it and picks it automatically. Picks and unpicks reach the host through OnPickPhoto.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.ralbetec.onclan.PostComposerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Callable;

public class PostPickPhotoFragment extends BaseFragment implements EndlessScrollListener.LoadMoreListener, AdapterView.OnItemClickListener {
    /**
     * Most rows read from cursorImage per load.
     */
    private static final int NUMBER_ITEM_EACH_LOAD = 40;

    /**
     * Renders one tile; PhotoAdapter chooses the camera or image implementation by position.
     */
    public interface BaseItem {
        View getView(int position, View convertView, ViewGroup parent);
    }

    /**
     * Tile at position 0. It is inflated once and reused unchanged, and nothing is bound to it per
     * position.
     */
    private class CameraItem implements BaseItem {
        private Context context;

        public CameraItem(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_camera, null);

                holder = new ViewHolder();

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            return convertView;
        }

        private class ViewHolder {
            public ImageView root;
        }
    }

    public class ImageItem implements BaseItem {
        private Context context;

        public ImageItem(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_gridview_pick_photo_fragment, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.photo_album);
                viewHolder.layoutChecked = (ImageView) convertView.findViewById(R.id.layout_checked);
                viewHolder.done = (ImageView) convertView.findViewById(R.id.ic_done);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Adapter position p maps to list index p − 1 because the camera tile holds position
            // 0, e.g. position 1 shows uriPhotos.get(0).
            Picasso.with(context).load(uriPhotos.get(position - 1)).centerCrop().fit().into(viewHolder.imageView);

            // The overlay is set on every bind because a recycled view still shows the previous
            // tile's state.
            if (itemCheckState.get(position - 1)) {
                viewHolder.layoutChecked.setVisibility(View.VISIBLE);
                viewHolder.done.setVisibility(View.VISIBLE);
            } else {
                viewHolder.layoutChecked.setVisibility(View.GONE);
                viewHolder.done.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class ViewHolder {
            ImageView imageView;
            ImageView layoutChecked;
            ImageView done;
        }
    }

    public class PhotoAdapter extends BaseAdapter {

        private Context context;

        public PhotoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Creates a new wrapper on every call; the wrapper holds only a context, so this step
            // just chooses the layout code.
            BaseItem baseItem = position == 0 ? new CameraItem(context) : new ImageItem(context);
            return baseItem.getView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            // One extra for the camera tile.
            return uriPhotos.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position > 0 ? uriPhotos.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position) {
            // Image tiles report their MediaStore id, which onItemClick receives as id; the camera
            // tile reports 0.
            return position > 0 ? ids.get(position - 1) : position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled camera view away from ImageItem, whose cast of the
            // tag to its own ViewHolder would fail.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }
    }

    private Activity activity;
    private GridView gridView;
    private PhotoAdapter mAdapter;
    private OnPickPhoto onPickPhoto;
    private Cursor cursorImage;
    /**
     * Projection shared by both queries: id, file path and MIME type.
     */
    final String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.MIME_TYPE};
    /**
     * Request code matched in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 96;
    /**
     * Set by createImageFile before the camera launches and read back by getDecodedBitmap after it
     * returns.
     */
    private String mCurrentPhotoPath;

    /**
     * uriPhotos, ids and itemCheckState keep the same length and share indexes; every add or
     * insert touches all three.
     */
    private ArrayList<Uri> uriPhotos = new ArrayList<>();
    private ArrayList<Long> ids = new ArrayList<>();

    /**
     * Maps a picked photo id to its grid position (list index + 1); only picked ids are present.
     */
    private HashMap<Long, Integer> mapPosition = new HashMap<>();
    private ArrayList<Boolean> itemCheckState = new ArrayList<>();

    @Override
    public void initVariables() {
        // Selects images that have a MIME type, newest first. The cursor stays open for paging
        // until onDestroy.
        cursorImage = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, MediaStore.MediaColumns.MIME_TYPE + " IS NOT NULL",
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void loadData() {
        loadPhotos();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // The picking paths call onPickPhoto without a null check, so they need this host, and the
        // host must also implement OnPickPhoto or this cast fails.
        if (activity instanceof PostComposerActivity) {
            onPickPhoto = (OnPickPhoto) activity;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursorImage != null) {
            cursorImage.close();
        }
    }

    public void changeNumberColumn() {
        if (activity != null) {
            gridView.setNumColumns(getResources().getInteger(R.integer.grid_item_per_row));
        }
    }

    /**
     * Re-queries MediaStore and walks the rows newest first until it reaches the Uri that used to
     * be at the top, prepending and picking each row before it. With an empty grid firstUriOld is
     * null, nothing matches, and every image is prepended.
     */
    public void checkCursorChange() {
        if (activity != null) {

            String firstUriOld = null;
            if (uriPhotos.size() > 0) {
                firstUriOld = uriPhotos.get(0).toString();
            }

            Cursor newCursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, MediaStore.MediaColumns.MIME_TYPE + " IS NOT NULL",
                    null, MediaStore.Images.Media.DATE_ADDED + " DESC");

            if (newCursor.getCount() > 0) {
                while (newCursor.moveToNext()) {
                    long photoId = newCursor.getLong(newCursor.getColumnIndex(MediaStore.Images.Media._ID));


                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);

                    if (uri.toString().equalsIgnoreCase(firstUriOld)) {
                        break;
                    } else {
                        uriPhotos.add(0, uri);
                        ids.add(0, photoId);
                        itemCheckState.add(0, false);


                        onPickPhoto.onPickPhoto(photoId);
                        // Existing picks move down one tile, so their stored positions shift
                        // before the new id is stored at position 1, e.g. a pick at 3 becomes 4.
                        // Reversing the two calls would shift the new entry to 2.
                        upPosition(mapPosition.keySet());
                        mapPosition.put(photoId, 1);
                        itemCheckState.set(0, true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            Log.i("PickPhotoFragment", "" + newCursor.getCount());
            // Only this query cursor is closed here; cursorImage stays open for paging.
            newCursor.close();
        }
    }

    /**
     * Adds one to every stored position.
     */
    private void upPosition(Set<Long> keys) {
        for (long key : keys) {
            int value = mapPosition.get(key);
            mapPosition.put(key, value + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_pick_photo, container, false);
        gridView = (GridView) mParent.findViewById(R.id.gridview);
        gridView.setNumColumns(getResources().getInteger(R.integer.grid_item_per_row));
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        mAdapter = new PhotoAdapter(activity);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(this);
        // Scrolling near the end calls onLoadMore, which reads the next page from cursorImage.
        gridView.setOnScrollListener(new EndlessScrollListener(this, 0, null));
        return mParent;
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * Appends up to NUMBER_ITEM_EACH_LOAD rows and stops once every cursor row has been read,
     * e.g. 95 images load as 40, 80, 95.
     */
    private void loadPhotos() {
        int sizeImageCursor = cursorImage.getCount();
        // The cursor starts before the first row (position -1), so position + 1 is the number of
        // rows already read.
        for (int i = 0; cursorImage.getPosition() + 1 < sizeImageCursor && i < NUMBER_ITEM_EACH_LOAD; i++) {
            cursorImage.moveToNext();
            long photoId = cursorImage.getLong(cursorImage.getColumnIndex(MediaStore.Images.Media._ID));

            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);

            uriPhotos.add(uri);
            ids.add(photoId);
            itemCheckState.add(false);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMore() {
        loadData();
    }

    public interface OnPickPhoto {
        void onPickPhoto(long id);

        void onUnPickPhoto(long id);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 is the camera tile. For other tiles the list index is position − 1, and id is
        // the MediaStore id from getItemId.
        if (position > 0) {
            if (!itemCheckState.get(position - 1)) {
                onPickPhoto.onPickPhoto(id);
                // Stored so onUnPickPhoto can find this tile when the host unpicks by id.
                mapPosition.put(id, position);
                itemCheckState.set(position - 1, true);

                // Only the tapped view is redrawn; itemCheckState keeps the state for later
                // rebinding.
                view.findViewById(R.id.ic_done).setVisibility(View.VISIBLE);
                view.findViewById(R.id.layout_checked).setVisibility(View.VISIBLE);
            } else {
                onPickPhoto.onUnPickPhoto(id);
                mapPosition.remove(id);
                itemCheckState.set(position - 1, false);

                view.findViewById(R.id.ic_done).setVisibility(View.GONE);
                view.findViewById(R.id.layout_checked).setVisibility(View.GONE);
            }
        } else {
            dispatchTakePictureIntent();
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing when no app handles image capture.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the full image to this file instead of
                // returning it in the result. If file creation failed, the camera is not launched.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    /**
     * Inserts a new MediaStore image row named JPEG_ plus a yyyyMMdd_HHmmss stamp and .jpg, then
     * writes the bytes through its output stream. This entry is separate from the camera's temp
     * file.
     */
    private void galleryAddPic(byte[] data) {
        ContentValues values = new ContentValues();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "JPEG_" + timeStamp + ".jpg";
        values.put(MediaStore.Images.Media.TITLE, imageName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);

        Uri uri = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        OutputStream imageOut;

        try {
            imageOut = activity.getContentResolver().openOutputStream(uri);

            try {
                imageOut.write(data);
                imageOut.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the host with an id picked in this grid. The id must be in mapPosition, because
     * its stored position − 1 is the list index to clear.
     */
    public void onUnPickPhoto(long id) {
        Log.i("position", "" + String.valueOf(mapPosition.get(id)));

        itemCheckState.set(mapPosition.get(id) - 1, false);
        mAdapter.notifyDataSetChanged();
        mapPosition.remove(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Decoding and compressing run off the UI thread. The continuation runs on the UI thread,
        // and always closes the dialog; it picks up the new image only if the background task did
        // not fail.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(getString(R.string.processing));
            dialog.show();
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Reads mCurrentPhotoPath, so that field must still hold the path of the file
                    // just captured.
                    Bitmap bitmap = getDecodedBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    galleryAddPic(byteArray);
                    return null;
                }
            }).continueWith(new Continuation<Object, Object>() {
                @Override
                public Object then(Task<Object> task) throws Exception {
                    dialog.dismiss();
                    if (task.isFaulted()) {
                        Log.e("PickPhotoFragment", "Processing photo failed", task.getError());
                    } else {
                        checkCursorChange();
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        }
    }

    /**
     * createTempFile adds generated characters between the prefix and .jpg, so two shots in the
     * same second still get distinct names. The path is kept for decoding after the camera
     * returns.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private Bitmap getDecodedBitmap() {
        int properSize;
        // Target edge length: 100 for a cache size up to 3, 200 above 3 up to 6, and 400 above
        // that.
        if (OnClanUtil.getCacheSize(activity) <= 3) {
            properSize = 100;
        } else if (OnClanUtil.getCacheSize(activity) > 3 && OnClanUtil.getCacheSize(activity) <= 6) {
            properSize = 200;
        } else {
            properSize = 400;
        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / properSize, photoH / properSize);

        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        // E.g. a 3000×4000 photo with target 400 gives min(7, 10) = 7, which the decoder rounds
        // down to the power of two 4. A photo smaller than the target gives 0, which the decoder
        // treats as 1.
        bmOptions.inSampleSize = scaleFactor;
        return OnClanUtil.rotateBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions), mCurrentPhotoPath);
    }

}
