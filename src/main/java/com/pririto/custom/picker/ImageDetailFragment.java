/*
 * Shows a full-screen, swipeable preview of picker images and lets the user mark the current one
 * as selected. The host activity supplies the image lists and handles back, next and select
 * through PickerCallbacks, which onAttach captures and onDetach clears. The pager's current item
 * drives the position field, which feeds the "n/total" title, the select button state and the
 * count label. Tapping a photo toggles the title and bottom bars with slide animations. setData
 * can re-feed a live instance, rebuilding the pages and jumping to a new position.
 */
package com.pririto.custom.picker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.define.Asset;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.view.ViewPagerHack;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends BaseFragment {
    private static final String TAG = "f0";
	private static final String DONE_NAME_KEY = "ARG_DONE_NAME";
	private static final String DONE_ENABLE_KEY = "ARG_DONE_ENABLE";
	private static final String POSITION_KEY = "ARG_POSITION";
	private static final String SHOW_ANIMATE_KEY = "ARG_SHOW_ANIMATE";

    ViewPagerHack pager;
    TextView backButton;
    TextView titleText,selectedNumber,selectButton,nextButton;
    RelativeLayout titleBar;
    LinearLayout bottomBar;

    /**
     * The adapter holds a private copy of the display list; page count and title total come from
     * this copy, not from the callbacks' list.
     */
    private ImagePagerAdapter adapter = new ImagePagerAdapter(this);

	private String doneName;
    /**
     * Zero-based index of the shown image, kept in step with the pager by getCurrentAsset.
     */
    private int position;
	private boolean doneEnabled;
	/**
	 * True while both bars are slid off screen; setData resets it to false.
	 */
	private boolean barsHidden;
	private boolean showAnimate;

	/**
	 * Duration in milliseconds for every bar slide animation.
	 */
	private int animDuration = 200;
	private PickerCallbacks callbacks;

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
            // getCurrentAsset runs before refreshState, so the position used for the title is
            // already the newly selected page.
            refreshState(getCurrentAsset());
		}
	};
	
	public interface PickerCallbacks {
        Asset getSelectedAsset();

         ArrayList<Asset> getSelectedAssets();
         ArrayList<Asset> getAllAssets();

        void onSelect(Asset asset);
		void onBack();
		void onNext();
		boolean isNextHidden();
	}

	/**
	 * Returns 0 when there is no host or the host's list is null, so the label never fails before
	 * attach.
	 */
	private int getSelectedCount() {
		if ( callbacks!=null ) {
			ArrayList<Asset> assets = callbacks.getAllAssets();
			if ( assets!=null ) {
				return assets.size();
			}
		}

		return 0;
	}

	/**
	 * Besides returning the asset, this refreshes the position field from the pager and clamps it
	 * to at least 0. It returns null with no pager, no host, or an index past the adapter's list,
	 * e.g. pager item 5 with 5 assets.
	 */
	private Asset getCurrentAsset() {
        if ( pager == null ) {
            return null;
        }

		position = pager.getCurrentItem();
		if ( position < 0 ) {
			position = 0;
		}

        if ( callbacks == null ) {
            return null;
        }

        ArrayList<Asset> assets = adapter.getAssets();
        if ( position >= assets.size() ) {
            return null;
        }

		return assets.get(position);
	}

	private int getTotalCount() {
		if ( callbacks!=null ) {
			return adapter.getAssets().size();
		}

		return 0;
	}

	/**
	 * When doneEnabled is true, every asset is shown; otherwise only the selected ones are.
	 */
	private ArrayList<Asset> getDisplayList() {
        if ( callbacks == null ) {
            return null;
        }

        return doneEnabled ? callbacks.getAllAssets() : callbacks.getSelectedAssets();
    }

	private void bindViews(View root) {
        pager = (ViewPagerHack) root.findViewById(R.id.pager);

		backButton = (TextView) root.findViewById(R.id.btn_titlebar_back);
		titleText = (TextView) root.findViewById(R.id.tv_titlebar_title);
		nextButton = (TextView) root.findViewById(R.id.btn_titlebar_next);
		titleBar = (RelativeLayout)root.findViewById(R.id.title_bar_root);

		selectButton = (TextView) root.findViewById(R.id.select_button);
		selectedNumber = (TextView)root.findViewById(R.id.selected_number);
		bottomBar = (LinearLayout)root.findViewById(R.id.bottom_bar);

		backButton.setOnClickListener(v->{onClick(v);});
		nextButton.setOnClickListener(v->{onClick(v);});
		selectButton.setOnClickListener(v->{onClick(v);});
	}

	/**
	 * The flag flips even when applyBarState skips the animation because the fragment has no
	 * activity.
	 */
	private void toggleBars() {
		barsHidden = !barsHidden;
		applyBarState();
	}


	/**
	 * The four arguments are stored under the keys above and read back in onCreate, so they
	 * survive fragment re-creation.
	 */
	public static ImageDetailFragment newInstance(String name, int position, boolean doneEnable, boolean showAnimate){
		ImageDetailFragment instance = new ImageDetailFragment();
		Bundle args = new Bundle(4);
		args.putString(DONE_NAME_KEY, name);
		args.putInt(POSITION_KEY, position);
		args.putBoolean(DONE_ENABLE_KEY, doneEnable);
        args.putBoolean(SHOW_ANIMATE_KEY, showAnimate);
		instance.setArguments(args);
		return instance;
	}

	// bars
	private void showBars() {
		// The title bar moves by its measured pixel height; with a height of 120 px it slides from
		// y = -120 to 0.
		int height = titleBar.getHeight();

		// fillAfter keeps each bar at its end position once the animation finishes, because the
		// views' layout positions do not change.
		Animation slideUp = new TranslateAnimation(0, 0, -height, 0);
		slideUp.setDuration(animDuration);
		slideUp.setFillAfter(true);
		titleBar.startAnimation(slideUp);

		// The bottom bar starts one of its own heights below its place (RELATIVE_TO_SELF 1) and
		// ends at 0, so no pixel height is needed.
		slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		slideUp.setDuration(animDuration);
		slideUp.setFillAfter(true);
		bottomBar.startAnimation(slideUp);
	}

	private void hideBars() {
		int height = titleBar.getHeight();

		// Mirror of showBars: the title bar ends a full height above its place and the bottom bar
		// ends one of its own heights below.
		Animation slideDown = new TranslateAnimation(0, 0, 0, -height);
		slideDown.setDuration(animDuration);
		slideDown.setFillAfter(true);
		titleBar.startAnimation(slideDown);

		slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		slideDown.setDuration(animDuration);
		slideDown.setFillAfter(true);
		bottomBar.startAnimation(slideDown);
	}

	private void applyBarState() {
		if ( getActivity() == null ) {
			return;
		}

		if (barsHidden) {
			hideBars();
		} else {
			showBars();
		}
	}


    private void refreshState(Asset current) {
        // With the pager on item 2 of 5 assets, position is 2 and the title reads "3/5".
        titleText.setText((position + 1) + "/" + getTotalCount());
        // A null asset, such as from an empty list, leaves the select button unselected.
        if (current != null) {
            selectButton.setSelected(current.isSeleted);
        } else {
            selectButton.setSelected(false);
        }
        selectedNumber.setText("已选"+getSelectedCount()+"张");
    }

	private void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_titlebar_back) {
            if (callbacks != null) {
                callbacks.onBack();
            }
        } else if (id == R.id.btn_titlebar_next) {
            if (callbacks != null) {
                callbacks.onNext();
            }
        } else if (id == R.id.select_button) {
			if ( callbacks!=null ) {
				Asset current = getCurrentAsset();
				// The host receives the asset even when it is null; the refresh afterwards shows
				// whatever selection state the host applied.
				callbacks.onSelect(current);

				refreshState(current);
			}
        }
	}

	public void setNextEnabled(boolean enabled){
		// Before onCreateView has run, the call is ignored.
		if ( nextButton==null ) return;

		nextButton.setEnabled(enabled);
	}


	/**
	 * Fields are always stored, but the pages and position are only rebuilt when a host is
	 * attached. Out-of-range positions leave the pager where it is.
	 */
	public void setData(String doneButton, int position, boolean doneEnabled, boolean animate) {
        this.doneName = doneButton;
        this.doneEnabled = doneEnabled;

        this.showAnimate = animate;
        if ( this.callbacks!=null ) {
            adapter.setAnimate(this.showAnimate);
            adapter.setAssets(getDisplayList());
            // Because getItemPosition returns POSITION_NONE, this call makes the pager recreate
            // every page instead of reusing old ones.
            adapter.notifyDataSetChanged();

            this.position = position;
            if ( this.position<0) {
                this.position =0;
            }
            if ( pager !=null && this.position < adapter.getCount() ) {
                // setCurrentItem with smoothScroll false jumps straight to the page without a
                // scroll animation.
                pager.setCurrentItem(this.position, false);
            }
        }

        if ( nextButton !=null ) {
            // A null name falls back to the default label, the same rule onCreateView applies.
            nextButton.setText(this.doneName==null?"下一步":this.doneName);
        }

		//----------------------重置 bars
		if ( barsHidden ) {
			barsHidden = false;
			applyBarState();
		}

        // refreshState runs only once views exist, since it writes to the title and buttons
        // directly.
        if ( titleText != null ) {
            refreshState(getCurrentAsset());
        }
    }
	
	@Override
	public boolean immersionBarEnabled() {
		return false;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only a host activity that implements PickerCallbacks gets a working preview; any other
		// context leaves callbacks null and the lists empty.
		if ( context instanceof PickerCallbacks ) {
			callbacks = (PickerCallbacks) context;
		} else {
			callbacks = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( getArguments()!=null ) {
			this.doneName = getArguments().getString(DONE_NAME_KEY);
			this.position = getArguments().getInt(POSITION_KEY);
			this.doneEnabled = getArguments().getBoolean(DONE_ENABLE_KEY);
            this.showAnimate = getArguments().getBoolean(SHOW_ANIMATE_KEY);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_picker, container, false);
		bindViews(v);

		if ( callbacks!=null ) {
			// isNextHidden makes the next button INVISIBLE, which keeps its layout space.
			if ( callbacks.isNextHidden() ) {
				nextButton.setVisibility(View.INVISIBLE);
			}
		}
		nextButton.setText(this.doneName==null?"下一步":this.doneName);

		// setSize must run before setAdapter so that pages are decoded at the screen size given
		// here.
		adapter.setTapListener(this::toggleBars);
		adapter.setSize(AppUtils.getScreenWidth(getContext()), AppUtils.getScreenHeight(getContext()));
		adapter.setAnimate(this.showAnimate);

        if ( callbacks!=null ) {
			adapter.setAssets(getDisplayList());
        }

		int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
		pager.setPageMargin(pageMargin);

		pager.addOnPageChangeListener(pageListener);
		// Two pages on each side of the current one are kept alive, so adjacent swipes show images
		// that have already loaded.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(adapter);

		// A negative position from the arguments becomes 0; a position past the end leaves the
		// pager on its first item.
		if ( position < 0 ) {
			position = 0;
		}
		if ( position < adapter.getCount() ) {
			pager.setCurrentItem(position);
		}
		// Called after setAdapter so the title, select state and count reflect the page actually
		// shown.
		refreshState(getCurrentAsset());

		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Later calls then behave as if there were no host: counts are 0 and clicks do nothing.
		callbacks = null;
	}

    /**
     * Builds one PhotoView per asset and forwards any tap on it to tapListener. The fragment
     * drives it through setAssets, setSize, setAnimate and setTapListener.
     */
    private static class ImagePagerAdapter extends PagerAdapter {
	    interface OnTapListener {
            void onTap();
        }

	    private final ArrayList<Asset> assets = new ArrayList<>();
	    private DisplayImageOptions displayOptions;

	    private final Fragment fragment;
	    private boolean animate;

	    ImagePagerAdapter(@NonNull Fragment fragment) {
	        this.fragment = fragment;
	    }

	    public void setAssets(ArrayList<Asset> assets) {
            // The list is cleared first, so passing null leaves the adapter empty rather than
            // keeping the old pages.
            this.assets.clear();
            if ( assets!=null ) {
                this.assets.addAll(assets);
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The drawable is cleared before the view is removed, so a discarded page no longer
            // keeps its image.
            if ( object instanceof PhotoView ) {
                PhotoView stub = (PhotoView) object;
                stub.setImageDrawable(null);
            }

            container.removeView((View) object);
        }

        /**
         * Returns the adapter's own list; the fragment reads it for counts and the current asset.
         */
        ArrayList<Asset> getAssets() {
            return assets;
        }

        void setAnimate(boolean animate) {
	        this.animate = animate;
        }

        @Override
        public int getCount() {
            return assets.size();
        }

        @Override
        public @NonNull Object instantiateItem(ViewGroup view, int position) {
            Context context = view.getContext();

            PhotoView imageView = (PhotoView) LayoutInflater.from(context)
                    .inflate(R.layout.image_detail_fragment, view, false);

            // The source is smallUri when present, otherwise the asset's file path. Each load
            // skips the disk cache and is scaled to fit within targetWidth by targetHeight.
            Asset asset = assets.get(position);
            com.bumptech.glide.RequestManager with = com.bumptech.glide.Glide.with(fragment);
            if ( asset.smallUri !=null ) {
                // With animation turned off, animated assets are loaded with dontAnimate; other
                // assets load the same way in both cases.
                if ( !animate && asset.isAnimate() ) {
                    with.load(asset.smallUri)
                            .dontAnimate()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(targetWidth, targetHeight)
                            .fitCenter()
                            .into(imageView);
                } else {
                    with.load(asset.smallUri)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(targetWidth, targetHeight)
                            .fitCenter()
                            .into(imageView);
                }
            } else {
                if ( !animate && asset.isAnimate() ) {
                    with.load(new File(asset.file()))
                            .dontAnimate()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(targetWidth, targetHeight)
                            .fitCenter()
                            .into(imageView);
                } else {
                    with.load(new File(asset.file()))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(targetWidth, targetHeight)
                            .fitCenter()
                            .into(imageView);
                }
            }

            // Taps on the photo itself go through the same tapListener as taps beside it, so both
            // toggle the bars.
            imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    if ( tapListener!=null ) tapListener.onTap();
                }
            });
            // PhotoView 1.2.4 reports a tap outside the photo to the view-tap listener.
            imageView.setOnViewTapListener((v, x, y) -> {
                if ( tapListener!=null ) tapListener.onTap();
            });

            view.addView(imageView);

            return imageView;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE for every page means notifyDataSetChanged always rebuilds
            // all pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the PhotoView itself as the page key, so a page matches only
            // its own view.
            return view == object;
        }

        /**
         * Screen width and height in pixels, used as the decode size for every page.
         */
        private int targetWidth;
        private int targetHeight;
        private void setSize(int w, int h){
            targetWidth = w;
            targetHeight = h;
        }

        public OnTapListener tapListener;
        public void setTapListener(OnTapListener listener) {
            this.tapListener = listener;
        }
    }
}
