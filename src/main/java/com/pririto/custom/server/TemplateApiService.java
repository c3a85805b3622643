/*
 * Retrofit interface for template, work-editing and article endpoints. Work edits, checks, photos
 * and template info are POSTed as form fields from a map. Bad-word lists, recommended works and
 * template lists are cached GETs whose query comes from a map. The photo replacement request sends
 * a payload object as the body. Results arrive as ResultData, ResultList or BaseResult envelopes.
 */
package com.pririto.custom.server;

import com.pririto.custom.album.MouldItem;
import com.pririto.custom.album.TemplateListData;
import com.pririto.custom.album.TemplateCatalog;
import com.pririto.custom.article.ArticleTemplates;
import com.pririto.custom.article.ArticleInfo;
import com.pririto.custom.article.ArticleNotice;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.book.BookProductInfo;
import com.pririto.custom.book.PageAdapter;
import com.pririto.custom.book.WorkUploadPayload;
import com.pririto.custom.collage.CollageTemplate;
import com.pririto.custom.model.TemplateNetModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * 模板相关接口服务
 */
public interface TemplateApiService {

    /**
     * Returns only a status, so callers must reload the work to see the changes.
     */
    @FormUrlEncoded
    @POST("api/service/modifywork")
    Call<BaseResult> mdf_modifywork(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/workcheck")
    Call<BaseResult> workcheck(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/getworkphotos")
    Call<ResultList<PageAdapter.PageItem>> getWorkPhotos(@FieldMap Map<String, Object> params);

    /**
     * getMouldItem posts to the same TemplateInfo path but parses the data as MouldItem, not
     * TemplateNetModel.
     */
    @FormUrlEncoded
    @POST("api/service/TemplateInfo")
    Call<ResultData<TemplateNetModel>> TemplateInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/showmakeworktip")
    Call<ResultData<BookProductInfo>> getShowMakeWorkTip(@FieldMap Map<String, Object> params);

    /**
     * Same path and form fields as TemplateInfo, with only the target type changed.
     */
    @FormUrlEncoded
    @POST("api/service/TemplateInfo")
    Call<ResultData<MouldItem>> getMouldItem(@FieldMap Map<String, Object> params);

    /**
     * 36000 s is ten hours, the longest cache time in this interface.
     */
    @GET("api/service/badwords")
    @Headers("Cache-Control: public, max-age=36000")
    Call<ResultData<ArticleNotice>> badwords(@QueryMap Map<String, Object> params);

    /**
     * Same path as EcardApiService.worksetting.
     */
    @FormUrlEncoded
    @POST("api/service/worksetting")
    Call<BaseResult> update_worksetting(@FieldMap Map<String, Object> params);

    /**
     * Recommended works are cached for 600 s and parsed as ArticleInfo items.
     */
    @GET("api/service/recommendworks")
    @Headers("Cache-Control: public, max-age=600")
    Call<ResultList<ArticleInfo>> getRelatedArticles(@QueryMap Map<String, Object> params);

    /**
     * gettemplates is declared five times with different result shapes and max-ages. The query
     * parameters must select the format that matches the return type. Identical query maps share
     * one cache entry keyed by URL, so they can return a body shaped for another method.
     */
    @GET("api/service/gettemplates")
    @Headers("Cache-Control: public, max-age=600")
    Call<ResultList<ArticleTemplates>> getArticleTemplates(@QueryMap Map<String, Object> params);
    
    // 模板目录获取接口（多种返回格式）
    @GET("api/service/gettemplates")
    @Headers("Cache-Control: public, max-age=3600")
    Call<ResultList<TemplateNetModel>> getTemplateModelList(@QueryMap Map<String, Object> params);

    /**
     * Unlike the list variants, this wraps one TemplateCatalog object in ResultData.
     */
    @GET("api/service/gettemplates")
    @Headers("Cache-Control: public, max-age=600")
    Call<ResultData<TemplateCatalog>> getTemplates(@QueryMap Map<String, Object> params);

    /**
     * Parsed as a list of CollageTemplate; the query must ask for collage templates.
     */
    @GET("api/service/gettemplates")
    @Headers("Cache-Control: public, max-age=600")
    Call<ResultList<CollageTemplate>> getCollageTemplates(@QueryMap Map<String, Object> params);

    /**
     * Returns one TemplateListData object rather than a list, so its query must differ from the
     * list variants' queries.
     */
    @GET("api/service/gettemplates")
    @Headers("Cache-Control: public, max-age=600")
    Call<ResultData<TemplateListData>> queryTemplateList(@QueryMap Map<String, Object> params);
    
    // 替换电子相册图片接口
    @POST("api/service/ReplacePbPhoto")
    Call<BaseResult> postReplacePbOrder(@Body WorkUploadPayload body);
}
