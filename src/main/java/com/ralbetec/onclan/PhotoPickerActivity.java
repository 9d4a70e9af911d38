/*
 * Builds a one- or two-tab photo picker from the launching intent's extras. Page 0 is always a
 * LocalPhotoFragment. Page 1, an UploadedPhotosFragment, exists only when allowPickUploaded is
 * true. Both fragments receive the same extras bundle, to which onCreate adds the signed-in userId
 * and a photoType copied from cropType. With one page the tab strip is hidden, since there is
 * nothing to switch to.
 */
package com.ralbetec.onclan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.fragment.LocalPhotoFragment;
import com.ralbetec.onclan.fragment.UploadedPhotosFragment;
import com.ralbetec.onclan.widget.SlidingTabLayout;

import me.alexrs.prefs.lib.Prefs;

/**
 * Picks a photo from the device's images or, when "allowPickUploaded" is set, from the user's uploaded photos.
 */
public class PhotoPickerActivity extends BaseActivity {

	private static final String TAG = PhotoPickerActivity.class.getSimpleName();

	private boolean allowPickUploaded;
	private Bundle data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_photo_picker);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.choose_from_gallery);

		// The intent must carry extras: the bundle is read and changed right away, and both pages
		// get it.
		data = getIntent().getExtras();
		allowPickUploaded = data.getBoolean("allowPickUploaded");
		// An empty string when no userId was saved.
		data.putString("userId", Prefs.with(mContext).getString("userId", ""));
		// The fragments read the crop kind under photoType, so the caller's cropType is copied
		// across.
		data.putString("photoType", data.getString("cropType"));

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new PickerPagerAdapter(getSupportFragmentManager()));
		SlidingTabLayout tabStrip = (SlidingTabLayout) findViewById(R.id.tabs);
		if (allowPickUploaded) {
			tabStrip.setDistributeEvenly(true);
			tabStrip.setDefaultTextColor("#ffffff");
			tabStrip.setViewPager(viewPager);
		} else {
			tabStrip.setVisibility(View.GONE);
		}
	}

	private class PickerPagerAdapter extends FragmentPagerAdapter {

		public PickerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return LocalPhotoFragment.newInstance(data);
			}
			return UploadedPhotosFragment.newInstance(data);
		}

		@Override
		public int getCount() {
			// Tied to the flag, so page 1 is never created when uploaded photos are not allowed.
			return allowPickUploaded ? 2 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(position == 0 ? R.string.device_photos : R.string.uploaded_photos);
		}

		/**
		 * The uploaded photos load only once their tab is shown.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Page 1 only exists as an UploadedPhotosFragment, so the cast holds; page 0 needs no
			// init.
			if (position == 1) {
				((UploadedPhotosFragment) object).init();
			}
		}
	}
}
