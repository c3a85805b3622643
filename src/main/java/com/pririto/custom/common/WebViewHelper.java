package com.pririto.custom.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * Sets up the app's WebViews and turns WebView events into the hooks of WebViewCallback.
 * <p>
 * Pages talk to the app in two ways: by navigating to a {@link AppConstants#JS_CALL_SCHEME} URL
 * whose rest is a URL-encoded JSON command list, or through the "js2app" object
 * (js2app.cmd(json) and js2app.call(name, data)). The app answers through CmdHelper.App2Js.
 */
public final class WebViewHelper {
    private static final String TAG = "WebViewHelper";
    /** Name of the JavaScript object pages call into. */
    public static final String JS_INTERFACE_NAME = "js2app";

    private WebViewHelper() {
    }

    public static void initWebViewSetting(WebView webView, WebViewCallback callback) {
        initWebViewSetting(webView, callback, false, false, false);
    }

    /**
     * @param allowFileAccess true for pages loaded from local files
     * @param zoomEnabled     pinch zoom, without the zoom buttons
     * @param noCache         always load from the network
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static void initWebViewSetting(WebView webView, WebViewCallback callback,
                                          boolean allowFileAccess, boolean zoomEnabled, boolean noCache) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(allowFileAccess);
        settings.setSupportZoom(zoomEnabled);
        settings.setBuiltInZoomControls(zoomEnabled);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(noCache ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        if (callback != null) {
            webView.setWebViewClient(callback);
            webView.setWebChromeClient(callback.chromeClient);
            webView.setDownloadListener(callback);
            webView.addJavascriptInterface(new JsBridge(callback), JS_INTERFACE_NAME);
        }
    }

    /** Takes the WebView out of its container and frees it; it cannot be used afterwards. */
    public static void destroyWebView(WebView webView, ViewGroup container) {
        if (webView == null) {
            return;
        }
        try {
            if (container != null) {
                container.removeView(webView);
            } else {
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
            }
            webView.stopLoading();
            webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(new WebViewClient());
            webView.setDownloadListener(null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            AppLogger.logThrowable(TAG, e);
        }
    }

    /** Receives the page's calls on a binder thread and hands them to the main thread. */
    private static final class JsBridge {
        private final WeakReference<WebViewCallback> callbackRef;
        private final Handler handler = new Handler(Looper.getMainLooper());

        JsBridge(WebViewCallback callback) {
            this.callbackRef = new WeakReference<>(callback);
        }

        @JavascriptInterface
        public void cmd(final String json) {
            handler.post(() -> {
                WebViewCallback c = callbackRef.get();
                if (c != null && !TextUtils.isEmpty(json)) {
                    c.onJsCommand(json);
                }
            });
        }

        @JavascriptInterface
        public void call(final String name, final String data) {
            handler.post(() -> {
                WebViewCallback c = callbackRef.get();
                if (c != null) {
                    c.onJsCall(name, data);
                }
            });
        }
    }

    /**
     * Base of the screens' WebView clients. Subclasses override the hooks they need; the
     * defaults do nothing.
     */
    public abstract static class WebViewCallback extends WebViewClient implements DownloadListener {
        private final WeakReference<Activity> activityRef;
        private final int requestCode;
        private ValueCallback<Uri[]> filePathCallback;
        /** A main-frame error happened during the current load. */
        private boolean loadFailed;
        /** onLoadError was already called for the current failure; cleared by a good load. */
        private boolean errorReported;
        /** The screen's WebView and the layout that shows the page's full-screen view over it. */
        private WebView fullScreenWebView;
        private FrameLayout fullScreenLayout;
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;

        final WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewCallback.this.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                onTitleReceived(view, title);
                // A title that is not a URL may be a server's error page ("404 - ...").
                if (!TextUtils.isEmpty(title) && !title.contains("://")) {
                    handleError(title, false);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                return showFileChooser(callback, params);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        };

        /**
         * @param activity    starts the file chooser for upload fields
         * @param requestCode request code of the file chooser; see handleActivityResult
         */
        public WebViewCallback(Activity activity, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.requestCode = requestCode;
        }

        /**
         * Lets the page go full screen (a video's full-screen button): its view is shown in
         * fullLayout while the WebView is hidden, until the page leaves full screen.
         */
        public void attachFullScreenView(WebView webView, FrameLayout fullLayout) {
            this.fullScreenWebView = webView;
            this.fullScreenLayout = fullLayout;
        }

        // ---- hooks ----

        public void onPageStarted(WebView view, String url) {
        }

        /** @param success false when the main page failed to load */
        public void onPageFinished(WebView view, String url, boolean success) {
        }

        public void onTitleReceived(WebView view, String title) {
        }

        public void onProgressChanged(WebView view, int newProgress) {
        }

        /**
         * Given a failing URL or a page title, says whether it is a failure of this screen's own
         * page; if so onLoadError follows (once until a page loads well).
         */
        public boolean shouldHandleError(String urlOrTitle) {
            return false;
        }

        /** The screen's page failed to load; typically it is loaded again. */
        public void onLoadError() {
        }

        /** Return true when the screen handles the navigation itself. */
        public boolean shouldOverrideUrl(WebView view, String url) {
            return false;
        }

        /** A JSON command list from the page, for CmdHelper.doCmdList. */
        public void onJsCommand(String json) {
        }

        /** A named call from the page, e.g. "share", "show" (data is a URL) or "music". */
        public void onJsCall(String name, String data) {
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
        }

        /** Delivers the file chooser's result; true when it was this callback's request. */
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != this.requestCode || filePathCallback == null) {
                return false;
            }
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
            return true;
        }

        // ---- WebViewClient ----

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith(AppConstants.JS_CALL_SCHEME)) {
                String json = StringUtils.decode(url.substring(AppConstants.JS_CALL_SCHEME.length()));
                if (!TextUtils.isEmpty(json)) {
                    onJsCommand(json);
                }
                return true;
            }
            return shouldOverrideUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadFailed = false;
            onPageStarted(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!loadFailed) {
                errorReported = false;
            }
            onPageFinished(view, url, !loadFailed);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(failingUrl, true);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request != null && request.isForMainFrame()) {
                handleError(String.valueOf(request.getUrl()), true);
            }
        }

        private void handleError(String urlOrTitle, boolean networkError) {
            if (!shouldHandleError(urlOrTitle)) {
                return;
            }
            loadFailed = true;
            if (!errorReported) {
                errorReported = true;
                onLoadError();
            } else if (networkError) {
                AppLogger.logWarn(TAG, "load failed again: " + urlOrTitle);
            }
        }

        private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (fullScreenLayout == null || customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            fullScreenLayout.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullScreenLayout.setVisibility(View.VISIBLE);
            if (fullScreenWebView != null) {
                fullScreenWebView.setVisibility(View.INVISIBLE);
            }
        }

        private void hideCustomView() {
            if (customView == null) {
                return;
            }
            fullScreenLayout.removeView(customView);
            fullScreenLayout.setVisibility(View.GONE);
            if (fullScreenWebView != null) {
                fullScreenWebView.setVisibility(View.VISIBLE);
            }
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        private boolean showFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            try {
                activity.startActivityForResult(params.createIntent(), requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                return false;
            }
        }
    }
}
