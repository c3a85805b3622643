/*
 * Retrofit interface for the social endpoints: works, authors, fans, followings and circles.
 * Callers pass request fields as a map, which is form-encoded into a POST body. Single-object
 * responses are typed as ResultData and paged lists as ResultList. The one exception is
 * syncMusicAlbumWork, which sends a ReqSyncWork object through the converter. Calls are lazy and
 * are only sent when the returned Call is executed or enqueued.
 */
package com.pririto.custom.server;

import com.pririto.custom.album.SimilarTemplate;
import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.article.ReqSyncWork;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.social.AuthorBean;
import com.pririto.custom.social.FollowResult;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.SocialWorksMode;
import com.pririto.custom.social.CircleListResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SocialApi {
    @FormUrlEncoded
    @POST("api/service/getsocialworkinfo")
    Call<ResultData<SocialWorksMode>> getSocialWorkInfo(@FieldMap Map<String, Object> params);

    /**
     * getUserFans, searchUsers and getUserFollowings all decode to lists of AuthorBean, so one
     * adapter type can render any of them.
     */
    @FormUrlEncoded
    @POST("api/service/UserFans")
    Call<ResultList<AuthorBean>> getUserFans(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/SearchUser")
    Call<ResultList<AuthorBean>> searchUsers(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AllCircles")
    Call<ResultList<GroupBean>> getAllCircles(@FieldMap Map<String, Object> params);

    /**
     * contributeWork, like addShare, returns only the base result, so callers learn only success
     * or failure, not any updated data.
     */
    @FormUrlEncoded
    @POST("api/service/ContributeWork")
    Call<BaseResult> contributeWork(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/CircleInfo")
    Call<ResultData<GroupBean>> getCircleInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/CopyWork")
    Call<ResultData<SimilarTemplate>> copyWork(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/HotWorks")
    Call<ResultList<SocialWorksMode>> getHotWorks(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AuthorInfo")
    Call<ResultData<AuthorBean>> getAuthorInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AddShare")
    Call<BaseResult> addShare(@FieldMap Map<String, Object> params);

    /**
     * addFollow returns a FollowResult. GroupsActivity uses its follow count (followed when above
     * zero) and member count to update the local GroupBean.
     */
    @FormUrlEncoded
    @POST("api/service/AddFollow")
    Call<ResultData<FollowResult>> addFollow(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AuthorWorks")
    Call<ResultList<SocialWorksMode>> getAuthorWorks(@FieldMap Map<String, Object> params);

    @POST("api/service/SynMusicAlbumWork")
    Call<ResultData<ArticleModel>> syncMusicAlbumWork(@Body ReqSyncWork req);

    /**
     * getUserCircles returns a single CircleListResult wrapper rather than a ResultList, unlike
     * the other list endpoints.
     */
    @FormUrlEncoded
    @POST("api/service/UserCircles")
    Call<ResultData<CircleListResult>> getUserCircles(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/UserFollowings")
    Call<ResultList<AuthorBean>> getUserFollowings(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/FollowingWorks")
    Call<ResultList<SocialWorksMode>> getFollowingWorks(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/CircleWorks")
    Call<ResultList<SocialWorksMode>> getCircleWorks(@FieldMap Map<String, Object> params);
}
