/*
 * Shows the guide images from AppConstants.GUIDE_IMAGES as swipeable pages in a ViewPager, with
 * one tappable dot per page in a row below it. The selected page's dot is disabled and the others
 * are enabled. Tapping a dot scrolls the pager to that page. The page-change listener keeps
 * currentPosition and the dot states in step, and hides the dot row on the last page. Each page
 * fragment is built by WelcomePageFactory, which calls back into onRefresh or goToMain. The
 * current index is saved with the instance state and restored on recreation.
 */
package com.pririto.custom.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.main.MainActivity;
import com.pririto.photoprint.R;

public class WelcomeDetailActivity extends BaseActivity implements WelcomePageFactory.WelcomeCallback {

	public final static String DATA_LIST = "welcome.data_list";
	public final static String EXTRA_IMAGE = "welcome.extra_image";

	private GuidePagerAdapter pagerAdapter;
	private LinearLayout dotsLayout; // 显示多个图标的layout
	private ImageView[] dots; // 多个图标
	private ViewPager pager; // 页面切换
	private int currentPosition = 0;

	@Override
	public void onRefresh() {
		hideStatusBar();
	}

	@Override
	public void goToMain() {
		// finish() removes the guide, so going back from the main screen does not return here.
		MainActivity.start(WelcomeDetailActivity.this);
		finish();
	}

	@Override
	public void onMessageReceived(Message msg) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_detail);

		if (savedInstanceState != null) {
			// The -1 default covers a bundle without EXTRA_IMAGE, since onSaveInstanceState skips
			// that key when the position is -1. The check below turns -1 into 0.
			currentPosition = savedInstanceState.getInt(EXTRA_IMAGE, -1);
		} else {
			currentPosition = 0;
		}

		final int[] imeages = AppConstants.GUIDE_IMAGES;
		// With no images there are no pages, and imeages[imeages.length - 1] below would throw, so
		// the activity closes first.
		if (imeages.length <= 0) {
			finish();
			return;
		}
		if (currentPosition < 0) {
			currentPosition = 0;
		}

		pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager(),
				imeages.length, imeages[imeages.length - 1]);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setPageMargin(0);
		// Keeps up to two pages on each side of the current one alive instead of recreating them
		// on swipe.
		pager.setOffscreenPageLimit(2);

		dotsLayout = (LinearLayout) findViewById(R.id.llayout);
		dots = new ImageView[imeages.length];
		final int pad = (int) getResources().getDimensionPixelSize(
				R.dimen.space_6);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < AppConstants.GUIDE_IMAGES.length; i++) {
			ImageView img = new ImageView(this);

			img.setImageResource(R.drawable.guide_round);
			img.setPadding(pad, pad, pad, pad);
			dotsLayout.addView(img, lp);
			dots[i] = img;
			// A disabled dot marks the selected page; onPageSelected reapplies the same rule on
			// every page change.
			dots[i].setEnabled(i != currentPosition);
			dots[i].setOnClickListener(dotClickListener);
			dots[i].setTag(i);
		}

		pager.addOnPageChangeListener(pageChangeListener);
		// The listener is added before this call, so a restored position also updates the dots and
		// the row's visibility.
		pager.setCurrentItem(currentPosition);

	}

	private final View.OnClickListener dotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The instanceof test also rejects a null tag; each tag is the dot's index, set in
			// onCreate.
			if (v.getTag() != null && v.getTag() instanceof Integer) {
				currentPosition = ((Integer) v.getTag()).intValue();
				pager.setCurrentItem(currentPosition, true);
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			currentPosition = pager.getCurrentItem();
			if (currentPosition < 0) {
				currentPosition = 0;
			}
			for (int i = 0; i < dots.length; i++) {
				if (currentPosition == i) {
					dots[i].setEnabled(false);
				} else {
					dots[i].setEnabled(true);
				}
			}

			// With three images, selecting page 2 hides the row, and returning to page 1 shows it
			// again; INVISIBLE keeps the row's space.
			if (currentPosition == dots.length - 1) {
				dotsLayout.setVisibility(View.INVISIBLE);
			} else {
				dotsLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	};

	@Override
	public void onDestroy() {
		// pager is still null when onCreate finished early because there were no images.
		if (pager != null) {
			pager.removeOnPageChangeListener(pageChangeListener);
		}
		releaseViews();
		super.onDestroy();
	}

	private void releaseViews() {
		pagerAdapter = null;
		dotsLayout = null;
		dots = null;
		pager = null;
		pageChangeListener = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// data
		final int[] imeages = AppConstants.GUIDE_IMAGES;
		if (imeages != null) {
			// onCreate reads back only EXTRA_IMAGE from this bundle.
			outState.putIntArray(DATA_LIST, imeages);
		}
		if (-1 != currentPosition) {
			outState.putInt(EXTRA_IMAGE, currentPosition);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean isWelcomeSkipped() {
		return true;
	}

	private static class GuidePagerAdapter extends FragmentStatePagerAdapter {
		private final int pageCount;
		private final int lastImageId;

		GuidePagerAdapter(final FragmentManager fManager, int pageCount,
				int lastImageId) {
			super(fManager);
			this.pageCount = pageCount;
			this.lastImageId = lastImageId;
		}

		@Override
		public Fragment getItem(int position) {
			// position runs from 0 to pageCount - 1, and pageCount is GUIDE_IMAGES.length, so the
			// index stays in range.
			final int imageId = AppConstants.GUIDE_IMAGES[position];
			return WelcomePageFactory.newInstance(imageId, lastImageId);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

	}

}
