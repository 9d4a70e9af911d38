/*
 * Shows the device's external-storage images in a grid, newest first, and returns the user's pick
 * to the host activity. A CursorLoader queries MediaStore and hands its cursor to PhotoAdapter,
 * which loads each cell with Picasso. With allowMultiple false a tap returns one content URI at
 * once. With it true, taps toggle grid checks, selectedCount drives an action mode, and that
 * mode's select action returns the checked MediaStore ids. EventBus events shrink or empty the
 * thumbnail cache, so registering in onAttach is paired with unregistering in onDetach.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralbetec.onclan.PhotoPickerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.widget.CheckableLayout;
import com.ralbetec.onclan.widget.PhotoImageView;
import com.squareup.picasso.Picasso;

import org.simple.eventbus.EventBus;

public class LocalPhotoFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    private static final String TAG = LocalPhotoFragment.class.getSimpleName();
    /**
     * Loader id; initLoader with the same id reattaches to the existing loader instead of running
     * the query again.
     */
    private static final int LOADER_CURSOR = 1;
    private LayoutInflater inflater;
    private PhotoAdapter mAdapter;
    private GridView mGridView;
    private ThumbnailCache mCache;
    /**
     * When false, ThumbnailAsyncTask returns its bitmaps without putting them in mCache.
     */
    private boolean mCacheEnabled = false;
    private boolean allowMultiple;
    private AppCompatActivity hostActivity;
    private ActionMode actionMode;
    /**
     * Number of checked cells, shown as the action-mode title; reset to 0 when the action mode is
     * destroyed.
     */
    private int selectedCount = 0;

    public static LocalPhotoFragment newInstance(Bundle data) {
        LocalPhotoFragment pickGalleryFragment = new LocalPhotoFragment();
        pickGalleryFragment.setArguments(data);
        return pickGalleryFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PhotoPickerActivity or this cast throws; results and the action mode
        // both go through it.
        hostActivity = (PhotoPickerActivity) activity;
        // Subscribes the onEventMainThread cache handlers below; onDetach unregisters them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initVariables() {
        // A missing key reads as false, which gives single-pick mode.
        allowMultiple = getArguments().getBoolean("allowMultiple");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        mParent = inflater.inflate(R.layout.fragment_local_photo_picker, container, false);
        mGridView = (GridView) mParent.findViewById(R.id.grid_photo);
        // The budget is in bytes, matching what ThumbnailCache.sizeOf counts per entry.
        mCache = new ThumbnailCache(OnClanUtil.getCacheSize(mContext));
        mAdapter = new PhotoAdapter(mContext);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        // In multiple-choice mode the grid toggles a cell's checked state on each tap before
        // onItemClick runs.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        // Drops the bitmap of a cell moved to the scrap heap, so a recycled cell holds no image
        // until it is bound again.
        mGridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ((PhotoImageView) view.findViewById(R.id.photo_album)).setImageBitmap(null);
            }
        });
        return mParent;
    }

    @Override
    public void loadData() {
        // Results arrive in mCursorCallbacks.onLoadFinished.
        getLoaderManager().initLoader(LOADER_CURSOR , null, mCursorCallbacks);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
        if (allowMultiple) {
            // This already reflects the current tap, because the grid toggled it first, so a check
            // raises the count and an uncheck lowers it.
            boolean isChecked = mGridView.isItemChecked(position);
            if (isChecked) {
                selectedCount++;
            } else {
                selectedCount--;
            }
            ((CheckableLayout) view).setChecked(isChecked);
            SparseBooleanArray arrayState = mGridView.getCheckedItemPositions();
            boolean hasCheckedElement = false;
            // Scans the checked-position map until a true value appears; the map can keep false
            // entries for unchecked positions, so its size alone proves nothing. For example, {3:
            // false, 5: true} stops at index 1 with true.
            for (int i = 0, length = arrayState.size(); i < length && !hasCheckedElement; hasCheckedElement = arrayState.valueAt(i), i++);
            if (hasCheckedElement) {
                if (actionMode == null) {
                    // Started once per selection session; onDestroyActionMode sets the field back
                    // to null.
                    actionMode = hostActivity.startSupportActionMode(new ActionModeCallback());
                }
                actionMode.setTitle(String.valueOf(selectedCount));
            } else if (actionMode != null) {
                // Unchecking the last cell ends the action mode, and its destroy callback resets
                // the count and the checks.
                actionMode.finish();
            }
        } else {
            Intent intent = new Intent();
            // id is the row's _ID, because CursorAdapter reports the _id column as the item id; id
            // 42 gives the image content URI ending in /42.
            intent.setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
            hostActivity.setResult(Activity.RESULT_OK, intent);
            hostActivity.finish();
        }
    }

    public void onEventMainThread(Event.CacheEvictAllEvent e) { mCache.evictAll(); }

    /**
     * Halves the cache. For example, 8 MB of entries is trimmed to 4 MB, evicting the least
     * recently used bitmaps first.
     */
    public void onEventMainThread(Event.CacheTrimToSizeEvent e) { mCache.trimToSize(mCache.size() / 2); }

    /**
     * The adapter only borrows the cursor that these callbacks pass in; the loader owns it and
     * closes it.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mCursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // _ID is required, because CursorAdapter needs an _id column and uses it for item ids.
            final String[] projection = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
            };
            final String selection = MediaStore.Images.ImageColumns.MIME_TYPE + " IS NOT NULL";

            return new CursorLoader(
                    mContext,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mAdapter.swapCursor(data);
        }

        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader closes the old cursor.
            mAdapter.swapCursor(null);
        }
    };

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, R.id.menu_action_select, Menu.NONE, R.string.select);
            mode.setTitle(String.valueOf(selectedCount));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(String.valueOf(selectedCount));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_action_select:
                    // This must be read before mode.finish(), because onDestroyActionMode unchecks
                    // every cell and would leave the array empty. The ids exist because
                    // CursorAdapter has stable ids.
                    long[] selectedPics = mGridView.getCheckedItemIds();
                    Bundle bundle = new Bundle();
                    bundle.putLongArray("selectedPics", selectedPics);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    hostActivity.setResult(Activity.RESULT_OK, intent);
                    mode.finish();
                    hostActivity.finish();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears every check so the grid agrees with selectedCount going back to 0, including
            // when the user dismisses the mode directly.
            for (int i=0; i<mGridView.getAdapter().getCount(); i++) {
                mGridView.setItemChecked(i, false);
            }
            selectedCount = 0;
            // Clears the field only when the mode that ended is the tracked one.
            if (mode == actionMode) {
                actionMode = null;
            }
        }
    }

    /**
     * Decodes a MediaStore mini thumbnail off the main thread, rotates it through
     * OnClanUtil.rotateBitmap, caches it when mCacheEnabled is true, and sets it on the target
     * view.
     */
    public class ThumbnailAsyncTask extends AsyncTask<Long, Void, Bitmap> {
        private final ImageView mTarget;

        public ThumbnailAsyncTask(final ImageView target) {
            mTarget = target;
        }

        protected void onPreExecute() {
            // Tags the view with this task. If the recycled view later gets another task, the tag
            // is replaced and onPostExecute discards this result.
            mTarget.setTag(this);
        }

        protected Bitmap doInBackground(final Long... params) {
            final long id = params[0];
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    mContext.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bitmap != null) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                bitmap = OnClanUtil.rotateBitmap(mContext, bitmap, uri);
                // rotateBitmap may return null, so the result is checked again before it is
                // cached.
                if (mCacheEnabled && bitmap != null) {
                    mCache.put(id, bitmap);
                }
            }
            return bitmap;
        }

        protected void onPostExecute(final Bitmap result) {
            if (mTarget.getTag() == this) {
                mTarget.setImageBitmap(result);
                mTarget.setTag(null);
            }
        }
    }

    public static class ThumbnailCache extends LruCache<Long, Bitmap> {
        public ThumbnailCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(Long key, Bitmap value) {
            // Counts the bitmap's bytes. For example, a 96x96 ARGB_8888 bitmap has 384 row bytes ×
            // 96 = 36864.
            return value.getRowBytes() * value.getHeight();
        }
    }

    private class PhotoAdapter extends CursorAdapter {
        public PhotoAdapter(Context context) {
            // Starts with no cursor and auto-requery off; the loader supplies and refreshes the
            // cursor through swapCursor.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Uses the inflater saved in onCreateView.
            View rowView = inflater.inflate(R.layout.local_photo_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.imageView = (ImageView) rowView.findViewById(R.id.photo_album);
            rowView.setTag(holder);
            return rowView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final long photoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            final ViewHolder holder = (ViewHolder) view.getTag();
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);
            // fit() resizes the image to the view's measured bounds, and centerCrop fills the
            // cell. Picasso also cancels any earlier request for the same recycled ImageView.
            Picasso.with(getActivity()).load(uri).fit().centerCrop().into(holder.imageView);
        }
    }

    /**
     * Holds the cell's ImageView so bindView skips findViewById.
     */
    private class ViewHolder {
        public ImageView imageView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }
}
