package com.pririto.custom.server;

import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.Addr;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit declarations of the address service. Like the other service.ashx calls, which
 * action runs depends on the form's action field (DataHelper.buildPostMap).
 */
public interface ApiService {
    /** The user's delivery addresses (action getaddress). */
    @FormUrlEncoded
    @POST("service.ashx")
    Call<ResultList<Addr>> getAddress(@FieldMap Map<String, Object> params);
}
