/*
 * Pauses and resumes Glide requests from a RecyclerView's scroll motion, so thumbnails are not
 * fetched during fast flings. Any drag or return to idle resumes loading. While not dragging, a
 * move over 120 pixels in one step pauses, and one under 80 resumes, the gap between them keeping
 * it from toggling every frame.
 */
package com.pririto.custom.picker;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

public class ScrollLoadListener extends RecyclerView.OnScrollListener {
    private static final int HIDE_THRESHOLD = 80;
    private static final int SHOW_THRESHOLD = 120;

    private boolean scrolling = false;

    private final RequestManager glide;

    public ScrollLoadListener(RequestManager glide) {
        this.glide = glide;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Only finger drags count as scrolling. Settling after a fling leaves this false, so
        // onScrolled can throttle loading.
        scrolling = (newState == RecyclerView.SCROLL_STATE_DRAGGING);

        if (glide.isPaused()) {
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE){
                glide.resumeRequests();
            }
        }

    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if(!scrolling) {
            int absDy = Math.abs(dy);
            boolean paused = glide.isPaused();
            if (paused && absDy < HIDE_THRESHOLD) {
                glide.resumeRequests();
            } else if (!paused && SHOW_THRESHOLD < absDy) {
                glide.pauseRequests();
            }
        }
    }
}
