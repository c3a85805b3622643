/*
 * Shows MV music in two modes that share one music list: the category mode, filled by
 * loadCategories and switched by tapping a category, and the search mode, filled by search. Both
 * network calls hand their result to handler as a message, and onMessageReceived applies it to the
 * views, dropping it once the view is gone. showingSearch tells which mode the list is in: a
 * search result sets it, and a category tap or the back key clears it. A tapped music goes to the
 * host through CreationListener when the fragment was made with returnMusic, and otherwise opens
 * its MV page.
 */
package com.pririto.custom.mv;

import android.content.Context;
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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.server.MusicApiService;
import com.pririto.custom.server.OkHttpUtil;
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
 * The MV album creation page: the MV music by category (MvMusicList, for one template when a
 * template is given) and a music search (SearchXmMusic). A tapped music opens its MV page to make
 * the album; when the host asked for a music back, it goes to the host's CreationListener instead.
 */
public class CreationFragment extends BaseFragment {
    /**
     * Keys of the arguments Bundle; newInstance writes them and onCreate reads them back, so both
     * sides must use the same constant.
     */
    private static final String KEY_MUSIC_ID = "EXTRA_MUSIC_ID";
    private static final String KEY_SONG_ID = "EXTRA_SONG_ID";
    private static final String KEY_RETURN_MUSIC = "EXTRA_RETURN_MUSIC";
    private static final String KEY_PRODUCT_TYPE = "KEY_PRODUCT_TYPE";
    private static final String KEY_TEMPLATE_ID = "TEMPLATE_ID";
    private static final String KEY_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";

    /**
     * Message codes for handler: the loaded categories, the search result list, and any failure,
     * whose obj is the server's description or null.
     */
    private static final int MSG_CATEGORIES = 1;
    private static final int MSG_SEARCH = 2;
    private static final int MSG_FAILED = 3;

    /**
     * Implemented by the host activity.
     */
    public interface CreationListener {
        /**
         * Called with the tapped music only when the fragment was made with returnMusic; the host
         * activity must implement the interface, or the tap does nothing.
         */
        void onMusicPicked(@Nullable MusicCategory.Music music);

        boolean isGroupMode();
    }

    /**
     * musicId and songId name the music already in use, which isCurrent highlights; returnMusic
     * picks the click behaviour, and productType and templateId filter the category request.
     */
    private long musicId;
    private String songId;
    private boolean returnMusic;
    private String productType;
    private String templateId;
    private String searchText;

    private EditText searchEdit;
    private TextView emptyTip;
    private final List<MusicCategory> categories = new ArrayList<>();
    private final CategoryAdapter categoryAdapter = new CategoryAdapter();
    private final MusicAdapter musicAdapter = new MusicAdapter();
    /**
     * Index into categories of the shown category; it is kept while a search is on screen so the
     * back key can return to it.
     */
    private int selectedCategory;
    private boolean showingSearch;
    private final WeakMessageHandler handler = new WeakMessageHandler(this);
    private MusicApiService api;

    /**
     * The values travel as fragment arguments, so they are still there when the system recreates
     * the fragment and onCreate reads them again.
     */
    public static CreationFragment newInstance(long musicId, String songId, boolean showWorksAfterCreate,
                                               boolean returnMusic, String productType, String templateId,
                                               String searchText) {
        CreationFragment fragment = new CreationFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_MUSIC_ID, musicId);
        args.putString(KEY_SONG_ID, songId);
        args.putBoolean(KEY_RETURN_MUSIC, returnMusic);
        args.putString(KEY_PRODUCT_TYPE, productType);
        args.putString(KEY_TEMPLATE_ID, templateId);
        args.putString(KEY_SEARCH_TEXT, searchText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the Retrofit service on first use and keeps it in api, so later calls of this
     * fragment reuse the same instance.
     */
    private MusicApiService getApi() {
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl("https://api.musicapp.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(MusicApiService.class);
        }
        return api;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults (0, null, false): no music is marked,
        // no filters are sent and a tap opens the MV page.
        Bundle args = getArguments();
        if (args != null) {
            musicId = args.getLong(KEY_MUSIC_ID);
            songId = args.getString(KEY_SONG_ID);
            returnMusic = args.getBoolean(KEY_RETURN_MUSIC);
            productType = args.getString(KEY_PRODUCT_TYPE);
            templateId = args.getString(KEY_TEMPLATE_ID);
            searchText = args.getString(KEY_SEARCH_TEXT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creation, container, false);
        searchEdit = view.findViewById(R.id.edit_search);
        emptyTip = view.findViewById(R.id.txt_empty_tip);
        // The keyword is trimmed before searching, so a text of only spaces counts as empty.
        view.findViewById(R.id.btn_search).setOnClickListener(v -> search(searchEdit.getText().toString().trim()));
        // Searches on the keyboard's search action or on Enter; returning true consumes the event,
        // any other action falls through to the default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search(searchEdit.getText().toString().trim());
                return true;
            }
            return false;
        });
        RecyclerView categoryList = view.findViewById(R.id.rv_categories);
        categoryList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        categoryList.setAdapter(categoryAdapter);
        RecyclerView musicList = view.findViewById(R.id.rv_music);
        musicList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        musicList.setAdapter(musicAdapter);

        // Categories and the initial search are started together and may answer in either order;
        // onMessageReceived keeps a search result on screen even when the categories arrive after
        // it.
        loadCategories();
        if (!TextUtils.isEmpty(searchText)) {
            searchEdit.setText(searchText);
            search(searchText);
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // From search results the back key returns to the categories.
        if (showingSearch) {
            showingSearch = false;
            showCategory(selectedCategory);
            return true;
        }
        // Otherwise the back key is left unhandled by this fragment.
        return false;
    }

    /**
     * No request goes out without a network; only a toast is shown and the list stays as it was.
     */
    private void loadCategories() {
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        Map<String, Object> params = DataHelper.createParams();
        // templateno and prodtype are only sent when set, so with neither the request carries just
        // the values of DataHelper.createParams.
        if (!TextUtils.isEmpty(templateId)) {
            params.put("templateno", templateId);
        }
        if (!TextUtils.isEmpty(productType)) {
            params.put("prodtype", productType);
        }
        getApi().getMvMusicList(params).enqueue(new Callback<ResultList<MusicCategory>>() {
            @Override
            public void onResponse(@NonNull Call<ResultList<MusicCategory>> call, @NonNull Response<ResultList<MusicCategory>> response) {
                ResultList<MusicCategory> result = response.body();
                // A success without a list counts as a failure, reported with the server's
                // description when there is a body.
                if (result != null && result.isSuccess() && result.list != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_CATEGORIES, result.list));
                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_FAILED, result == null ? null : result.getResultDesc()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultList<MusicCategory>> call, @NonNull Throwable t) {
                handler.sendMessage(handler.obtainMessage(MSG_FAILED, null));
            }
        });
    }

    /**
     * Callers pass the trimmed text, so an empty or blank keyword shows a toast and sends nothing.
     */
    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            showShortToast("请输入搜索内容");
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        Map<String, Object> params = DataHelper.createParams();
        params.put("keyword", keyword);
        getApi().searchXmMusic(params).enqueue(new Callback<ResultList<MusicCategory.Music>>() {
            @Override
            public void onResponse(@NonNull Call<ResultList<MusicCategory.Music>> call, @NonNull Response<ResultList<MusicCategory.Music>> response) {
                ResultList<MusicCategory.Music> result = response.body();
                // Unlike the category request, a success with a null list still goes to
                // MSG_SEARCH, where showMusic turns it into an empty list with the empty tip.
                if (result != null && result.isSuccess()) {
                    handler.sendMessage(handler.obtainMessage(MSG_SEARCH, result.list));
                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_FAILED, result == null ? null : result.getResultDesc()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultList<MusicCategory.Music>> call, @NonNull Throwable t) {
                handler.sendMessage(handler.obtainMessage(MSG_FAILED, null));
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(Message msg) {
        // The view can be destroyed while a request is in flight; its late messages are then
        // dropped instead of touching views that are gone.
        if (getView() == null) {
            return;
        }
        switch (msg.what) {
            case MSG_CATEGORIES:
                categories.clear();
                categories.addAll((List<MusicCategory>) msg.obj);
                categoryAdapter.notifyDataSetChanged();
                // Switches to the first category only when no search result is on screen, so a
                // search that answered first stays visible.
                if (!showingSearch) {
                    showCategory(0);
                }
                break;
            case MSG_SEARCH: {
                showingSearch = true;
                List<MusicCategory.Music> list = (List<MusicCategory.Music>) msg.obj;
                showMusic(list);
                break;
            }
            case MSG_FAILED:
                // The server's description when one came back, else a fixed failure text.
                showShortToast(msg.obj == null ? "获取音乐失败!" : msg.obj.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Any index outside categories, such as 0 before any category is loaded or -1, shows an empty
     * list and the empty tip.
     */
    private void showCategory(int index) {
        selectedCategory = index;
        // Redraws the category row so the highlight moves to selectedCategory.
        categoryAdapter.notifyDataSetChanged();
        List<MusicCategory.Music> list = index >= 0 && index < categories.size()
                ? categories.get(index).getMusicList() : null;
        showMusic(list);
    }

    private void showMusic(List<MusicCategory.Music> list) {
        // The adapter keeps its own list and copies the entries in, so showing another category
        // replaces the rows rather than adding to them.
        musicAdapter.items.clear();
        if (list != null) {
            musicAdapter.items.addAll(list);
        }
        musicAdapter.notifyDataSetChanged();
        // The empty tip shows exactly when the adapter has no rows, whether the list was null or
        // empty.
        emptyTip.setVisibility(musicAdapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A set songId decides alone; otherwise musicId matches by id only when above 0, so with
     * songId null and musicId 0 no row is marked.
     */
    private boolean isCurrent(MusicCategory.Music music) {
        if (!TextUtils.isEmpty(songId)) {
            return songId.equals(music.getSongId());
        }
        return musicId > 0L && musicId == music.getId();
    }

    private void onMusicClicked(MusicCategory.Music music) {
        // getContext is null once the fragment is detached, so a late tap does nothing.
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (returnMusic) {
            // With returnMusic the MV page never opens; if the host does not implement
            // CreationListener the pick is dropped.
            if (context instanceof CreationListener) {
                ((CreationListener) context).onMusicPicked(music);
            }
            return;
        }
        WebViewMouldActivity.startMusicWebView(context, music);
    }

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_creation_category, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView title = holder.itemView.findViewById(R.id.txt_title);
            title.setText(categories.get(position).getTitle());
            // The highlight is off while a search is shown, since the list then is not that
            // category's music.
            title.setSelected(!showingSearch && position == selectedCategory);
            holder.itemView.setOnClickListener(v -> {
                showingSearch = false;
                // getAdapterPosition gives the position at tap time; a holder with no position
                // gives -1, and showCategory then shows an empty list.
                showCategory(holder.getAdapterPosition());
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    private class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<MusicCategory.Music> items = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_creation_music, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MusicCategory.Music music = items.get(position);
            ImageView cover = holder.itemView.findViewById(R.id.img_cover);
            // Falls back to the default cover when the music's own cover is null or empty.
            String coverUrl = TextUtils.isEmpty(music.getCover()) ? music.getDefaultCover() : music.getCover();
            ImageLoader.getInstance().displayImage(coverUrl, cover);
            ((TextView) holder.itemView.findViewById(R.id.txt_title)).setText(music.getTitle());
            ((TextView) holder.itemView.findViewById(R.id.txt_singer)).setText(music.getSinger());
            TextView use = holder.itemView.findViewById(R.id.btn_use);
            // The label tells the two click behaviours of onMusicClicked apart: returning the
            // music to the host, or opening its MV page.
            use.setText(returnMusic ? "选用" : "制作");
            // Marks the row of the music already in use, as decided by isCurrent.
            holder.itemView.setSelected(isCurrent(music));
            // The button and the whole row lead to the same onMusicClicked call.
            use.setOnClickListener(v -> onMusicClicked(music));
            holder.itemView.setOnClickListener(v -> onMusicClicked(music));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
