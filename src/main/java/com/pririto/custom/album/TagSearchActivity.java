/*
 * Runs a tag search screen that starts on a grid of hot tags and switches to a grid of matching
 * templates once a search begins. A search can start from the box, the keyboard's search or Enter
 * key, or a tag tap. Each of these resets the results and asks for page 1. Retrofit callbacks pass
 * their outcome through holder as a Message, and onMessageReceived appends the items and updates
 * page, loading and hasMore. Scrolling near the end of the list asks for the next page, and a
 * reply for an outdated keyword is dropped.
 */
package com.pririto.custom.album;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.main.MainPageModel;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Searches templates by tag: the hot tags are offered (HotTags), and a search lists the matching
 * templates of every kind (SearchTemplates), PAGE_SIZE at a time. A template opens its page.
 */
public class TagSearchActivity extends BaseActivity {
    private static final String TAG = TagSearchConfig.TAG_SEARCH_TAG;

    /**
     * MSG_RESULT carries the page number in arg1 and an array of the tag and the reply model in
     * obj. MSG_FAILED carries the server's description, or null.
     */
    private static final int MSG_RESULT = 1;
    private static final int MSG_FAILED = 2;

    private EditText searchEdit;
    private View hotTitle;
    private RecyclerView hotTagList;
    private RecyclerView resultList;
    private TextView emptyTip;

    private final HotTagAdapter hotTagAdapter = new HotTagAdapter();
    private final ResultAdapter resultAdapter = new ResultAdapter();
    /**
     * The network callbacks never touch views themselves. They post to holder, which hands each
     * Message to onMessageReceived.
     */
    private final ActivityHolder holder = new ActivityHolder(this);

    /**
     * keyword is the tag of the current search. It is null after back returns to the hot tags, so
     * replies still in flight no longer match it.
     */
    private String keyword;
    /**
     * page is the last page applied. loading blocks scroll-triggered loads while a request is out,
     * and hasMore records whether the last page came back full.
     */
    private int page;
    private boolean loading;
    private boolean hasMore;

    private ApiService api;

    /**
     * Builds the Retrofit service on first use and reuses it for every later page.
     */
    private ApiService getApi() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);
        }
        return api;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_search);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        searchEdit = findViewById(R.id.edit_search);
        hotTitle = findViewById(R.id.txt_hot_title);
        hotTagList = findViewById(R.id.rv_hot_tags);
        resultList = findViewById(R.id.rv_results);
        emptyTip = findViewById(R.id.txt_empty_tip);

        findViewById(R.id.btn_search).setOnClickListener(v -> searchFromBox());
        searchEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(actionId, event));

        hotTagList.setLayoutManager(new GridLayoutManager(this, 4));
        hotTagList.setAdapter(hotTagAdapter);

        GridLayoutManager manager = new GridLayoutManager(this, 2);
        resultList.setLayoutManager(manager);
        resultList.setAdapter(resultAdapter);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads more only on a downward scroll, only when more pages may exist and no
                // request is out, and only once the last visible position is within two of the
                // end. For example, with 20 items, a last visible position of 18 passes the check
                // (18 >= 18) and page + 1 is requested.
                if (dy > 0 && hasMore && !loading
                        && manager.findLastVisibleItemPosition() >= resultAdapter.getItemCount() - 2) {
                    loadPage(page + 1);
                }
            }
        });
        // The screen opens on the hot tags, with the results and the empty tip hidden.
        showResults(false);
        loadHotTags();
    }

    /**
     * Enter counts only on its key release, so one press does not search twice. Returning true
     * consumes the event.
     */
    private boolean onEditorAction(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
            searchFromBox();
            return true;
        }
        return false;
    }

    /**
     * An empty box searches for its hint, the default tag.
     */
    private void searchFromBox() {
        String text = searchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text) && searchEdit.getHint() != null) {
            text = searchEdit.getHint().toString().trim();
        }
        search(text);
    }

    /**
     * An empty tag only shows a toast. Otherwise the old results are cleared at once, so the
     * previous keyword's items never sit beside the new ones.
     */
    private void search(String tag) {
        if (TextUtils.isEmpty(tag)) {
            showToast("请输入搜索内容");
            return;
        }
        hideKeyboardFor(searchEdit);
        keyword = tag;
        resultAdapter.items.clear();
        resultAdapter.notifyDataSetChanged();
        showResults(true);
        loadPage(1);
    }

    private void loadHotTags() {
        HotTagManager.getInstance().loadHotTag(new ResponseCallback<HotTag>() {
            @Override
            public void onSuccess(HotTag result) {
                // A reply that arrives after the activity has begun finishing is ignored.
                if (result == null || isFinishing()) {
                    return;
                }
                if (result.defaultTags != null && !result.defaultTags.isEmpty()) {
                    searchEdit.setHint(result.defaultTags.get(0));
                }
                hotTagAdapter.tags.clear();
                if (result.tags != null) {
                    hotTagAdapter.tags.addAll(result.tags);
                }
                hotTagAdapter.notifyDataSetChanged();
                // The hot tag title shows only when there are tags and the results are not
                // visible, because this reply may arrive after a search has already started.
                hotTitle.setVisibility(hotTagAdapter.tags.isEmpty() || resultList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }

            // The other outcomes are left empty, so on an error the hot tag area simply stays
            // blank.
            @Override
            public void onListSuccess(List<HotTag> resultList) {
            }

            @Override
            public void onError(int code, String reason) {
            }

            @Override
            public void onEmpty() {
            }
        });
    }

    private void loadPage(int pageIndex) {
        // Returning here leaves loading false, so a later scroll can try the same page again.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        loading = true;
        // The keyword is captured now and sent back in the message, so onMessageReceived can tell
        // whether the search has changed since the request left.
        final String tag = keyword;
        Map<String, Object> params = DataHelper.createParams();
        params.put("tag", tag);
        params.put("page", pageIndex);
        params.put("pagesize", TagSearchConfig.PAGE_SIZE);
        getApi().searchTemplates(params).enqueue(new Callback<ResultData<TagTemplateModel>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<TagTemplateModel>> call, @NonNull Response<ResultData<TagTemplateModel>> response) {
                ResultData<TagTemplateModel> data = response.body();
                if (data != null && data.isSuccess()) {
                    holder.sendMessage(holder.obtainMessage(MSG_RESULT, pageIndex, 0, new Object[]{tag, data.data}));
                } else {
                    // A missing body and a reply the server marks as failed both land here. A null
                    // description falls back to the generic toast.
                    holder.sendMessage(holder.obtainMessage(MSG_FAILED, data == null ? null : data.getResultDesc()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<TagTemplateModel>> call, @NonNull Throwable t) {
                holder.sendMessage(holder.obtainMessage(MSG_FAILED, null));
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_RESULT: {
                // loading is cleared before the keyword check, so even a dropped reply frees the
                // flag.
                loading = false;
                Object[] pair = (Object[]) msg.obj;
                // A reply for an earlier keyword is dropped.
                if (!TextUtils.equals((String) pair[0], keyword)) {
                    return;
                }
                List<Object> found = collect((TagTemplateModel) pair[1]);
                // page takes its value from the reply rather than being raised by one. A page-1
                // reply therefore replaces the whole list, and later pages append to it.
                page = msg.arg1;
                if (page == 1) {
                    resultAdapter.items.clear();
                }
                resultAdapter.items.addAll(found);
                resultAdapter.notifyDataSetChanged();
                // found counts items of all kinds together. A page holding PAGE_SIZE or more items
                // allows another request, and a shorter page ends paging.
                hasMore = found.size() >= TagSearchConfig.PAGE_SIZE;
                emptyTip.setVisibility(resultAdapter.items.isEmpty() ? View.VISIBLE : View.GONE);
                break;
            }
            case MSG_FAILED:
                loading = false;
                showToast(msg.obj == null ? "搜索失败!" : msg.obj.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Flattens the model into one list in a fixed order: music albums, MVs, text albums, books,
     * then articles. A null model or any null list adds nothing.
     */
    private static List<Object> collect(TagTemplateModel model) {
        List<Object> items = new ArrayList<>();
        if (model == null) {
            return items;
        }
        model.setTemplateTypes();
        addAll(items, model.getMusicAlbumTemplates());
        addAll(items, model.getMvTemplates());
        addAll(items, model.getTextAlbumTemplates());
        addAll(items, model.getBooksTemplates());
        addAll(items, model.getArticleTemplates());
        return items;
    }

    private static void addAll(List<Object> items, List<?> list) {
        if (list != null) {
            items.addAll(list);
        }
    }

    /**
     * Switches between the hot tag view and the results view. The empty tip is hidden on every
     * switch and shows again only after a result arrives with no items.
     */
    private void showResults(boolean show) {
        resultList.setVisibility(show ? View.VISIBLE : View.GONE);
        hotTagList.setVisibility(show ? View.GONE : View.VISIBLE);
        hotTitle.setVisibility(!show && !hotTagAdapter.tags.isEmpty() ? View.VISIBLE : View.GONE);
        emptyTip.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // From the results the back key returns to the hot tags first.
        if (resultList.getVisibility() == View.VISIBLE) {
            // Clearing keyword makes onMessageReceived drop any page that is still loading for the
            // search being left.
            keyword = null;
            showResults(false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Album beans open through startAlbumTemplate. Article beans open as "tuwen" templates with
     * their number, cover and vip level. Any other item does nothing.
     */
    private void openTemplate(Object item) {
        if (item instanceof MainPageModel.AlbumTemplateBean) {
            WebViewMouldActivity.startAlbumTemplate(this, (MainPageModel.AlbumTemplateBean) item);
        } else if (item instanceof MainPageModel.ArticleTemplateBean) {
            MainPageModel.ArticleTemplateBean bean = (MainPageModel.ArticleTemplateBean) item;
            WebViewMouldActivity.startTemplate(this, "tuwen", bean.getTemplateNo(), bean.getCoverUrl(), bean.getVipLevel());
        }
    }

    private class HotTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> tags = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_tag, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String tag = tags.get(position);
            TextView text = holder.itemView.findViewById(R.id.txt_tag);
            text.setText(tag);
            holder.itemView.setOnClickListener(v -> {
                // The tag is put into the box first, so the box shows the word that is being
                // searched.
                searchEdit.setText(tag);
                search(tag);
            });
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }
    }

    /**
     * items mixes AlbumTemplateBean and ArticleTemplateBean objects. Binding reads the cover,
     * title and vip level from whichever type the item is. Any other type gets a null cover, an
     * empty title and the free label.
     */
    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<Object> items = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_template, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = items.get(position);
            ImageView cover = holder.itemView.findViewById(R.id.img_cover);
            TextView title = holder.itemView.findViewById(R.id.txt_title);
            TextView vip = holder.itemView.findViewById(R.id.txt_vip);
            String coverUrl = null;
            String name = null;
            int vipLevel = 0;
            if (item instanceof MainPageModel.AlbumTemplateBean) {
                MainPageModel.AlbumTemplateBean bean = (MainPageModel.AlbumTemplateBean) item;
                coverUrl = bean.getCoverUrl();
                name = bean.getTitle();
                vipLevel = bean.getVipLevel();
            } else if (item instanceof MainPageModel.ArticleTemplateBean) {
                MainPageModel.ArticleTemplateBean bean = (MainPageModel.ArticleTemplateBean) item;
                coverUrl = bean.getCoverUrl();
                name = bean.getTitle();
                vipLevel = bean.getVipLevel();
            }
            ImageLoader.getInstance().displayImage(coverUrl, cover);
            title.setText(name == null ? "" : name);
            // A positive vipLevel picks the member label, and 0 or less picks the free label.
            vip.setText(vipLevel > 0 ? "会员" : "免费");
            // The click listener is set again on every bind, so a recycled view opens the item it
            // now shows.
            holder.itemView.setOnClickListener(v -> openTemplate(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
