package com.pririto.custom.server;

import com.pririto.custom.account.Account;
import com.pririto.custom.album.HotTag;
import com.pririto.custom.album.TagTemplateModel;
import com.pririto.custom.album.FavoriteStatus;
import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.article.ReqSyncWork;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.card.ReqCreateCard;
import com.pririto.custom.cart.CartModel;
import com.pririto.custom.cart.RequestEditGoods;
import com.pririto.custom.cart.RequestRemoveGoods;
import com.pririto.custom.define.Addr;
import com.pririto.custom.define.CouponModel;
import com.pririto.custom.define.Update;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.define.OssCredential;
import com.pririto.custom.main.HotProducts;
import com.pririto.custom.main.MainPageModel;
import com.pririto.custom.main.Promotion;
import com.pririto.custom.main.TabMoreFragment;
import com.pririto.custom.model.ReqWork;
import com.pririto.custom.model.RequestBase;
import com.pririto.custom.model.RequestCoupons;
import com.pririto.custom.model.ThirdAdItem;
import com.pririto.custom.order.OrderDetail;
import com.pririto.custom.order.RequestAddToCart;
import com.pririto.custom.order.RequestCartToOrder;
import com.pririto.custom.order.RequestOrder;
import com.pririto.custom.order.RequestOrders;
import com.pririto.custom.order.RequestPayCheck;
import com.pririto.custom.order.RequestPostage;
import com.pririto.custom.order.RequestSubmitOrder;
import com.pririto.custom.order.ResponseAddToCart;
import com.pririto.custom.order.ResponseEditOrder;
import com.pririto.custom.product.ProductDetail;
import com.pririto.custom.product.RequestAddStow;
import com.pririto.custom.social.SocialWorksMode;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit declarations for the main service. Paths are relative to the client's base URL. Each
 * method returns an unexecuted Call, and a Call can run only once, so clone it before retrying.
 */
public interface ApiService {
    @POST("api/service/paycheck")
    Call<ResultData<OrderDetail>> getPayCheck(@Body RequestPayCheck body);

    /**
     * Sends a RequestPostage body to editorder and reads back a ResponseEditOrder.
     */
    @POST("api/service/editorder")
    Call<ResultData<ResponseEditOrder>> getEditOrder(@Body RequestPostage body);

    /**
     * Shares its request type with removefromcart below, so the same RequestRemoveGoods can be
     * sent to either endpoint.
     */
    @POST("api/service/clearinvalidcart")
    Call<BaseResult> clearinvalidcart(@Body RequestRemoveGoods body);

    @POST("api/service/removefromcart")
    Call<BaseResult> removefromcart(@Body RequestRemoveGoods body);

    @POST("api/service/editcart")
    Call<BaseResult> editcart(@Body RequestEditGoods body);

    /**
     * FieldMap entries are sent as form fields using each value's toString(). Retrofit throws
     * IllegalArgumentException for a null key or a null value, so leave absent fields out of the
     * map.
     */
    @FormUrlEncoded
    @POST("api/service/getsocialworkinfo")
    Call<ResultData<ArticleModel>> getSocialInfo(@FieldMap Map<String, Object> params);

    @POST("api/service/usercart")
    Call<ResultData<CartModel>> getUserCart(@Body RequestBase body);

    @POST("api/service/addtocart")
    Call<ResultData<ResponseAddToCart>> addToCart(@Body RequestAddToCart body);

    @POST("api/service/userorders")
    Call<ResultList<OrderDetail>> getUserOrderList(@Body RequestOrders body);

    @POST("api/service/submitorder")
    Call<ResultData<OrderDetail>> submitorder(@Body RequestCartToOrder body);

    @POST("api/service/makeorder")
    Call<ResultData<OrderDetail>> makeorder(@Body RequestSubmitOrder body);

    @POST("api/service/orderinfo")
    Call<ResultData<OrderDetail>> getOrderInfo(@Body RequestOrder body);

    /**
     * Sends a JSON body here. EcardApiService posts the same path as form fields and parses
     * ECard instead.
     */
    @POST("api/service/getworkinfo")
    Call<ResultData<ArticleModel>> getMyWorkInfo(@Body ReqWork body);

    @Multipart
    @POST("api/service/uploadworkcover")
    Call<ResultData<ResUploadImage>> uploadCoverFile(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);

    @Multipart
    @POST("api/service/uploadworkphoto")
    Call<ResultData<ResUploadImage>> uploadPhotoFile(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);

    /**
     * Same endpoint as uploadPhotoFile, but sends a fixed "description" part and two unnamed file
     * parts instead of a PartMap.
     */
    @Multipart
    @POST("api/service/uploadworkphoto")
    Call<ResultData<ResUploadImage>> uploadPhotoFile2(@Part("description") RequestBody description, @Part MultipartBody.Part file, @Part MultipartBody.Part file2);

    @POST("api/service/synwork")
    Call<ResultData<ArticleModel>> synwork(@Body ReqSyncWork body);

    /**
     * Overloaded with the JSON variant below on the same path. Java picks the overload by argument
     * type: a Map goes as a form, a ReqCreateCard goes as a JSON body.
     */
    @FormUrlEncoded
    @POST("api/service/makework")
    Call<ResultData<WorksItem>> makework(@FieldMap Map<String, Object> params);

    @POST("api/service/makework")
    Call<ResultData<WorksItem>> makework(@Body ReqCreateCard body);

    @FormUrlEncoded
    @POST("api/service/delwork")
    Call<BaseResult> delwork(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/FirstPageHotWorks")
    Call<ResultList<SocialWorksMode>> FirstPageHotWorks(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/getworks")
    Call<ResultList<WorksItem>> getworks(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/expiredphotos")
    Call<ResultList<ResUploadImage>> getExpiredPhotos(@FieldMap Map<String, Object> params);

    /**
     * These three methods post to service.ashx rather than api/service. Which action runs depends
     * only on the form fields, and they differ just in how the response is parsed.
     */
    @FormUrlEncoded
    @POST("service.ashx")
    Call<BaseResult> invokeservice(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("service.ashx")
    Call<BaseResult> invokeServiceAction(@FieldMap Map<String, Object> params);

    /**
     * Parses the reply as ResultData<Account>, so the fields must name an action that returns an
     * account.
     */
    @FormUrlEncoded
    @POST("service.ashx")
    Call<ResultData<Account>> invokeServiceAccount(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/sts")
    Call<ResultData<OssCredential>> getStsToken(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/push")
    Call<BaseResult> sendPush(@FieldMap Map<String, Object> params);

    /**
     * 优惠卷
     *
     * @param body
     * @return Call
     */
    @POST("api/service/couponlist")
    Call<ResultList<CouponModel>> getUserCoupons(@Body RequestCoupons body);

    @FormUrlEncoded
    @POST("api/service/modifyworktpl")
    Call<BaseResult> mdf_modifyworktpl(@FieldMap Map<String, Object> params);

    /**
     * The response type is the OrderStateNum class nested in TabMoreFragment.
     */
    @FormUrlEncoded
    @POST("api/service/getorderstatuscount")
    Call<ResultData<TabMoreFragment.OrderStateNum>> getorderstatuscount(@FieldMap Map<String, Object> params);

    /**
     * The request Cache-Control asks for a response no older than 600 s (10 min). Only GET
     * responses can come from the HTTP cache.
     */
    @GET("api/service/mallfirstpage")
    @Headers("Cache-Control: public, max-age=600")
    Call<ResultData<HotProducts>> getmallfirstpage(@QueryMap Map<String, Object> params);

    @GET("api/service/product")
    @Headers("Cache-Control: public, max-age=1200")
    Call<ResultData<ProductDetail>> getproduct(@QueryMap Map<String, Object> params);

    /**
     * Same path as getproduct, but sent as a POST. OkHttp never caches POST responses, so this
     * always reaches the server.
     */
    @FormUrlEncoded
    @POST("api/service/product")
    Call<ResultData<ProductDetail>> mdf_product(@FieldMap Map<String, Object> params);

    /**
     * Shortest max-age in this interface: a first-page response may be at most 30 s old.
     */
    @GET("api/service/firstpage")
    @Headers("Cache-Control: public, max-age=30")
    Call<ResultData<MainPageModel>> getLiveFirstPage(@QueryMap Map<String, Object> params);

    @GET("api/service/version")
    @Headers("Cache-Control: public, max-age=1200")
    Call<ResultData<Update>> getLiveVersion(@QueryMap Map<String, Object> params);

    /**
     * Third-party ads accept a response up to 3600 s (1 h) old.
     */
    @GET("api/service/thirdad")
    @Headers("Cache-Control: public, max-age=3600")
    Call<ResultList<ThirdAdItem>> getThirdAd(@QueryMap Map<String, Object> params);

    @GET()
    @Streaming
    Call<ResponseBody> getBookPkg(@Url String url);

    /**
     * userstows is declared three times here, and again in EcardApiService, each with a different
     * element type. The form fields must request the matching kind, or parsing fails.
     */
    @FormUrlEncoded
    @POST("api/service/userstows")
    Call<ResultList<String>> queryStowedIds(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/userstows")
    Call<ResultList<SocialWorksMode>> queryStowedWorks(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/userstows")
    Call<ResultList<MusicCategory.Music>> queryStowedMusics(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AddTemplateStow")
    Call<BaseResult> addTemplateStow(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AddMusicStow")
    Call<BaseResult> addMusicStow(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AddWorkStow")
    Call<BaseResult> addWorkStow(@FieldMap Map<String, Object> params);

    /**
     * addstow takes a JSON RequestAddStow. The Add*Stow methods above send form fields to separate
     * paths.
     */
    @POST("api/service/addstow")
    Call<BaseResult> addstow(@Body RequestAddStow body);

    @FormUrlEncoded
    @POST("api/service/promotion")
    Call<ResultList<Promotion>> getPromotions(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/HotTags")
    Call<ResultData<HotTag>> getHotTags(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/SearchSocialWorks")
    Call<ResultList<SocialWorksMode>> searchSocialWorks(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/SearchTemplates")
    Call<ResultData<TagTemplateModel>> searchTemplates(@FieldMap Map<String, Object> params);

    @GET("api/service/searchmusic")
    @Headers("Cache-Control: public, max-age=300")
    Call<ResultList<MusicCategory.Music>> searchMusic(@QueryMap Map<String, Object> params);

    /**
     * Both stow checks return the same FavoriteStatus shape for different targets.
     */
    @FormUrlEncoded
    @POST("api/service/IsTemplateStow")
    Call<ResultData<FavoriteStatus>> isTemplateStow(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/IsMusicStow")
    Call<ResultData<FavoriteStatus>> isMusicStow(@FieldMap Map<String, Object> params);

    /**
     * Same path and max-age as MusicApiService.getMusicList.
     */
    @GET("api/service/musiclist")
    @Headers("Cache-Control: public, max-age=3600")
    Call<ResultList<MusicCategory>> getMusicList(@QueryMap Map<String, Object> params);

    /**
     * The user's delivery addresses (action getaddress). Like the other service.ashx calls, which
     * action runs depends on the form's action field (DataHelper.buildPostMap).
     */
    @FormUrlEncoded
    @POST("service.ashx")
    Call<ResultList<Addr>> getAddress(@FieldMap Map<String, Object> params);
}
