/*
 * Lets the user pick a background track and hand it back to the calling screen as an activity
 * result. onCreate restores the earlier pick, builds the title bar and list, and loads categories
 * from the server. Network callbacks do not touch views; they post message codes that
 * onMessageReceived applies. Tapping a row plays the track and marks it selected, and a second row
 * action toggles its favorite state on the server and in TemplateFavoriteManager. A
 * MusicSearchFragment shown over the list handles keyword search (mode 0) and the favorites list
 * (mode 1), and it calls back through MusicSearchListener until confirmSelectedMusic returns the
 * choice.
 */
package com.pririto.custom.article;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.album.TemplateFavoriteManager;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.common.MusicPlayerHelper;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.StringUtils;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MusicActivity extends BaseActivity implements MusicSearchFragment.MusicSearchListener {

    /**
     * Message codes come in OK/ERROR pairs per request: 11/12 for categories, 21/22 for search,
     * 31/32 for a favorite toggle and 41/42 for the favorites list. Codes 1 and 2 only show or
     * hide loadingView.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_CATEGORIES_OK = 11;
    private static final int MSG_CATEGORIES_ERROR = 12;
    private static final int MSG_SEARCH_OK = 21;
    private static final int MSG_SEARCH_ERROR = 22;
    private static final int MSG_FAVORITE_OK = 31;
    private static final int MSG_FAVORITE_ERROR = 32;
    private static final int MSG_LIST_OK = 41;
    private static final int MSG_LIST_ERROR = 42;

    TextView backButton;

    TextView titleView;

    TextView nextButton;

    RecyclerView musicList;

    /**
     * Created with the activity, so restoreState can give it the selected track in onCreate before
     * setContentView and bindViews run.
     */
    private MusicAdapter adapter = new MusicAdapter();

    ImageView searchButton;
    View loadingView;
    /**
     * 选中的音乐
     */
    public static final String EXTRA_SELECTED_MUSIC = "EXTRA_SELECTED_MUSIC";

    private static final String TAG = "MusicActivity";
    /**
     * Assigned only from MSG_CATEGORIES_OK and passed straight to the adapter; it stays null until
     * the first category load succeeds.
     */
    private List<MusicCategory> categories;

    /**
     * Looked up again by tag in showSearchFragment each time the fragment is shown; it is null
     * until the first show.
     */
    private MusicSearchFragment searchFragment;

    /**
     * The current pick, written by row taps, onConfirm and restoreState. confirmSelectedMusic
     * returns it even when it is still null.
     */
    private MusicCategory.Music selectedMusic;

    /**
     * Built lazily by getMusicApi and reused by the category and search requests.
     */
    private ApiService musicApi;

    /**
     * Fetched in onCreate; onKeyUp uses it to move the music stream volume.
     */
    private AudioManager audioManager;

    /**
     * Must run after bindViews, because musicList is only looked up there.
     */
    private void initList() {
        adapter.setListener(itemListener);
        BaseActivity.disableItemAnimation(musicList);
        musicList.setAdapter(adapter);
    }
    /**
     * 是否为获取或设置喜欢
     */
    private boolean favoriteInFlight;

    /**
     * Keyword of the last search whose response succeeded. It is set in the search callback and
     * read by onSearch to skip repeating the same query.
     */
    private String lastKeyword;

    /**
     * 获取喜欢背景音乐列表
     */
    private void loadMusicList() {
        // Checks run in this order: login, then network. On either failure no request is made.
        // This path never sends MSG_SHOW_LOADING, although its callbacks do send MSG_HIDE_LOADING.
        if(TextUtils.isEmpty(Account.getUserId())){
            goLogin();
            return;
        }

        if(!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        // Asks for the user's stowed items of type "music" with key 0 and a count of 1000 in one
        // request.
        Map<String, Object> params = DataHelper.createParams();
        params.put("cattype", "music");
        params.put("key", 0);
        params.put("count", 1000);
        // Favorite calls go through OkHttpUtil.getClient(), so a service is built here on
        // each call instead of using the cached getMusicApi(), which is built on getClient().
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.musicapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        Call<ResultList<MusicCategory.Music>> call = retrofit.create(ApiService.class).queryStowedMusics(params);
        // A new handler for each request; the codes it carries are the ones onMessageReceived
        // switches on.
        WeakMessageHandler weakHandler = new WeakMessageHandler(this);
        call.enqueue(new Callback<ResultList<MusicCategory.Music>>() {

            @Override
            public void onFailure(Call<ResultList<MusicCategory.Music>> call, Throwable t) {
                AppLogger.logThrowable(getTag(), t);

                weakHandler.sendEmptyMessage(MSG_HIDE_LOADING);
                weakHandler.sendEmptyMessage(MSG_LIST_ERROR);
            }

            @Override
            public void onResponse(Call<ResultList<MusicCategory.Music>> call,
                                   Response<ResultList<MusicCategory.Music>> response) {
                weakHandler.sendEmptyMessage(MSG_HIDE_LOADING);
                try {
                    ResultList<MusicCategory.Music> result = response.body();
                    // A null body, a failed status or a null list all count as errors. The
                    // server's description becomes msg.obj when a body exists; otherwise msg.obj
                    // is null.
                    if(result==null || !result.isSuccess() || result.list==null) {
                        String s = result!=null ? result.getResultDesc() : null;
                        weakHandler.sendMessage(weakHandler.obtainMessage(MSG_LIST_ERROR, s));
                        return;
                    }

                    // Titles and singers arrive encoded and are decoded in place before anything
                    // reads them; searchMusic does the same.
                    for (MusicCategory.Music music : result.list) {
                        music.setTitle(StringUtils.decode(music.getTitle()));
                        music.setSinger(StringUtils.decode(music.getSinger()));
                    }
                    // The favorites cache is replaced before the UI message is posted, so the next
                    // favorite() call reads the fresh list through isMusicFavorite.
                    TemplateFavoriteManager.getInstance().setFavoriteMusic(result.list);
                    weakHandler.sendMessage(weakHandler.obtainMessage(MSG_LIST_OK, result.list));
                }catch (Exception e){
                    AppLogger.printThrowable(e);
                    weakHandler.sendEmptyMessage(MSG_LIST_ERROR);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Each case reads msg.obj with an unchecked cast, which depends on the sender putting the
        // matching list type in obtainMessage.
        if(msg==null) return;
        switch (msg.what) {
            case MSG_SHOW_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                break;

            case MSG_HIDE_LOADING:
                loadingView.setVisibility(View.GONE);
                break;

            case MSG_CATEGORIES_OK: {
                categories = (List<MusicCategory>) msg.obj;
                adapter.setCategories(categories);
                adapter.notifyDataSetChanged();
            }
                break;

            case MSG_SEARCH_OK: {
                List<MusicCategory.Music> musicList = (List<MusicCategory.Music>) msg.obj;
                // Results are applied only while the search fragment is resumed and are dropped
                // otherwise. lastKeyword was already set, but onSearch skips a repeat only when
                // the fragment reports music, so a dropped result can still be fetched again.
                if(searchFragment!=null && searchFragment.isResumed()){
                    searchFragment.setSearchResults(musicList);
                    MusicPlayerHelper.getInstance().stop();
                }
            }
            break;

            case MSG_LIST_OK: {
                List<MusicCategory.Music> musicList = (List<MusicCategory.Music>) msg.obj;
                // Same resumed check as for search: a favorites list that arrives after the
                // fragment leaves the resumed state is dropped, although the cache has already
                // been updated.
                if(searchFragment!=null && searchFragment.isResumed()){
                    searchFragment.setFavoriteMusic(musicList);
                    MusicPlayerHelper.getInstance().stop();
                }
            }
            break;

            // removeCoverOnUi here, and in the error case, balances the showDefaultCover call in
            // favorite(). The adapter is refreshed so the rows redraw their favorite marks.
            case MSG_FAVORITE_OK:{
                removeCoverOnUi();
                adapter.notifyDataSetChanged();
            }
            break;

            case MSG_FAVORITE_ERROR:
                removeCoverOnUi();
                showObjectToast(msg.obj);
                break;

            // All request errors share one toast of msg.obj, which is either the server
            // description or null.
            case MSG_CATEGORIES_ERROR:
            case MSG_SEARCH_ERROR:
            case MSG_LIST_ERROR:
                showObjectToast(msg.obj);
                break;


        }

    }

    /**
     * Toggles the favorite state of one track. Checks run in this order: null item, empty songId
     * (toast "数据错误!"), network, login, then a request already in flight. Only after all of them
     * pass is the cover shown and the call sent.
     */
    private void favorite(final MusicCategory.Music music){
        if(music==null) return;

        final String songId = music.getSongId();
        final String title = music.getTitle();
        final String url = music.getUrl();
        final String cover = music.getCover();

        if(TextUtils.isEmpty(songId)) {
            showToast("数据错误!");
            return;
        }

        if(!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }

        if(TextUtils.isEmpty(Account.getUserId())) {
            goLogin();
            return;
        }

        // Only one toggle runs at a time; a tap made while one is pending is dropped without
        // feedback. Both callbacks clear the flag first, so a later parse exception still leaves
        // it clear.
        if(favoriteInFlight) return;
        favoriteInFlight = true;

        showDefaultCover();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.musicapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        //是否为转为不喜欢
        final boolean isStow = TemplateFavoriteManager.getInstance().isMusicFavorite(songId);
        // Worked example: if the track is already a favorite, isStow is true and isstow is 0,
        // which asks the server to remove it. Otherwise isstow is 1, which adds it. The same value
        // chooses the cache update in onResponse.
        final int isstow = isStow ? 0 : 1;
        Map<String, Object> params = DataHelper.createParams();
        params.put("xmsongid", songId);
        params.put("isstow", isstow);
        // Only tracks with getNewMusic() > 0 also send their title, url and cover, each encoded,
        // alongside the song id.
        if(music.getNewMusic()>0) {
            params.put("title", StringUtils.encode(title));
            params.put("url", StringUtils.encode(url));
            params.put("cover", StringUtils.encode(cover));
        }

        Call<BaseResult> call = retrofit.create(ApiService.class).addMusicStow(params);

        final WeakMessageHandler weakHandler = new WeakMessageHandler(this);
        call.enqueue(new Callback<BaseResult>() {

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                setRequesting(false);
                AppLogger.logThrowable(getTag(), t);
                // The message has no obj, so the error toast receives null.
                weakHandler.sendMessage(weakHandler.obtainMessage(MSG_FAVORITE_ERROR));

            }

            @Override
            public void onResponse(Call<BaseResult> call,
                                   Response<BaseResult> response) {
                setRequesting(false);
                try {
                    BaseResult result = response.body();

                    if(result==null  || !result.isSuccess()) {
                        String s = result!=null ? result.getResultDesc() : null;
                        weakHandler.sendMessage(weakHandler.obtainMessage(MSG_FAVORITE_ERROR, s));
                        return;
                    }

                    // The local cache follows the server only after a success. Adding stores the
                    // whole Music object; removing goes by songId.
                    if(isstow>0) {
                        TemplateFavoriteManager.getInstance().addFavoriteMusic(music);
                    } else {
                        TemplateFavoriteManager.getInstance().removeFavoriteMusic(songId);
                    }
                    // Broadcasts the "FavoriteMusic" action so that other listeners of
                    // EventMessage can refresh.
                    EventMessage.postAction("FavoriteMusic");//设置喜欢音乐

                    weakHandler.sendMessage(weakHandler.obtainMessage(MSG_FAVORITE_OK));
                }catch (Exception e){
                    AppLogger.logThrowable(getTag(), e);
                    weakHandler.sendMessage(weakHandler.obtainMessage(MSG_FAVORITE_ERROR));
                }
            }
        });

    }

    /**
     * Clears the in-flight guard; favorite() sets it, and both of its callbacks call this method.
     */
    private void setRequesting(boolean b) {
        favoriteInFlight = b;
    }


    /**
     * Shows loading before the request. Both callbacks send MSG_HIDE_LOADING before any result
     * code, so the indicator is hidden on success, on error and on an exception. It uses
     * ActivityHolder rather than WeakMessageHandler.
     */
    private void loadCategories() {
        final BaseActivity.ActivityHolder activityHolder = new BaseActivity.ActivityHolder(this);
        activityHolder.sendEmptyMessage(MSG_SHOW_LOADING);

        Map<String, Object> params = DataHelper.createParams();

        getMusicApi().getMusicList(params)
                .enqueue(new Callback<ResultList<MusicCategory>>() {

                    @Override
                    public void onFailure(Call<ResultList<MusicCategory>> call, Throwable t) {
                        t.printStackTrace();
                        activityHolder.sendEmptyMessage(MSG_HIDE_LOADING);
                        activityHolder.sendEmptyMessage(MSG_CATEGORIES_ERROR);
                    }

                    @Override
                    public void onResponse(Call<ResultList<MusicCategory>> call,
                                           Response<ResultList<MusicCategory>> response) {
                        activityHolder.sendEmptyMessage(MSG_HIDE_LOADING);
                        try {
                            ResultList<MusicCategory> result = response.body();
                            if(result==null || !result.isSuccess() || result.list==null) {
                                String s = result!=null ? result.getResultDesc() : null;
                                activityHolder.sendMessage(activityHolder.obtainMessage(MSG_CATEGORIES_ERROR, s));
                                return;
                            }
                            activityHolder.sendMessage(activityHolder.obtainMessage(MSG_CATEGORIES_OK, result.list));
                        }catch (Exception e){
                            e.printStackTrace();
                            activityHolder.sendEmptyMessage(MSG_CATEGORIES_ERROR);
                        }
                    }
                });
    }

    /**
     * Built once per activity instance with Gson conversion and the client from OkHttpUtil.
     * loadMusicList and favorite build their own Retrofit instances instead of using this one.
     */
    private ApiService getMusicApi() {
        if(musicApi==null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.musicapp.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build();

            musicApi = retrofit.create(ApiService.class);
        }
        return musicApi;
    }

    /**
     * Requires login, then opens the fragment in mode 1 and stops playback. The list itself is
     * loaded later, when the fragment calls onFavoritesShown.
     */
    private void showFavorites(){
        if(TextUtils.isEmpty(Account.getUserId())){
            goLogin();
            return;
        }

        showSearchFragment(1, null);
        MusicPlayerHelper.getInstance().stop();
    }


    /**
     * All four clickable views go to onClick. The ids must exist in activity_music, or the
     * setOnClickListener calls fail on null.
     */
    private void bindViews(){
        backButton = findViewById(R.id.btn_titlebar_back);
        titleView = findViewById(R.id.tv_titlebar_title);
        nextButton = findViewById(R.id.btn_titlebar_next);
        musicList = findViewById(R.id.layout_music);
        searchButton = findViewById(R.id.btn_search);
        loadingView = findViewById(R.id.view_loading);

        backButton.setOnClickListener(this::onClick);
        nextButton.setOnClickListener(this::onClick);
        searchButton.setOnClickListener(this::onClick);
        findViewById(R.id.txt_music_favorite).setOnClickListener(this::onClick);
    }

    /**
     * Runs before setContentView, so it may touch only the adapter and never views. A null bundle
     * (no extras) leaves the selection null.
     */
    private void restoreState(Bundle bundle) {
        if(bundle==null) return;

        selectedMusic = bundle.getParcelable(EXTRA_SELECTED_MUSIC);

        adapter.setSelectedMusic(selectedMusic);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the back arrow with the text "取消", sets the title, and shows the "完成" button that
     * confirms the pick.
     */
    private void setupTitleBar() {
        backButton.setCompoundDrawables(null, null, null, null);
        backButton.setText("取消");
        titleView.setText("选择背景音乐");
        nextButton.setText("完成");
        nextButton.setVisibility(View.VISIBLE);
    }

    private void setupRecyclerView() {

        Resources res = this.getResources();
        // The divider thickness comes from global_line_height and is drawn in color_line_gray.
        int size = res.getDimensionPixelSize(R.dimen.global_line_height);
        musicList.setHasFixedSize(true);
        musicList.addItemDecoration(new ColorDividerDecoration(size, res.getColor(R.color.color_line_gray)));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        musicList.setLayoutManager(layoutManager);

    }

    /**
     * Returns null for a null context. The track is stored under EXTRA_SELECTED_MUSIC, the same
     * key that onCreate reads back.
     */
    public static Intent createIntent(Context context, MusicCategory.Music music) {
        if(context == null) return null;
        Intent intent = new Intent(context, MusicActivity.class);
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(EXTRA_SELECTED_MUSIC, music);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The double-click guard drops rapid repeats before the view id is dispatched.
     */
    private void onClick(View v){
        if(v==null) return;

        if(this.isDoubleClick()) return;

        if(v.getId() == R.id.btn_titlebar_back){
            this.finish();
        } else if(v.getId() == R.id.btn_titlebar_next){
            MobclickAgent.onEvent(this, "article_music_select_normal");
            confirmSelectedMusic();
        } else if (v.getId() == R.id.btn_search){
            showSearchFragment(0, null);
            MusicPlayerHelper.getInstance().stop();
        }  else if(v.getId() == R.id.txt_music_favorite){
            showFavorites();
        }

    }

    /**
     * Sends selectedMusic (possibly null) with RESULT_OK, then closes the screen.
     */
    private void confirmSelectedMusic(){
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MUSIC, selectedMusic);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over launch extras, so a pick made after launch survives
        // recreation; onSaveInstanceState writes the same key.
        Bundle bundle = savedInstanceState==null ? this.getIntent().getExtras() : savedInstanceState;
        restoreState(bundle);

        setContentView(R.layout.activity_music);
        bindViews();
        setupTitleBar();
        setupRecyclerView();
        initList();

        //音量控制器
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Refreshes the favorites cache before the list loads, so favorite() can tell whether a
        // track is stowed.
        TemplateFavoriteManager.getInstance().refreshFavoriteMusic(true);
        loadCategories();
    }

    private MusicAdapter.OnMusicActionListener itemListener = new MusicAdapter.OnMusicActionListener() {
        @Override
        public void onSelect(MusicAdapter.MusicViewHolder keeper, MusicCategory.Music item) {
            // This callback does not change the selection; after the double-click guard it toggles
            // the favorite state.
            if(isDoubleClick()) return;
            favorite(item);
        }

        @Override
        public void onFavorite(MusicAdapter.MusicViewHolder keeper, MusicCategory.Music item) {
            // This callback is the one that selects and plays the row.
            AppConstants.logError(TAG, "onItemClick:"+item);
            //点击之后，播放音乐
            selectedMusic = item;
            adapter.setSelectedMusic(selectedMusic);
            adapter.notifyDataSetChanged();
            try {
                if (item != null && !TextUtils.isEmpty(item.getUrl())) {
                    // Plays the track by url and id, and stops playback when there is no url.
                    // Player exceptions are logged and swallowed, so the selection set above still
                    // holds.
                    MusicPlayerHelper.getInstance().play(item.getUrl(), item.getId());
                }
                else {
                    MusicPlayerHelper.getInstance().stop();
                }
            } catch (Exception e) {
                AppLogger.printThrowable(e);
            }
        }

        @Override
        public void onSearchMore(MusicCategory.Music item) {
            // Opens search mode 0 and passes the item to the fragment.
            showSearchFragment(0, item);
            MusicPlayerHelper.getInstance().stop();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back while the search fragment is visible cancels the search and consumes the
                // key. Otherwise the key falls through to super.onKeyUp.
                if(searchFragment!=null && searchFragment.isVisible()) {
                    searchFragment.cancelSearch();
                    return true;
                }
                break;
            //-------- 音量控制 --------------
            case KeyEvent.KEYCODE_VOLUME_UP: // 音量增加
                // The volume keys are consumed here and change the music stream, showing the
                // system UI and playing feedback sound.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN: // 音量减少
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
        }


        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Playback stops before super.onPause, so no track keeps playing once the screen leaves
        // the foreground.
        MusicPlayerHelper.getInstance().stop(); // 当界面onPause，停止播放音乐
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's selection; onFavorite and restoreState keep it equal to
        // selectedMusic.
        outState.putParcelable(EXTRA_SELECTED_MUSIC, adapter.getSelectedMusic());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSearch(String keyword) {
        // Example: "  jazz " is trimmed to "jazz". If the last successful search was "jazz" and
        // the fragment still shows at least one track, no request is made. Blank input is ignored.
        if(TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) return;
        String key = keyword.trim();
        if(key.equals(lastKeyword) && searchFragment!=null && searchFragment.getMusicCount()>0) {
            return;
        }

        //加载搜索结果
        searchMusic(key);
    }

    @Override
    public void onFavoriteToggle(MusicCategory.Music music) {
        favorite(music);
    }

    /**
     * lastKeyword is updated only when a response succeeds, so a failed search can be retried with
     * the same keyword.
     */
    private void searchMusic(final String keyword){
        final BaseActivity.ActivityHolder activityHolder = new BaseActivity.ActivityHolder(this);
        activityHolder.sendEmptyMessage(MSG_SHOW_LOADING);

        Map<String, Object> params = DataHelper.createParams();
        params.put("keyword", keyword);

        getMusicApi().searchMusic(params)
                .enqueue(new Callback<ResultList<MusicCategory.Music>>() {

                    @Override
                    public void onFailure(Call<ResultList<MusicCategory.Music>> call, Throwable t) {
                        t.printStackTrace();
                        activityHolder.sendEmptyMessage(MSG_HIDE_LOADING);
                        activityHolder.sendEmptyMessage(MSG_SEARCH_ERROR);
                    }

                    @Override
                    public void onResponse(Call<ResultList<MusicCategory.Music>> call,
                                           Response<ResultList<MusicCategory.Music>> response) {
                        activityHolder.sendEmptyMessage(MSG_HIDE_LOADING);
                        try {
                            ResultList<MusicCategory.Music> result = response.body();
                            if(result==null || !result.isSuccess() || result.list==null) {
                                String s = result!=null ? result.getResultDesc() : null;
                                activityHolder.sendMessage(activityHolder.obtainMessage(MSG_SEARCH_ERROR, s));
                                return;
                            }
                            lastKeyword = keyword;
                            for (MusicCategory.Music music : result.list) {
                                music.setTitle(StringUtils.decode(music.getTitle()));
                                music.setSinger(StringUtils.decode(music.getSinger()));
                            }

                            activityHolder.sendMessage(activityHolder.obtainMessage(MSG_SEARCH_OK, result.list));
                        }catch (Exception e){
                            AppLogger.printThrowable(e);
                            activityHolder.sendEmptyMessage(MSG_SEARCH_ERROR);
                        }
                    }
                });

    }

    /**
     * Mode 0 is search and mode 1 is favorites. Nothing happens unless the activity is active for
     * UI, which keeps fragment transactions off a screen that is going away. An existing fragment
     * found by tag is shown and reconfigured; otherwise a new one is added.
     */
    private void showSearchFragment(int mode, MusicCategory.Music music){
        if(!isActiveForUi()) return;
        MobclickAgent.onEvent(this, "article_music_search");
        final String TAG = MusicSearchFragment.class.getName();
        searchFragment = (MusicSearchFragment) getSupportFragmentManager().findFragmentByTag(TAG);

        if(searchFragment!=null) {
            getSupportFragmentManager().beginTransaction().show(searchFragment).commit();
            searchFragment.setMode(mode, music);
        } else {
            // newInstance takes (music, mode), while setMode above takes (mode, music).
            searchFragment = MusicSearchFragment.newInstance(music, mode);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_music_fragment, searchFragment, TAG)
                    .commit();
        }
    }

    @Override
    public void onConfirm(MusicCategory.Music music) {
        // A null pick shows "请选择音乐!" and leaves the screen open.
        if(music==null){
            showToast("请选择音乐!");
            return;
        }

        selectedMusic = music;
        MobclickAgent.onEvent(this, "article_music_select_net");//直接选择音乐
        confirmSelectedMusic();
    }

    @Override
    public void onFavoritesShown() {
        //加载喜欢的音乐列表
        loadMusicList();
    }

    @Override
    public void onCancel() {
        MusicPlayerHelper.getInstance().stop();
        // Playback stops even when the activity is no longer active; the fragment is hidden only
        // when it is.
        if(!isActiveForUi()) return;

        getSupportFragmentManager().beginTransaction().hide(searchFragment).commit();
    }

    /**
     * Static access to the log tag, used by the anonymous callbacks above.
     */
    static String getTag() {
        return TAG;
    }

}
