/*
 * Retrofit GET endpoints for music categories and searches, with query parameters taken from a
 * caller's map. Each request carries a Cache-Control header, so a cached reply can serve a
 * repeated query.
 */
package com.pririto.custom.server;

import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.ResultList;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;

public interface MusicApiService {
    /**
     * One hour (3600 s) of caching for category lists.
     */
    @GET("api/service/musiclist")
    @Headers("Cache-Control: public, max-age=3600")
    Call<ResultList<MusicCategory>> getMusicList(@QueryMap Map<String, Object> params);

    /**
     * Path case differs from ApiService.searchMusic's "searchmusic".
     */
    @GET("api/service/SearchMusic")
    @Headers("Cache-Control: public, max-age=300")
    Call<ResultList<MusicCategory.Music>> searchMusic(@QueryMap Map<String, Object> params);

    @GET("api/service/MvMusicList")
    @Headers("Cache-Control: public, max-age=3600")
    Call<ResultList<MusicCategory>> getMvMusicList(@QueryMap Map<String, Object> params);

    @GET("api/service/SearchXmMusic")
    @Headers("Cache-Control: public, max-age=300")
    Call<ResultList<MusicCategory.Music>> searchXmMusic(@QueryMap Map<String, Object> params);
}
