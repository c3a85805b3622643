/*
 * Defers a fragment's status-bar setup until its view exists and it is visible. onActivityCreated
 * sets the view flag, and configuration or visibility-hint changes rerun lazyLoad. lazyLoad calls
 * initImmersionBar only when the fragment is still held and visible, the flag is set and
 * immersionBarEnabled() is true. release() clears both references, so later calls do nothing.
 */
package com.pririto.custom.bean;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.gyf.immersionbar.components.SimpleImmersionOwner;

public class ImmersionDelegate {

    private boolean isViewCreated;

    private SimpleImmersionOwner owner;
    private Fragment fragment;

    public ImmersionDelegate(Fragment fragment) {
        this.fragment = fragment;
        // Any fragment that is not a SimpleImmersionOwner makes the constructor throw
        // IllegalArgumentException.
        if (fragment instanceof SimpleImmersionOwner) {
            this.owner = (SimpleImmersionOwner) fragment;
        }else {
            throw new IllegalArgumentException("Fragment请实现SimpleImmersionOwner接口");
        }
    }

    private void lazyLoad() {
        if (fragment != null &&
            isViewCreated &&
            fragment.getUserVisibleHint() &&
            owner.immersionBarEnabled()) {

            owner.initImmersionBar();
        }
    }

    public boolean isFragmentVisible(){
        return null != fragment && fragment.getUserVisibleHint();
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        isViewCreated = true;
        lazyLoad();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        lazyLoad();
    }

    public void release() {
        this.fragment = null;
        this.owner = null;
    }

    public void onHiddenChanged(boolean hidden) {
        if (this.fragment != null) {
            // Hiding becomes a false hint and showing a true one; the owner's setUserVisibleHint
            // override passes it back to onUserVisibleHint.
            this.fragment.setUserVisibleHint(!hidden);
        }
    }

    public void onUserVisibleHint(boolean isVisibleToUser) {
        //setUserVisibleHint()有可能在fragment的生命周期外被调用
        lazyLoad();
    }

}
