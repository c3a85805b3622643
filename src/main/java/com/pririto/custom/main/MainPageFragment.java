/*
 * Shows one home page as a RecyclerView driven by HomeAdapter, with the model taken from its
 * arguments or, when none was passed, from MainHelper's current copy. PageListener receives the
 * list's clicks. Each becomes a command for CmdHelper, a web page or product flow opened by the
 * host through MainCallback, the works detail screen or a template screen. The host and the
 * command handler live from onAttach to onDetach, and the adapter's banner is released with the
 * view.
 */
package com.pririto.custom.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.photoprint.R;

/**
 * One page of a paged home: the home list (HomeAdapter) of a page model. The first page gets the
 * model it was made with; the others show what MainHelper holds.
 */
public class MainPageFragment extends BaseFragment {

    /**
     * Keys of the arguments bundle written in newInstance.
     */
    private static final String PAGE_ID_KEY = "ARG_PAGE_ID";
    private static final String MODEL_KEY = "ARG_PAGE_MODEL";

    /**
     * Main-thread handler passed to CmdHelper.dispatch with each command.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CmdHelper.CmdActionHandler cmdHandler;
    /**
     * Null when the attached context does not implement MainCallback; each use checks for it, so
     * clicks that need the host then do nothing.
     */
    private MainCallback host;
    private HomeAdapter adapter;

    public static MainPageFragment newInstance(long pageId, MainPageModel model) {
        MainPageFragment fragment = new MainPageFragment();
        Bundle args = new Bundle(2);
        args.putLong(PAGE_ID_KEY, pageId);
        // A null model is allowed; onCreateView then falls back to MainHelper.
        args.putParcelable(MODEL_KEY, model);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        host = context instanceof MainCallback ? (MainCallback) context : null;
        // A new command handler per attach, released in onDetach.
        cmdHandler = new CmdHelper.CmdActionHandler(context);
    }

    @Override
    public void onDetach() {
        host = null;
        if (null != cmdHandler) {
            cmdHandler.onDestroy();
        }
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_page, container, false);
        RecyclerView listView = view.findViewById(R.id.data_list_layout);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new HomeAdapter(new PageListener());
        listView.setAdapter(adapter);

        // getMainData may read the stored file on this thread when nothing is in memory. Its first
        // value, whether the data is stale, is not used here.
        MainPageModel model = null == getArguments() ? null : getArguments().getParcelable(MODEL_KEY);
        if (null == model) {
            Pair<Boolean, MainPageModel> pair = MainHelper.getInstance().getMainData();
            model = pair.second;
        }
        adapter.setModel(model);
        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter is only created in onCreateView, so it is null if the view was never built.
        if (null != adapter) {
            adapter.releaseBanner();
        }
        super.onDestroyView();
    }

    private void openCmd(CmdHelper.CmdDetail cmd, String url) {
        // A command with text wins. Only without one does the url open as a web page titled 详情
        // ("details"), and nothing happens when both are missing.
        if (null != cmd && !TextUtils.isEmpty(cmd.command)) {
            CmdHelper.dispatch(cmd, handler, cmdHandler);
        } else if (null != host && !TextUtils.isEmpty(url)) {
            host.openWebPage(url, "详情");
        }
    }

    private class PageListener implements HomeAdapter.HomeListener {
        @Override
        public void onBannerItemClick(MainPageModel.MainBanner item) {
            if (null != item) {
                openCmd(item.getCmd(), item.getUrl());
            }
        }

        @Override
        public void onWorkItemClick(SocialWorksMode item) {
            if (null != item) {
                WorksDetailActivity.launchWithWork(getContext(), item);
            }
        }

        /**
         * Author, like, group and share taps all open the same works detail page as a tap on the
         * work itself.
         */
        @Override
        public void onWorkAuthorClick(SocialWorksMode item) {
            onWorkItemClick(item);
        }

        @Override
        public void onWorkLike(SocialWorksMode item) {
            onWorkItemClick(item);
        }

        @Override
        public void onWorkGroup(SocialWorksMode item) {
            onWorkItemClick(item);
        }

        @Override
        public void onWorkShare(SocialWorksMode item) {
            onWorkItemClick(item);
        }

        @Override
        public void onProductSelected(MainPageModel.CustomProduct product) {
            if (null == product) return;
            // Checked here rather than left to openCmd, which gets a null url, so a product
            // without a command falls through to opening its product type.
            if (null != product.getCmd() && !TextUtils.isEmpty(product.getCmd().command)) {
                openCmd(product.getCmd(), null);
            } else if (null != host) {
                host.openProduct(product.getType());
            }
        }

        @Override
        public void onSectionMore(String category) {
            if (null != host) {
                // The section's category is passed as the product type.
                host.openProduct(category);
            }
        }

        @Override
        public void onTemplateClick(HomeAdapter.TemplateEntry<?> item) {
            // Album templates open with the whole bean, and article templates open as "tuwen" with
            // their number, cover and VIP level; any other entry type is ignored.
            if (null != item && item.data instanceof MainPageModel.AlbumTemplateBean) {
                WebViewMouldActivity.startAlbumTemplate(getContext(), (MainPageModel.AlbumTemplateBean) item.data);
            } else if (null != item && item.data instanceof MainPageModel.ArticleTemplateBean) {
                MainPageModel.ArticleTemplateBean mould = (MainPageModel.ArticleTemplateBean) item.data;
                WebViewMouldActivity.startTemplate(getContext(), "tuwen", mould.getTemplateNo(),
                        mould.getCoverUrl(), mould.getVipLevel());
            }
        }
    }
}
