/*
 * Shows a bottom share sheet and sends a work, a file, an image URL or web content to whichever
 * platform the user taps. Share data arrives through a factory's argument bundle or through
 * setShareData, and onCreate restores it. loadImages then starts async bitmap loads whose
 * listeners fill imageBitmap and coverBitmap and clear the imageLoading and coverLoading flags.
 * onClick routes taps to shareTo, which picks a ShareHelper call by shareType and platform, shows
 * a toast and waits while a needed bitmap is still loading, then dismisses the sheet. Share
 * outcomes reach shareListener, which posts them on the main thread to the host's
 * ShareDialogListener, held weakly since onAttach.
 */
package com.pririto.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.lang.ref.WeakReference;

import com.pririto.custom.config.FeatureFlags;

public class ShareDialogFragment extends DialogFragment {
    private static final String TAG = "u0";
    /**
     * onCreate reads these keys from either the arguments or the saved state, so the factories and
     * onSaveInstanceState must write the same names.
     */
    private static final String KEY_SHARE_TYPE = "ARG_SHARE_TYPE";
    private static final String KEY_URL = "ARG_URL";
    private static final String KEY_WEB_CONTENT = "ARG_WEB_CONTENT";
    private static final String KEY_SHOW_STATUS_BAR = "ARG_SHOW_STATUS_BAR";
    private static final String KEY_SHOW_NAV_BAR = "ARG_SHOW_NAV_BAR";
    private static final String KEY_TRAN_STATUS_BAR = "ARG_TRAN_STATUS_BAR";
    private static final String KEY_FITS_SYSTEM_WINDOWS = "ARG_FITS_SYSTEM_WINDOWS";
    private static final String KEY_SHOW_TITLE = "ARG_SHOW_TITLE";
    private static final String KEY_SHOW_WECHAT_ONLY = "ARG_SHOW_WECHAT_ONLY";

    private static final String KEY_SHOW_CANCEL = "ARG_SHOW_CANCEL";

    /**
     * Set in onAttach only when the host context implements ShareDialogListener. Because it is
     * weak, getListener yields null once the host is collected, and every caller null-checks it.
     */
    private WeakReference<ShareDialogListener> listenerRef;

    /**
     * Share callbacks are re-posted here so that listener methods run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept from bindViews so that onCreateView can hide these rows in WeChat-only mode.
     */
    View subLayout;
    View qqLayout;

    /**
     * Returns false and shows nothing when the mode is null or fm.isStateSaved() is true. Otherwise shows a
     * cancelable bottom dialog with a transparent status bar.
     */
    public static boolean showShareDialog(@NonNull FragmentManager fm, SocialWorksMode socialWorksMode) {
        if (socialWorksMode == null) {
            return false;
        }
        // A dialog shown after state was saved would fail its fragment commit, so the method
        // returns false instead.
        if (fm.isStateSaved()) {
            return false;
        }

        // The share title falls back to the plain title when getShareTitle is empty. The sheet is
        // a works share with no url argument and a transparent status bar.
        ShareHelper.WebContent content = new ShareHelper.WebContent(socialWorksMode.getShareDescription(), socialWorksMode.getCoverUrl(),
				!TextUtils.isEmpty(socialWorksMode.getShareTitle()) ? socialWorksMode.getShareTitle() : socialWorksMode.getTitle(),
                socialWorksMode.getShareUrl(), socialWorksMode.getWorkNo(), socialWorksMode.getMiniProgramImageUrl());

        DialogFragment df = ShareDialogFragment.newInstance(SHARE_TYPE_WORKS, null, content.setMiniProgramPath(socialWorksMode.getMiniProgramPath()), true);
        df.setStyle(STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
        df.setCancelable(true);
        df.show(fm, ShareDialogFragment.class.getName());
        return true;
    }
    //分享等内容的来源构型
    public static final int SHARE_TYPE_WORKS = 0;		//分享作品
    public static final int SHARE_TYPE_FILE = 1;		//分享文件
    public static final int SHARE_TYPE_URL = 2;			//分享图像链接
    public static final int SHARE_TYPE_CONTENT = 3;		//分享链接内容

    /**
     * These defaults hold only until onCreate overwrites them from a bundle. Keys absent there
     * read as 0 or false, except fitsSystemWindows, which defaults to true.
     */
    private int shareType = SHARE_TYPE_WORKS;
    private String url;
    private boolean showTitle = true;
    private boolean showCancel = true;
    private boolean showStatusBar = true;
    private boolean showNavBar = true;
    private boolean tranStatusBar = false;
    private boolean fitsSystemWindows = true;

    private ShareHelper.WebContent webContent;
    /**
     * True from onSaveInstanceState until the next onResume. The dismiss paths check it because
     * committing a dismissal after state is saved throws.
     */
    private boolean stateSaved;
    /**
     * Results of the thumbnail and mini-program image loads; each is null until its load
     * completes, and loadImages resets both to null.
     */
    private Bitmap imageBitmap;
    private Bitmap coverBitmap;

    private boolean wechatOnly;

    /**
     * Every share row, the backdrop container and the cancel text route to onClick.
     * share_qq_layout is looked up once to keep and once to wire.
     */
    private void bindViews(View rootView) {
        qqLayout = rootView.findViewById(R.id.share_qq_layout);
        subLayout = rootView.findViewById(R.id.shareSubLayout);

		rootView.findViewById(R.id.share_qq_layout).setOnClickListener(this::onClick);
		rootView.findViewById(R.id.share_pyq_layout).setOnClickListener(this::onClick);
		rootView.findViewById(R.id.share_weixin_layout).setOnClickListener(this::onClick);
		rootView.findViewById(R.id.share_sms_layout).setOnClickListener(this::onClick);
		rootView.findViewById(R.id.share_weibo_layout).setOnClickListener(this::onClick);
		rootView.findViewById(R.id.share_more_layout).setOnClickListener(this::onClick);
		rootView.findViewById(R.id.share_container).setOnClickListener(this::onClick);
		rootView.findViewById(R.id.txt_cancel).setOnClickListener(this::onClick);

    }

    /**
     * Used by showShareDialog, with both bars shown and the caller choosing status bar
     * transparency. fitsSystemWindows and wechatOnly are not written, so they read as true and
     * false.
     */
    public static ShareDialogFragment newInstance(int shareType, String url, ShareHelper.WebContent content, boolean tranStatusBar) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle args = new Bundle(6);
        args.putInt(KEY_SHARE_TYPE, shareType);
        args.putString(KEY_URL, url);
        args.putParcelable(KEY_WEB_CONTENT, content);
        args.putBoolean(KEY_SHOW_STATUS_BAR, true);
        args.putBoolean(KEY_SHOW_NAV_BAR, true);
        args.putBoolean(KEY_TRAN_STATUS_BAR, tranStatusBar);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Lets the caller hide either system bar. tranStatusBar is not written here, so onCreate reads
     * it as false.
     */
    public static ShareDialogFragment newInstanceWithBars(int shareType, String url, ShareHelper.WebContent content, boolean showStatusBar, boolean showNavBar) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle args = new Bundle(6);
        args.putInt(KEY_SHARE_TYPE, shareType);
        args.putString(KEY_URL, url);
        args.putParcelable(KEY_WEB_CONTENT, content);
        args.putBoolean(KEY_SHOW_STATUS_BAR, showStatusBar);
        args.putBoolean(KEY_SHOW_NAV_BAR, showNavBar);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Carries no WebContent, so works and content shares return early in shareTo unless
     * setShareData supplies one later. wechatOnly hides the QQ and sub rows.
     */
    public static ShareDialogFragment newWechatInstance(int shareType, String url, boolean wechatOnly) {
        ShareDialogFragment fragment = new ShareDialogFragment();

        Bundle args = new Bundle(6);
        args.putInt(KEY_SHARE_TYPE, shareType);
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_SHOW_WECHAT_ONLY, wechatOnly);
        args.putBoolean(KEY_SHOW_STATUS_BAR, true);
        args.putBoolean(KEY_SHOW_NAV_BAR, true);
        args.putBoolean(KEY_TRAN_STATUS_BAR, false);
        fragment.setArguments(args);

        return fragment;
    }

    public void onStatusBarChanged(boolean show) {

    }

    public void onNavBarChanged(boolean show) {

    }

    /**
     * Replaces the share data after creation and restarts image loading. The bumped loadGeneration
     * makes thumbnail results for the previous data be ignored.
     */
    public void setShareData(int shareType, String url, ShareHelper.WebContent webContent) {
        this.shareType = shareType;
        this.url = url;
        this.webContent = webContent;

        loadImages();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // onCreate has already run here, so showNavBar, showStatusBar and tranStatusBar hold their
        // final values before the bar flags are applied.
        super.onActivityCreated(savedInstanceState);
        setupImmersionBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets no callbacks, and listenerRef stays
        // null.
        if (context instanceof ShareDialogListener) {
            listenerRef = new WeakReference<>((ShareDialogListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments. onSaveInstanceState writes the same keys, so a
        // recreated fragment gets the latest values, including data set through setShareData.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
        if (arguments != null) {
            shareType = arguments.getInt(KEY_SHARE_TYPE);
            url = arguments.getString(KEY_URL);
            webContent = arguments.getParcelable(KEY_WEB_CONTENT);

            showStatusBar = arguments.getBoolean(KEY_SHOW_STATUS_BAR);
            showNavBar = arguments.getBoolean(KEY_SHOW_NAV_BAR);
            wechatOnly = arguments.getBoolean(KEY_SHOW_WECHAT_ONLY);


            tranStatusBar = arguments.getBoolean(KEY_TRAN_STATUS_BAR);

            // No factory puts this key, so it is true unless it is restored from saved state.
            fitsSystemWindows = arguments.getBoolean(KEY_FITS_SYSTEM_WINDOWS, true);
        }

        // Bitmaps are not saved, so every creation, recreation included, loads them again.
        loadImages();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_share_dialog, container, false);
        bindViews(view);
        // Skipped when the layout has no QQ row.
        if(qqLayout != null) {
            if (wechatOnly) {
                qqLayout.setVisibility(View.GONE);
                subLayout.setVisibility(View.GONE);
            } else {
                qqLayout.setVisibility(View.VISIBLE);
                subLayout.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Cleared before super, so the dismiss paths are allowed again once the fragment resumes.
        stateSaved = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set first, so a click after this point sees the saved state and skips dismissing.
        stateSaved = true;
        outState.putInt(KEY_SHARE_TYPE, shareType);
        outState.putString(KEY_URL, url);
        outState.putParcelable(KEY_WEB_CONTENT, webContent);

        outState.putBoolean(KEY_SHOW_STATUS_BAR, showStatusBar);
        outState.putBoolean(KEY_SHOW_NAV_BAR, showNavBar);
        outState.putBoolean(KEY_SHOW_WECHAT_ONLY, wechatOnly);

        outState.putBoolean(KEY_TRAN_STATUS_BAR, tranStatusBar);
        outState.putBoolean(KEY_FITS_SYSTEM_WINDOWS, fitsSystemWindows);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When either bar is hidden, the status bar color becomes 0 (transparent), on the dialog's
        // window if one exists, otherwise on the activity's window.
        if(!showNavBar || !showStatusBar) {
            Window window = null;
			if (getDialog() != null && getDialog().getWindow() != null) {
				window = getDialog().getWindow();
			} else if (getActivity() != null && getActivity().getWindow() != null) {
				window = getActivity().getWindow();
			}
			if(window != null) {
				window.setStatusBarColor(0);
			}
        }
    }

	/**
	 * Hiding both bars, only the navigation bar or only the status bar also makes the status bar
	 * transparent each time. With both bars shown, tranStatusBar alone decides. Any exception from
	 * the library is logged and the bars are left as they were.
	 */
	private void setupImmersionBar() {
		try {
			ImmersionBar immersionBar = ImmersionBar.with(this);
			if (!showNavBar && !showStatusBar) {
				immersionBar.hideBar(BarHide.FLAG_HIDE_BAR);
				immersionBar.transparentStatusBar();
			} else if (!showNavBar) {
				immersionBar.hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR);
				immersionBar.transparentStatusBar();
			} else if (!showStatusBar) {
				immersionBar.hideBar(BarHide.FLAG_HIDE_STATUS_BAR);
				immersionBar.transparentStatusBar();
			} else if (tranStatusBar) {
				immersionBar.transparentStatusBar();
			}
			immersionBar.fitsSystemWindows(true);
			immersionBar.init();
		}catch (Exception ex) {
			AppLogger.printThrowable(ex);
		}
	}


    private void loadImages() {
        // Bumped first, so ShareImageListeners created by earlier calls ignore their results.
        loadGeneration++;
        imageBitmap = null;
        coverBitmap = null;

        String url = null;
        String mpImageUrl = null;

        // An image-URL share loads this.url as given, with no http or network check, and has no
        // separate cover URL.
        if (SHARE_TYPE_URL == shareType) {
            url = this.url;
        } else if (webContent != null) {
            url = webContent.thumbUrl;
            mpImageUrl = webContent.type;

            // An empty or non-http URL, or no network, sets the URL to null, so no remote address
            // is loaded for it.
            if (TextUtils.isEmpty(url) || !url.toLowerCase().startsWith("http") || !BApp.isNetworkAvailable()) {
                url = null;
            }
            if (TextUtils.isEmpty(mpImageUrl) || !mpImageUrl.toLowerCase().startsWith("http") || !BApp.isNetworkAvailable()) {
                mpImageUrl = null;
            }
        }



        // Both caches are on, and RGB_565 stores two bytes per pixel instead of four.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // A distinct mini-program image loads separately from the thumbnail. Otherwise, including
        // when type is empty or not http, a single load fills both bitmaps. Example: thumbUrl and
        // type are the same http URL, so one load sets imageBitmap and coverBitmap to the same
        // bitmap.
        if (mpImageUrl != null && !mpImageUrl.equals(url)) {
            imageLoading = true;
            ImageLoader.getInstance().loadImage(url, new ImageSize(1024, 1024), options, new ShareImageListener(false));

            coverLoading = true;
            ImageLoader.getInstance().loadImage(mpImageUrl, new ImageSize(1024, 1024), options, coverImageListener);
        } else {
            imageLoading = true;
            coverLoading = true;
            ImageLoader.getInstance().loadImage(url, new ImageSize(1024, 1024), options, new ShareImageListener(true));
        }
    }

    /**
     * Reloads only the cover and is called from shareTo's WeChat branches. It does not bump
     * loadGeneration, so a thumbnail load in flight still counts.
     */
    private void loadCoverImage() {

        if (webContent == null) {
            coverBitmap = null;
            return;
        }

        String mpImageUrl = webContent.type;
        if (TextUtils.isEmpty(mpImageUrl) || !mpImageUrl.toLowerCase().startsWith("http") || !BApp.isNetworkAvailable()) {
            coverBitmap = null;
            return;
        }


        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        coverLoading = true;
        ImageLoader.getInstance().loadImage(mpImageUrl, new ImageSize(1024, 1024), options, coverImageListener);
    }


    /**
     * True from the start of a thumbnail load until a listener of the current generation reports
     * done, failed or cancelled. shareTo shows a waiting toast while it is set.
     */
    private boolean imageLoading;

    /**
     * Raised by every loadImages call; thumbnail callbacks from an older call are ignored.
     */
    private int loadGeneration;

    /**
     * Counts cover reloads started from shareTo. After two, the WeChat branches stop waiting and
     * share with whatever coverBitmap holds.
     */
    private int shareRetryCount = 0;

	/**
	 * One shared instance serves every cover load. It has no generation check and stores whichever
	 * cover result arrives.
	 */
	private final ImageLoadingListener coverImageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            coverLoading = false;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            coverBitmap = bitmap;
            coverLoading = false;
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            coverLoading = false;
        }
    };

    /**
     * updateCover is set when the thumbnail also serves as the cover, so one load fills both
     * bitmaps and clears both flags.
     */
    class ShareImageListener implements ImageLoadingListener {
        private final boolean updateCover;
        /**
         * Field initializers run in the constructor, so this captures the value loadImages has
         * just set.
         */
        private final int generation = loadGeneration;

        ShareImageListener(boolean updateCover) {
            this.updateCover = updateCover;
        }

        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (generation != loadGeneration) {
                return;
            }
            imageLoading = false;

            if (updateCover) {
                coverLoading = false;
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            if (generation != loadGeneration) {
                return;
            }
            imageBitmap = bitmap;
            imageLoading = false;

            if (updateCover) {
                coverLoading = false;
                coverBitmap = bitmap;
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            if (generation != loadGeneration) {
                return;
            }
            imageLoading = false;

            if (updateCover) {
                coverLoading = false;
            }
        }
    }

    /**
     * Backdrop and cancel both notify onDismiss, even when the dismiss is skipped because state
     * was saved.
     */
    private void onClick(View v) {
        int id = v.getId();
        if (id == R.id.share_qq_layout) {
			shareTo(SHARE_MEDIA.QQ);
		} else if (id == R.id.share_weixin_layout) {
			shareTo(SHARE_MEDIA.WEIXIN);
		} else if (id == R.id.share_sms_layout) {
			shareTo(SHARE_MEDIA.SMS);
		} else if (id == R.id.share_weibo_layout) {
			shareTo(SHARE_MEDIA.SINA);
		} else if (id == R.id.share_more_layout) {
			shareTo(SHARE_MEDIA.MORE);
		} else if (id == R.id.share_pyq_layout) {
			shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);
		} else if (id == R.id.share_container || id == R.id.txt_cancel) {
			// Dismisses only a dialog that is visible and not past saved state; the listener is
			// notified either way.
			if (getDialog() != null && isVisible() && !stateSaved) {
				dismissAllowingStateLoss();
			}
			ShareDialogListener listener = getListener();
			if (listener != null) {
				listener.onDismiss();
			}
		}
    }

    /**
     * True while a cover load is pending. shareTo's WeChat branches wait on it instead of starting
     * a second load.
     */
    private boolean coverLoading;

    /**
     * Each case picks a ShareHelper call from shareType and platform. Branches that return early
     * skip the final dismiss, so the sheet stays open while a bitmap is awaited and after
     * mini-program and SMS shares.
     */
    private void shareTo(SHARE_MEDIA shareMedia) {
        switch (shareType) {
            case SHARE_TYPE_WORKS:{
                if (webContent == null) {
                    return;
                }

				// More opens a plain text share of the title and page URL and closes the sheet
				// itself.
				if (SHARE_MEDIA.MORE == shareMedia) {
					ShareHelper.shareText(getActivity(), "分享", webContent.title + ":" + webContent.webpageUrl);
					//如果是MORE的情况下，直接关闭窗口。
					if (getDialog() != null && isVisible() && !stateSaved) {
						dismiss();
					}
					return;
				}

				//特殊情况：微信小程序
				if (FeatureFlags.isMiniProgramEnabled() && SHARE_MEDIA.WEIXIN == shareMedia && (WorksItem.isTuwenNo(webContent.extraData) || WorksItem.isEcardNo(webContent.extraData))) {
					boolean needLoading = false;
					// With no usable cover, the branch waits if a load is pending. Otherwise, for
					// an http cover URL with fewer than two retries, it reloads and returns.
					// Example: at count 0 it reloads, sets count 1 and shows the wait toast; a
					// second tap sets count 2; a third tap skips the reload and shares with the
					// current coverBitmap. Without network the count is not raised, so each tap
					// shows the network toast and returns.
					if (coverBitmap == null || coverBitmap.isRecycled()) {
						if (coverLoading) {
							showToast("获取图片中,请稍候!");
							return;
						}
						needLoading = true;
						String mpImageUrl = webContent.type;
						if (shareRetryCount < 2 && !TextUtils.isEmpty(mpImageUrl) && mpImageUrl.toLowerCase().startsWith("http")) {
							loadCoverImage();
							needLoading = shareRetryCount < 2;
							if (!BApp.isNetworkAvailable() || !needLoading) {
								showToast("无法连接到网络!");
							} else {
								shareRetryCount++;
								showToast("获取图片中,请稍候!");
							}
							if (needLoading) {
								return;
							}
						}
					}
					// Tuwen works use the promotion path and prefer extraInfo as the web URL when
					// it is set; ecards use the ecard path and webpageUrl.
					String path = WorksItem.isTuwenNo(webContent.extraData) ? "promotion" : "ecard";
					String webUrl = WorksItem.isTuwenNo(webContent.extraData) && !TextUtils.isEmpty(webContent.extraInfo) ? webContent.extraInfo : webContent.webpageUrl;
					ShareHelper.shareMiniProgramWithBitmap(getActivity(), path, webContent.extraData, webContent.title, webContent.description, coverBitmap, webUrl, shareListener);
					return;
				}
				if (SHARE_MEDIA.QQ == shareMedia) {
					// QQ receives the thumbnail URL rather than a bitmap, so it never waits on
					// imageLoading.
					ShareHelper.shareQqWebpage(getActivity(), webContent.thumbUrl, webContent.webpageUrl, webContent.title, webContent.description, new ShareHelper.QqShareListener(shareListener));
				} else {
					if (imageLoading) {
						showToast("获取图片中,请稍候!");
						return;
					}
					// Read into a local before the check. With no usable bitmap, Weibo gets the
					// image URL with title and link as text, and other platforms get the plain web
					// content.
					Bitmap bitmapT = imageBitmap;
					if (bitmapT != null && !bitmapT.isRecycled()) {
						ShareHelper.shareWebBitmap(getActivity(), shareMedia, webContent.title, webContent.description, bitmapT, webContent.webpageUrl, shareListener);
					} else {
						if (SHARE_MEDIA.SINA == shareMedia) {
							ShareHelper.shareImageUrlWithText(getActivity(), shareMedia, webContent.thumbUrl, webContent.title + "  " + webContent.webpageUrl, shareListener);
						} else {
							ShareHelper.shareWebContent(getActivity(), shareMedia, webContent, shareListener);
						}
					}
				}
			}
            break;
            case SHARE_TYPE_FILE: {
                // For a file share, url holds a local file path.
                ShareHelper.shareImageFile(getActivity(), shareMedia, new File(url), "我的作品", shareListener);
            }
            break;
            case SHARE_TYPE_URL: {
				// QQ passes the image URL as both thumbnail and page. Only Weibo uses the
				// preloaded bitmap and waits for it; other platforms share the URL directly.
				if (SHARE_MEDIA.QQ == shareMedia) {
					ShareHelper.shareQqWebpage(getActivity(), url, url, "分享图片", null, new ShareHelper.QqShareListener(shareListener));
				} else if (SHARE_MEDIA.SINA == shareMedia) {
					if (imageLoading) {
						showToast("获取图片中,请稍候!");
						return;
					}
					Bitmap bitmapT = imageBitmap;
					if (bitmapT != null && !bitmapT.isRecycled()) {
						ShareHelper.shareBitmap(getActivity(), shareMedia, bitmapT, shareListener);
					} else {
						ShareHelper.shareImageUrl(getActivity(), shareMedia, url, shareListener);
					}
				} else {
					ShareHelper.shareImageUrl(getActivity(), shareMedia, url, shareListener);
				}
			}
            break;
            case SHARE_TYPE_CONTENT: {
                if (webContent == null) {
                    return;
                }
				if (SHARE_MEDIA.MORE == shareMedia) {
					ShareHelper.shareText(getActivity(), "分享", webContent.title + " " + webContent.description + ":" + webContent.webpageUrl);
					//如果是MORE的情况下，直接关闭窗口。
					if (getDialog() != null && isVisible() && !stateSaved) {
						dismiss();
					}
					return;
				}
				// Every WeChat content share, not only works, needs the cover bitmap and uses the
				// same retry steps as the works branch, but goes out as a web page rather than a
				// mini program.
				if (FeatureFlags.isMiniProgramEnabled() && SHARE_MEDIA.WEIXIN == shareMedia) {
					boolean needLoading = false;
					if (coverBitmap == null || coverBitmap.isRecycled()) {
						if (coverLoading) {
							showToast("获取图片中,请稍候!");
							return;
						}
						needLoading = true;
						String mpImageUrl = webContent.type;
						if (shareRetryCount < 2 && !TextUtils.isEmpty(mpImageUrl) && mpImageUrl.toLowerCase().startsWith("http")) {
							loadCoverImage();
							needLoading = shareRetryCount < 2;
							if (!BApp.isNetworkAvailable() || !needLoading) {
								showToast("无法连接到网络!");
							} else {
								shareRetryCount++;
								showToast("获取图片中,请稍候!");
							}
							if (needLoading) {
								return;
							}
						}
					}
					ShareHelper.shareWebBitmap(getActivity(), shareMedia, webContent.title, webContent.description, coverBitmap, webContent.webpageUrl, shareListener);
					return;
				}
				if (SHARE_MEDIA.SMS == shareMedia) {
					// SMS sends the title, the page URL and extraInfo with no image, so it never
					// waits on a bitmap.
					ShareHelper.sendSmsWithAddress(getActivity(), webContent.title, null, webContent.webpageUrl, webContent.extraInfo, shareListener);
					return;
				}
				if (imageLoading) {
					showToast("获取图片中,请稍候!");
					return;
				}
				Bitmap bitmapT = imageBitmap;
				if (bitmapT != null && !bitmapT.isRecycled()) {
					if (SHARE_MEDIA.SINA == shareMedia) {
						ShareHelper.shareBitmapWithText(getActivity(), shareMedia, bitmapT, webContent.title + "  " + webContent.webpageUrl, shareListener);
					} else {
						ShareHelper.shareWebBitmap(getActivity(), shareMedia, webContent.title, webContent.description, bitmapT, webContent.webpageUrl, shareListener);
					}
				} else {
					if (SHARE_MEDIA.SINA == shareMedia) {
						ShareHelper.shareImageUrlWithText(getActivity(), shareMedia, webContent.thumbUrl, webContent.title + "  " + webContent.webpageUrl, shareListener);
					} else {
						ShareHelper.shareWebContent(getActivity(), shareMedia, webContent, shareListener);
					}
				}
            }
            break;
        }
        // Reached only by shares that did not return early; the checks stop dismiss from running
        // on a hidden dialog or after state is saved.
        if (getDialog() != null && isVisible() && !stateSaved) {
            dismiss();
        }
    }

    private final UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            AppLogger.logDebug(TAG, "share onStart");
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            AppLogger.logDebug(TAG, "share onResult");

			// Every successful share with a non-empty extraData is recorded, More included; only
			// the listener notification skips More.
			if(webContent != null && !TextUtils.isEmpty(webContent.extraData)) {
				DataHelper.recordWorksShared(webContent.extraData);
			}

            if(getListener() != null) {
				if (SHARE_MEDIA.MORE != platform) {
					mainHandler.post(() -> notifyResult(platform));
				}
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            AppLogger.logErrorWithTrace(TAG, "share onError", t);

            if(getListener() != null) {
				mainHandler.post(() -> notifyError(platform));
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            AppLogger.logDebug(TAG, "share onCancel");

            if(getListener() != null) {
				mainHandler.post(() -> notifyCancel(platform));
            }
        }


		// Each notify method fetches the listener again, since the host may be gone by the time
		// the posted task runs.
		private void notifyResult(SHARE_MEDIA platform) {
			ShareDialogListener listener = getListener();
			if (listener != null) {
				listener.onShareResult(platform);
			}
		}

		private void notifyError(SHARE_MEDIA platform) {
			ShareDialogListener listener = getListener();
			if (listener != null) {
				listener.onShareError(platform);
			}
		}

		private void notifyCancel(SHARE_MEDIA platform) {
			ShareDialogListener listener = getListener();
			if (listener != null) {
				listener.onShareCancel(platform);
			}
		}
    };

    private void showToast(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        Activity mActivity = getActivity();
        // Toasts only into a live activity. isDestroyed is checked only where
        // AppUtils.hasJellyBeanMr1 holds, since that method exists only from that API level on.
        if (mActivity != null && !mActivity.isFinishing() && (!AppUtils.hasJellyBeanMr1() || !mActivity.isDestroyed())) {
            Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
        }
    }

    private ShareDialogListener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }

    /**
     * Implemented by the host activity. onDismiss fires when the user taps the backdrop or
     * cancel.
     */
    public interface ShareDialogListener {
        void onDismiss();

        /**
         * These three callbacks always arrive on the main thread, through mainHandler.
         */
        void onShareResult(SHARE_MEDIA platform);

        void onShareError(SHARE_MEDIA platform);

        void onShareCancel(SHARE_MEDIA platform);
    }
}
