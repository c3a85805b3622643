/*
 * Keeps the signed-in user's favorites in memory. It holds a list of favorite music objects and,
 * for each of four template product types (musicalbum, photobook, mvalbum, textalbum), a list of
 * ids with a loaded flag. The refresh methods fetch whole lists asynchronously and replace the
 * cache. requestMusicFavorite and requestTemplateFavorite query a single item and add or remove it
 * so the cache matches the server. Adding, removing or replacing entries posts
 * FavoriteMusicUpdated or FavoriteTemplateUpdated, failed refreshes post the matching Fail event,
 * and clearFavorites posts nothing. Template id lists are read and changed under one lock object,
 * and the prepend methods turn stored ids into a favorites category placed at the front of a
 * caller's category list.
 */
package com.pririto.custom.album;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.model.TemplateNetModel;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** 收藏管理器：维护内存中的收藏列表，请求网络 */
public class TemplateFavoriteManager {


    /**
     * onSuccess may receive null when the server reports success with no status body. onFailure
     * covers bad input, no logged-in user, no network, and any request or parsing error.
     */
    public interface FavoriteCallback {
        void onSuccess(FavoriteStatus status);

        void onFailure();
    }

    private static final String TAG = "TemplateFavoriteManager";
    private static TemplateFavoriteManager instance;

    /**
     * Held by setFavoriteList, addFavorite, removeFavorite, isFavorite, clearFavorites and both
     * group-prepending methods while they touch the template id lists and loaded flags.
     */
    private final Object lock = new Object();

    /** 收藏的音频 */
    private boolean musicLoaded;
    /**
     * Newest first: addFavoriteMusic inserts at index 0, while setFavoriteMusic replaces the whole
     * list in the order the server returned.
     */
    private final ArrayList<MusicCategory.Music> musicFavorites = new ArrayList<>();

    /**
     * Each loaded flag is set once a server list has been applied for its type, even a null one,
     * and lets a non-forced refreshFavoriteTemplates skip the request; clearFavorites resets them
     * all.
     */
    private boolean musicAlbumLoaded;
    private final ArrayList<String> musicAlbumIds = new ArrayList<>();

    private boolean photobookLoaded;
    /**
     * Ids are stored with any trailing underscore suffix removed, and add, remove and isFavorite
     * strip the same suffix before comparing, so lookups line up.
     */
    private final ArrayList<String> photobookIds = new ArrayList<>();

    private boolean mvAlbumLoaded;
    private final ArrayList<String> mvAlbumIds = new ArrayList<>();

    private boolean textAlbumLoaded;
    private final ArrayList<String> textAlbumIds = new ArrayList<>();


    private TemplateFavoriteManager() {
    }

    public static synchronized TemplateFavoriteManager getInstance() {
        if (null != instance) {
            return instance;
        }
        instance = new TemplateFavoriteManager();
        return instance;
    }

    /**
     * Static entry used by the response handler in refreshFavoriteTemplates to hand the server's
     * id list to setFavoriteList on the given instance.
     */
    static void applyTemplateList(TemplateFavoriteManager favoriteManager, String prodType, List<String> options, long skuId) {
        favoriteManager.setFavoriteList(prodType, options, skuId);
    }

    /**
     * Inserts at index 0 only when buildMouldGroup returns a group with a non-null mould list; an
     * empty favorites group is still inserted when ids is empty.
     */
    private void prependMouldGroup(List<MouldTemplateCategory> list, ArrayList<String> ids) {
        MouldTemplateCategory group = buildMouldGroup(list, ids);

        if (null != group) {
            if (null != group.getMoulds()) {
                list.add(0, group);
            }
        }
    }

    private void prependTemplateGroup(List<NetTemplateCategory> list, ArrayList<String> ids) {
        NetTemplateCategory group = buildTemplateGroup(list, ids);

        if (null != group) {
            if (null != group.getTemplates()) {
                list.add(0, group);
            }
        }
    }

    /**
     * Resolves each favorite id to a MouldItem in the order of ids. It looks first in the category
     * whose key is all, then in every category in list order, and takes the first match. Empty or
     * unmatched ids are skipped, so the group can be shorter than ids. Returns null for a null or
     * empty list or null ids.
     */
    private MouldTemplateCategory buildMouldGroup(List<MouldTemplateCategory> list, ArrayList<String> ids) {
        if (null == list || list.isEmpty() || null == ids) {
            return null;
        }
        MouldTemplateCategory group = MouldTemplateCategory.createFavorite();

        // No favorite ids still yields an empty group, so the caller can show an empty favorites
        // category.
        if (ids.isEmpty()) {
            return group;
        }
        List<MouldItem> allMoulds = null;
        for (MouldTemplateCategory category : list) {
            if ("all".equals(category.getKey())) {
                allMoulds = category.getMoulds();
                break;
            }
        }

        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            boolean found = false;
            if (null != allMoulds) {
                for (MouldItem item : allMoulds) {
                    if (id.equals(item.getTemplateId())) {
                        group.getMoulds().add(item);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    AppLogger.logWarn(TAG, "ALL未找到收藏的模板：" + id);
                }
            }
            // The fallback is reached when there is no all category or it lacks the id. In the
            // second case a warning has already been logged, so an id missing everywhere logs
            // twice.
            if (!found) {
                for (MouldTemplateCategory category2 : list) {
                    if (null != category2.getMoulds()) {
                        for (MouldItem item : category2.getMoulds()) {
                            if (id.equals(item.getTemplateId())) {
                                group.getMoulds().add(item);
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
                if (!found) {
                    AppLogger.logWarn(TAG, "未找到收藏的模板：" + id);
                }
            }
        }
        return group;
    }

    /**
     * Unlike buildMouldGroup, when an all category exists only it is searched, and a missing id is
     * logged and skipped without a fallback. For example, ids a and b with an all category holding
     * only a give a group of a, plus one warning for b.
     */
    private NetTemplateCategory buildTemplateGroup(List<NetTemplateCategory> list, ArrayList<String> ids) {
        if (null == list || list.isEmpty() || null == ids) {
            return null;
        }
        NetTemplateCategory group = NetTemplateCategory.createFavorite();

        if (ids.isEmpty()) {
            return group;
        }
        List<TemplateNetModel> allTemplates = null;
        for (NetTemplateCategory category : list) {
            if ("all".equals(category.getKey())) {
                allTemplates = category.getTemplates();
                break;
            }
        }

        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            if (null != allTemplates) {
                boolean found = false;
                for (TemplateNetModel item : allTemplates) {
                    if (id.equals(item.getTemplateNo())) {
                        group.getTemplates().add(item);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    AppLogger.logWarn(TAG, "未找到收藏的模板：" + id);
                }
                continue;
            }

            // Reached only when there is no all category; every category is searched in order and
            // the first match wins.
            boolean found = false;
            for (NetTemplateCategory templateCategory : list) {
                if (null != templateCategory.getTemplates()) {
                    for (TemplateNetModel item : templateCategory.getTemplates()) {
                        if (id.equals(item.getTemplateNo())) {
                            group.getTemplates().add(item);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }

            if (!found) {
                AppLogger.logWarn(TAG, "未找到收藏的模板：" + id);
            }
        }
        return group;
    }


    /**
     * 查询音频的收藏状态
     */
    public static void requestMusicFavorite(final MusicCategory.Music music, final FavoriteCallback callback) {
        // Fails synchronously, before any network work, when the music or its song id is empty or
        // no user id is available.
        if (null == music || TextUtils.isEmpty(music.getSongId()) || TextUtils.isEmpty(Account.getUserId())) {
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        Map<String, Object> map = DataHelper.createParams();
        map.put("prodtype", "music");
        map.put("xmsongid", music.getSongId());

        // A new Retrofit instance is built for each request, reusing the client returned by
        // OkHttpUtil.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResultData<FavoriteStatus>> listCall = apiService.isMusicStow(map);
        listCall.enqueue(new Callback<ResultData<FavoriteStatus>>() {
            @Override
            public void onResponse(Call<ResultData<FavoriteStatus>> call, Response<ResultData<FavoriteStatus>> response) {
                try {
                    ResultData<FavoriteStatus> data = response.body();
                    if (data != null && data.isSuccess()) {
                        if (null != data.data) {
                            // A stowStatus above zero adds the music to the cache, and anything
                            // else removes it by song id. With null data the cache is left alone,
                            // but onSuccess still runs with null.
                            if (data.data.stowStatus > 0) {
                                TemplateFavoriteManager.getInstance().addFavoriteMusic(music);
                            } else {
                                TemplateFavoriteManager.getInstance().removeFavoriteMusic(music.getSongId());
                            }
                        }
                        if (null != callback) {
                            callback.onSuccess(data.data);
                        }
                        return;
                    }
                } catch (Exception e) {
                    // Anything thrown in this block is logged and ends in onFailure, the same as
                    // a null body or an unsuccessful result.
                    AppLogger.logThrowable(TAG, e);
                }

                if (null != callback) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResultData<FavoriteStatus>> call, Throwable t) {
                AppLogger.logThrowable(TAG, t);
                if (null != callback) {
                    callback.onFailure();
                }
            }
        });
    }

    /** 查询模板的收藏状态 */
    public static void requestTemplateFavorite(final String prodType, final String templateNo, final FavoriteCallback callback) {
        // Checked in this order: product type, user id, then template number; any empty value
        // fails without a request.
        if (TextUtils.isEmpty(prodType) || TextUtils.isEmpty(Account.getUserId()) || TextUtils.isEmpty(templateNo)) {
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            if (null != callback) {
                callback.onFailure();
            }
            return;
        }

        Map<String, Object> map = DataHelper.createParams();
        map.put("prodtype", prodType);
        map.put("templateno", templateNo);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResultData<FavoriteStatus>> listCall = apiService.isTemplateStow(map);
        listCall.enqueue(new Callback<ResultData<FavoriteStatus>>() {
            @Override
            public void onResponse(Call<ResultData<FavoriteStatus>> call, Response<ResultData<FavoriteStatus>> response) {
                try {
                    ResultData<FavoriteStatus> data = response.body();
                    if (data != null && data.isSuccess()) {
                        if (null != data.data) {
                            if (data.data.stowStatus > 0) {
                                // skuId 0 is passed; for photobook the underscore suffix of
                                // templateNo is stripped inside addFavorite and removeFavorite.
                                TemplateFavoriteManager.getInstance().addFavorite(prodType, templateNo, 0);
                            } else {
                                TemplateFavoriteManager.getInstance().removeFavorite(prodType, templateNo, 0);
                            }
                        }

                        if (null != callback) {
                            callback.onSuccess(data.data);
                        }
                        return;
                    }
                } catch (Exception e) {
                    AppLogger.logThrowable(TAG, e);
                }

                // A null body, an unsuccessful result, or an exception thrown while parsing or
                // updating the cache all end here.
                if (null != callback) {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResultData<FavoriteStatus>> call, Throwable t) {
                AppLogger.logThrowable(TAG, t);
                if (null != callback) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Replaces the whole id list for one product type and marks it loaded; a null list empties it
     * but still counts as loaded. Types other than the four cases change nothing and post no
     * event.
     */
    private void setFavoriteList(String prodType, List<String> list, long skuId) {
        if (TextUtils.isEmpty(prodType)) {
            return;
        }

        synchronized (lock) {
            switch (prodType) {
                case "musicalbum":
                    musicAlbumLoaded = true;
                    musicAlbumIds.clear();
                    if (null != list) {
                        musicAlbumIds.addAll(list);
                    }
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
                case "photobook":
                    photobookLoaded = true;
                    photobookIds.clear();
                    if (null != list) {
                        // Empty entries are dropped, and each id is cut at its last underscore
                        // unless that is the first character. For example, t12_4 becomes t12,
                        // while _4 is kept whole because pos is 0.
                        for (String c : list) {
                            if (TextUtils.isEmpty(c)) {
                                continue;
                            }
                            int pos = c.lastIndexOf('_');
                            if (pos > 0) {
                                c = c.substring(0, pos);
                            }
                            photobookIds.add(c);
                        }
                    }
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
                case "mvalbum":
                    mvAlbumLoaded = true;
                    mvAlbumIds.clear();
                    if (null != list) {
                        mvAlbumIds.addAll(list);
                    }
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
                case "textalbum":
                    textAlbumLoaded = true;
                    textAlbumIds.clear();
                    if (null != list) {
                        textAlbumIds.addAll(list);
                    }
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
            }
        }
    }


    /**
     * An id is inserted at the front only when absent, so a repeated add neither duplicates it nor
     * posts an event.
     */
    public void addFavorite(String prodType, String id, long skuId) {
        if (TextUtils.isEmpty(prodType) || TextUtils.isEmpty(id)) {
            return;
        }

        synchronized (lock) {
            switch (prodType) {
                case "musicalbum":
                    if (!musicAlbumIds.contains(id)) {
                        musicAlbumIds.add(0, id);
                        EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    }
                    break;
                case "photobook":
                    // The same suffix stripping as setFavoriteList, so a sub-template id such as
                    // t12_4 is recorded as t12.
                    int pos = id.lastIndexOf('_');
                    if (pos > 0) {
                        id = id.substring(0, pos);
                    }

                    if (!photobookIds.contains(id)) {
                        photobookIds.add(0, id);
                        EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    }
                    break;
                case "mvalbum":
                    if (!mvAlbumIds.contains(id)) {
                        mvAlbumIds.add(0, id);
                        EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    }
                    break;
                case "textalbum":
                    if (!textAlbumIds.contains(id)) {
                        textAlbumIds.add(0, id);
                        EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    }
                    break;
            }
        }
    }

    /**
     * 在列表前面添加收藏分类
     */
    public void prependFavoriteCategory(List<MusicCategory> added) {
        // Only for a non-empty list: a favorites category filled with the current favorite music
        // entries goes in at index 0, and an empty list is left as it is.
        if (null != added && !added.isEmpty()) {
            MusicCategory category = MusicCategory.createFavorites();

            category.getMusicList().addAll(musicFavorites);

            added.add(0, category);
        }

    }

    /**
     * 添加收藏模板分组（到模板列表的前面）
     */
    public void addFavoriteToGroups(List<MouldTemplateCategory> added, String prodType) {
        // photobook and unknown types are ignored here; photobook favorites are added through
        // addPhotobookGroups, which works on NetTemplateCategory lists.
        if (TextUtils.isEmpty(prodType) || null == added || added.isEmpty()) {
            return;
        }
        synchronized (lock) {
            switch (prodType) {
                case "musicalbum":
                    this.prependMouldGroup(added, musicAlbumIds);
                    break;
                case "mvalbum":
                    this.prependMouldGroup(added, mvAlbumIds);
                    break;
                case "textalbum":
                    this.prependMouldGroup(added, textAlbumIds);
                    break;
            }
        }
    }

    /**
     * 添加收藏模板分组（到模板列表的前面）
     */
    public void addPhotobookGroups(List<NetTemplateCategory> added, long skuId) {
        if (null == added || added.isEmpty()) {
            return;
        }
        synchronized (lock) {
            this.prependTemplateGroup(added, photobookIds);
        }
    }

    public void addFavoriteMusic(final MusicCategory.Music music) {
        // The isMusicFavorite check rejects a song id that is already listed, so repeated adds
        // leave one entry and post no extra event.
        if (null != music && !TextUtils.isEmpty(music.getSongId()) && !isMusicFavorite(music.getSongId())) {

            musicFavorites.add(0, music);

            EventMessage.postAction("FavoriteMusicUpdated");
        }
    }


    /**
     * Empties every list and resets every loaded flag, so the next non-forced refresh requests
     * again; no update event is posted.
     */
    public void clearFavorites() {
        synchronized (lock) {
            musicFavorites.clear();
            musicAlbumIds.clear();
            photobookIds.clear();
            mvAlbumIds.clear();
            textAlbumIds.clear();

            musicLoaded = false;
            musicAlbumLoaded = false;
            photobookLoaded = false;
            mvAlbumLoaded = false;
            textAlbumLoaded = false;
        }
    }

    @NonNull
    public ArrayList<MusicCategory.Music> getFavoriteMusic() {
        // Returns a new list, so callers can reorder or trim it without changing the cache; the
        // Music objects inside are shared.
        return new ArrayList<>(musicFavorites);
    }

    /** ids是大模板的id，不带小模板的索引 */
    public boolean isFavorite(String prodType, String id) {
        if (TextUtils.isEmpty(prodType) || TextUtils.isEmpty(id)) {
            return false;
        }

        synchronized (lock) {
            switch (prodType) {
                case "musicalbum":
                    return musicAlbumIds.contains(id);
                case "photobook":
                    // Stripping the suffix lets a sub-template id match its stored parent, e.g.
                    // t12_4 matches t12.
                    int pos = id.lastIndexOf('_');
                    if (pos > 0) {
                        id = id.substring(0, pos);
                    }
                    return photobookIds.contains(id);
                case "mvalbum":
                    return mvAlbumIds.contains(id);
                case "textalbum":
                    return textAlbumIds.contains(id);
            }
        }
        // Reached for product types outside the four cases, which are never favorites.
        return false;
    }

    /**
     * Linear scan comparing song ids; an empty id is never a favorite.
     */
    public boolean isMusicFavorite(String songId) {
        if (TextUtils.isEmpty(songId)) {
            return false;
        }
        for (MusicCategory.Music music : musicFavorites) {
            if (songId.equals(music.getSongId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 移除收藏id
     *
     * @param prodType 模板类型
     */
    public void removeFavorite(String prodType, String id, long skuId) {
        // Removes by value. For a known type the update event is posted even when the id was not
        // present.
        if (TextUtils.isEmpty(prodType) || TextUtils.isEmpty(id)) {
            return;
        }


        synchronized (lock) {
            switch (prodType) {
                case "musicalbum":
                    musicAlbumIds.remove(id);
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
                case "photobook":
                    int pos = id.lastIndexOf('_');
                    if (pos > 0) {
                        id = id.substring(0, pos);
                    }
                    photobookIds.remove(id);
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
                case "mvalbum":
                    mvAlbumIds.remove(id);
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
                case "textalbum":
                    textAlbumIds.remove(id);
                    EventMessage.postActionWithData("FavoriteTemplateUpdated", prodType);
                    break;
            }
        }
    }

    /** 移除收藏的音频 */
    public void removeFavoriteMusic(String songId) {
        if (TextUtils.isEmpty(songId)) {
            return;
        }
        // Only the first entry with a matching song id is removed, and an event is posted only
        // when one was found.
        for (int i = 0; i < musicFavorites.size(); i++) {
            MusicCategory.Music favo = musicFavorites.get(i);
            if (songId.equals(favo.getSongId())) {
                musicFavorites.remove(i);
                EventMessage.postAction("FavoriteMusicUpdated");
                return;
            }
        }
    }

    /** 设置收藏的音频 */
    public void setFavoriteMusic(List<MusicCategory.Music> list) {
        // Marks music as loaded even for a null list, which leaves the cache empty.
        musicLoaded = true;
        musicFavorites.clear();
        if (null != list) {
            musicFavorites.addAll(list);
        }
        EventMessage.postAction("FavoriteMusicUpdated");
    }

    /** 请求收藏的音频 */
    public void refreshFavoriteMusic(boolean force) {
        // Without a user id or network, the Fail event is posted even when a cached list exists,
        // because these checks come before the loaded check.
        if (TextUtils.isEmpty(Account.getUserId())) {
            EventMessage.postAction("FavoriteMusicUpdatedFail");
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            EventMessage.postAction("FavoriteMusicUpdatedFail");
            return;
        }

        // Without force, an already loaded list is kept and no event of either kind is posted.
        if (!force && musicLoaded) {

            return;
        }

        // Asks for music favorites with key 0 and count 100; only what this single response lists
        // is cached.
        Map<String, Object> map = DataHelper.createParams();
        map.put("cattype", "music");
        map.put("key", 0);
        map.put("count", 100);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResultList<MusicCategory.Music>> listCall = apiService.queryStowedMusics(map);
        listCall.enqueue(new Callback<ResultList<MusicCategory.Music>>() {
            @Override
            public void onResponse(Call<ResultList<MusicCategory.Music>> call, Response<ResultList<MusicCategory.Music>> response) {
                try {
                    ResultList<MusicCategory.Music> data = response.body();
                    // A successful reply with a null list still goes through setFavoriteMusic,
                    // which clears the cache and posts the update event.
                    if (data != null && data.isSuccess()) {
                        TemplateFavoriteManager.getInstance().setFavoriteMusic(data.list);
                        return;
                    }
                } catch (Exception e) {
                    AppLogger.logThrowable(TAG, e);
                }

                EventMessage.postAction("FavoriteMusicUpdatedFail");
            }

            @Override
            public void onFailure(Call<ResultList<MusicCategory.Music>> call, Throwable t) {
                AppLogger.logThrowable(TAG, t);
                EventMessage.postAction("FavoriteMusicUpdatedFail");
            }
        });
    }

    /** 请求收藏的特定模板(主题） */
    public void refreshFavoriteTemplates(final String prodType, long skuId, boolean force) {
        // Fail events for templates carry prodType as data, so listeners can tell the types apart.
        if (TextUtils.isEmpty(prodType) || TextUtils.isEmpty(Account.getUserId())) {
            EventMessage.postActionWithData("FavoriteTemplateUpdatedFail", prodType);
            return;
        }

        if (!BApp.isNetworkAvailable()) {
            EventMessage.postActionWithData("FavoriteTemplateUpdatedFail", prodType);
            return;
        }


        // Types outside the four cases have no loaded flag and always send a request.
        if (!force) {
            switch (prodType) {
                case "musicalbum":
                    if (musicAlbumLoaded) {
                        return;
                    }
                    break;
                case "photobook":
                    if (photobookLoaded) {
                        return;
                    }
                    break;
                case "mvalbum":
                    if (mvAlbumLoaded) {
                        return;
                    }
                    break;
                case "textalbum":
                    if (textAlbumLoaded) {
                        return;
                    }
                    break;
            }
        }

        Map<String, Object> map = DataHelper.createParams();
        // The category type is prodType prefixed with tpl_, e.g. photobook becomes tpl_photobook,
        // and skuid is sent only when positive.
        String cattype = "tpl_" + prodType;
        map.put("cattype", cattype);
        if (skuId > 0) {
            map.put("skuid", skuId);
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        Call<ResultList<String>> listCall = apiService.queryStowedIds(map);
        listCall.enqueue(new Callback<ResultList<String>>() {
            @Override
            public void onResponse(Call<ResultList<String>> call, Response<ResultList<String>> response) {
                try {
                    ResultList<String> data = response.body();
                    if (data != null && data.isSuccess()) {
                        // For a prodType outside the four cases, a successful reply changes
                        // nothing and posts no event, since setFavoriteList has no branch for it.
                        TemplateFavoriteManager.applyTemplateList(TemplateFavoriteManager.getInstance(), prodType, data.list, skuId);
                        return;
                    }
                } catch (Exception e) {
                    AppLogger.logThrowable(TAG, e);
                }

                EventMessage.postActionWithData("FavoriteTemplateUpdatedFail", prodType);
            }

            @Override
            public void onFailure(Call<ResultList<String>> call, Throwable t) {
                AppLogger.logThrowable(TAG, t);
                EventMessage.postActionWithData("FavoriteTemplateUpdatedFail", prodType);
            }
        });
    }

}
