/*
 * Retrofit interface for comment, like and message endpoints. Each method POSTs a caller-built map
 * as form fields and returns an unexecuted Call whose body is a ResultData (one item), a
 * ResultList (several) or a BaseResult (status only).
 */
package com.pririto.custom.server;

import com.pririto.custom.activity.CommentModel;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.feed.FeedComment;
import com.pririto.custom.feed.MessagesCount;
import com.pririto.custom.feed.FeedItem;
import com.pririto.custom.feed.LikeResult;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CommentApiService {
    @FormUrlEncoded
    @POST("api/service/comment")
    Call<ResultList<CommentModel>> getComments(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/commentinfo")
    Call<ResultData<FeedComment>> getCommentInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/addlike")
    Call<ResultData<LikeResult>> addLike(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/delcomment")
    Call<BaseResult> delComment(@FieldMap Map<String, Object> params);

    /**
     * This and addWorkComment hit the same path but parse the reply data differently, as a Reply
     * here and as a full FeedComment there, so pick the one whose type matches what the request
     * returns.
     */
    @FormUrlEncoded
    @POST("api/service/addworkcomment")
    Call<ResultData<FeedComment.Reply>> addWorkCommentByCallReply(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/addworkcomment")
    Call<ResultData<FeedComment>> addWorkComment(@FieldMap Map<String, Object> params);

    /**
     * Lowercase path; EcardApiService.getWorkLikes posts to "WorkLikes" and parses FolderECard
     * items instead.
     */
    @FormUrlEncoded
    @POST("api/service/worklikes")
    Call<ResultList<FeedItem>> getWorkLikes(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/workcomments")
    Call<ResultList<FeedComment>> getWorkComments(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/msgcount")
    Call<ResultData<MessagesCount>> getMessageCount(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/msglist")
    Call<ResultList<FeedItem>> getMessageList(@FieldMap Map<String, Object> params);
}
