/*
 * Builds one page of the welcome guide from two drawable ids passed as arguments: the page's own
 * image and the image of the last page. onCreateView sets the image and shows the enter button
 * only when the two ids match, so the page built with the last image becomes the way out. The host
 * activity is reached through WelcomeCallback, which is captured in onAttach and dropped in
 * onDetach. onResume asks the host to refresh, and the enter button asks it to leave the guide.
 */
package com.pririto.custom.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririto.photoprint.R;

/**
 * One page of the guide (WelcomeDetailActivity): a full-screen image. The last page carries the
 * button that leads into the app.
 */
public class WelcomePageFactory extends Fragment {

    /**
     * Argument keys that newInstance writes and onCreateView reads, so the two methods must use
     * the same pair.
     */
    private static final String IMAGE_KEY = "ARG_IMAGE_ID";
    private static final String LAST_IMAGE_KEY = "ARG_LAST_IMAGE_ID";

    /**
     * Implemented by the guide's host.
     */
    public interface WelcomeCallback {
        /** A page came to the front; the host redraws its bars. */
        void onRefresh();

        /** The user leaves the guide for the main screen. */
        void goToMain();
    }

    private WelcomeCallback callback;

    public static WelcomePageFactory newInstance(int imageId, int lastImageId) {
        WelcomePageFactory fragment = new WelcomePageFactory();
        Bundle args = new Bundle(2);
        args.putInt(IMAGE_KEY, imageId);
        args.putInt(LAST_IMAGE_KEY, lastImageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement WelcomeCallback leaves callback null, and both uses below
        // check for null, so the page still works without a host callback.
        callback = context instanceof WelcomeCallback ? (WelcomeCallback) context : null;
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_page, container, false);
        Bundle args = getArguments();
        // Without arguments both ids read as 0, so no image is set and, because 0 equals 0, the
        // enter button is shown.
        int imageId = null == args ? 0 : args.getInt(IMAGE_KEY);
        int lastImageId = null == args ? 0 : args.getInt(LAST_IMAGE_KEY);

        ImageView imageView = view.findViewById(R.id.img_welcome_page);
        if (0 != imageId) {
            imageView.setImageResource(imageId);
        }
        View enterView = view.findViewById(R.id.btn_welcome_enter);
        if (imageId == lastImageId) {
            enterView.setVisibility(View.VISIBLE);
            enterView.setOnClickListener(v -> {
                if (null != callback) {
                    callback.goToMain();
                }
            });
        } else {
            enterView.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != callback) {
            callback.onRefresh();
        }
    }
}
