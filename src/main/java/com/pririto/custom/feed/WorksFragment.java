/*
 * Shows the signed-in user's own works as a paged list and opens a work's detail page when it is
 * tapped. One `works` list is shared by the `PagedList` and the adapter. The `PagedList` is given
 * the fragment as its host, each work's sort key, and a request builder that adds the account's
 * openuid. The views are attached to the `PagedList` in `onCreateView`, the first page is loaded
 * in `onViewCreated`, and they are detached again in `onDestroyView`, so loading follows the
 * view's lifetime rather than the fragment's.
 */
package com.pririto.custom.feed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.account.Account;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.server.SocialApi;
import com.pririto.custom.social.PagedList;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's works in the community (api/service/AuthorWorks for their own openuid),
 * paged by sort key. A work opens its community page.
 */
public class WorksFragment extends BaseFragment {

    /**
     * Key under which `newInstance` stores the title-bar flag that `onCreate` reads back.
     */
    private static final String ARG_SHOW_TITLE_BAR = "ARG_SHOW_TITLE_BAR";

    private boolean showTitleBar;
    /**
     * The same list instance is handed to the `PagedList` below and to the adapter in
     * `onCreateView`, so both work on one set of items.
     */
    private final List<SocialWorksMode> works = new ArrayList<>();
    private final UserActivity.WorksListAdapter adapter = new UserActivity.WorksListAdapter();
    private final PagedList<SocialWorksMode> pages = new PagedList<>(new PagedList.Host() {
        @Override
        public boolean isShowing() {
            // Tells the `PagedList` whether the fragment is still added to its host.
            return isAdded();
        }

        @Override
        public void showToast(String text) {
            showShortToast(text);
        }

        @Override
        public void showNoNetworkToast() {
            WorksFragment.this.showNoNetworkToast();
        }
    }, works, SocialWorksMode::getSortKey, params -> {
        // Builds each page request. Without an openuid it starts the login and returns null rather
        // than a call. Otherwise it adds the account's own openuid as the author to the paging
        // parameters.
        String openUid = Account.getOpenUid();
        if (TextUtils.isEmpty(openUid)) {
            startLogin();
            return null;
        }
        params.put("ta_openuid", openUid);
        return PagedList.api(SocialApi.class).getAuthorWorks(params);
    });

    /**
     * @param showTitleBar whether the page draws its own title bar, for a host that has none
     */
    public static WorksFragment newInstance(boolean showTitleBar) {
        WorksFragment fragment = new WorksFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_SHOW_TITLE_BAR, showTitleBar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the flag stays false, so the title bar is hidden.
        showTitleBar = args != null && args.getBoolean(ARG_SHOW_TITLE_BAR);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_works, container, false);
        // `GONE` removes the bar from the layout entirely, for hosts that draw their own title.
        root.findViewById(R.id.title_bar_root).setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        ((TextView) root.findViewById(R.id.tv_titlebar_title)).setText("我的作品");
        root.findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        adapter.setWorks(works);
        adapter.setListener(work -> WorksDetailActivity.launchWithWork(getActivity(), work));
        // Binds the list, the empty tip and the adapter to the pager; this must come before
        // `loadFirstPage` in `onViewCreated`.
        pages.attach(root.findViewById(R.id.data_list_layout), root.findViewById(R.id.txt_empty_tip), adapter, null);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after `onCreateView` has attached the views, so the first page has somewhere to go.
        pages.loadFirstPage();
    }

    @Override
    public void onDestroyView() {
        // Releases the views attached in `onCreateView`; a later view creation attaches a new set.
        pages.detach();
        super.onDestroyView();
    }
}
