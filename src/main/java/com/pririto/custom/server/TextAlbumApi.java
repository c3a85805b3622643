/*
 * Retrofit interface for text-album works and templates. Two calls post form fields from a map.
 * syncTextAlbumWork posts a TextAlbumWork body through the converter.
 */
package com.pririto.custom.server;

import com.pririto.custom.bean.ResultData;
import com.pririto.custom.textalbum.TemplateDetail;
import com.pririto.custom.textalbum.TextAlbumContent;
import com.pririto.custom.textalbum.TextAlbumWork;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TextAlbumApi {
    @FormUrlEncoded
    @POST("api/service/getworkinfo")
    Call<ResultData<TextAlbumContent>> getWorkInfo(@FieldMap Map<String, Object> params);

    /**
     * Both getWorkInfo and this sync call decode to TextAlbumContent.
     */
    @POST("api/service/SynTextAlbumWork")
    Call<ResultData<TextAlbumContent>> syncTextAlbumWork(@Body TextAlbumWork req);

    @FormUrlEncoded
    @POST("api/service/TemplateInfo")
    Call<ResultData<TemplateDetail>> getTemplateInfo(@FieldMap Map<String, Object> params);
}
