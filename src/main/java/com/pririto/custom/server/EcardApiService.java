/*
 * Retrofit interface for e-card and work endpoints: lists, details, banners, likes, stows,
 * visitors, card exchange and search, settings and upload callbacks. Most methods POST a
 * caller-built map as form fields. SynEcardWork and SynTuwenWork instead send a request object as
 * the body through the configured converter. Replies come back as ResultData, ResultList or
 * BaseResult envelopes.
 */
package com.pririto.custom.server;

import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.article.ReqSyncWork;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.ecard.ECard;
import com.pririto.custom.ecard.EcardConfig;
import com.pririto.custom.ecard.FolderECard;
import com.pririto.custom.ecard.ReqModifyECard;
import com.pririto.custom.main.MainPageModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * E-card view of endpoints that ApiService also declares: getworks, getsocialworkinfo and
 * getworkinfo are parsed here into e-card types.
 */
public interface EcardApiService {
    @FormUrlEncoded
    @POST("api/service/getworks")
    Call<ResultList<ECard>> getworks(@FieldMap Map<String, Object> params);

    @POST("api/service/SynEcardWork")
    Call<ResultData<ECard>> SynEcardWork(@Body ReqModifyECard body);

    /**
     * Posted as form fields; ApiService.getMyWorkInfo sends a JSON ReqWork to the same path.
     */
    @FormUrlEncoded
    @POST("api/service/getworkinfo")
    Call<ResultData<ECard>> getEcardWorkInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/getsocialworkinfo")
    Call<ResultData<ECard>> getSocialInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/banners")
    Call<ResultList<MainPageModel.MainBanner>> getBanners(@FieldMap Map<String, Object> params);

    /**
     * Capitalised path, while CommentApiService.getWorkLikes posts to "worklikes" and expects
     * FeedItem entries.
     */
    @FormUrlEncoded
    @POST("api/service/WorkLikes")
    Call<ResultList<FolderECard>> getWorkLikes(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/WorkStows")
    Call<ResultList<FolderECard>> getWorkStows(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/EcardConfig")
    Call<ResultData<EcardConfig>> getEcardConfig(@FieldMap Map<String, Object> params);

    /**
     * Form POST made after an upload, with the server's reply parsed as ResUploadImage.
     */
    @FormUrlEncoded
    @POST("api/service/UploadCallBack")
    Call<ResultData<ResUploadImage>> UploadCallBack(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/WorkVisitors")
    Call<ResultList<FolderECard>> getWorkVisitors(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/ExchangeCard")
    Call<ResultData<FolderECard>> ExchangeCard(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/SearchCard")
    Call<ResultList<FolderECard>> SearchCard(@FieldMap Map<String, Object> params);

    /**
     * Same path as TemplateApiService.update_worksetting, and both return only a BaseResult
     * status.
     */
    @FormUrlEncoded
    @POST("api/service/worksetting")
    Call<BaseResult> worksetting(@FieldMap Map<String, Object> params);

    /**
     * Body request like SynEcardWork, but the reply is parsed as ArticleModel.
     */
    @POST("api/service/SynTuwenWork")
    Call<ResultData<ArticleModel>> SynTuwenWork(@Body ReqSyncWork body);

    /**
     * Lists stowed cards as FolderECard, the same item type that getWorkStows returns.
     */
    @FormUrlEncoded
    @POST("api/service/userstows")
    Call<ResultList<FolderECard>> queryStowedECards(@FieldMap Map<String, Object> params);
}
