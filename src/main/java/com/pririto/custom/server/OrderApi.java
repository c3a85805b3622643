/*
 * Retrofit interface for the order and payment endpoints. Each method returns a Call that does
 * nothing until it is executed or enqueued. Every method except getOrderNotice is a form-encoded
 * POST that sends the caller's map as form fields. getOrderNotice instead sends a request object
 * as the body, serialized by the Retrofit instance's converter.
 */
package com.pririto.custom.server;

import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.NetImageItem;
import com.pririto.custom.order.OrderInfo;
import com.pririto.custom.order.OrderNotice;
import com.pririto.custom.order.RequestPostage;
import com.pririto.custom.order.SaleInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OrderApi {
    /**
     * callServiceBase, callServiceAlt and getNetImages all post to the same service.ashx path;
     * they differ only in how the response is typed.
     */
    @FormUrlEncoded
    @POST("service.ashx")
    Call<BaseResult> callServiceBase(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("service.ashx")
    Call<BaseResult> callServiceAlt(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/saleinfo")
    Call<ResultData<SaleInfo>> getSaleInfo(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/AlipayOrder")
    Call<ResultData<OrderInfo>> createAlipayOrder(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/service/Unifiedorder")
    Call<ResultData<OrderInfo>> createUnifiedOrder(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("service.ashx")
    Call<ResultList<NetImageItem>> getNetImages(@FieldMap Map<String, Object> params);

    @POST("api/service/ordernotice")
    Call<ResultData<OrderNotice>> getOrderNotice(@Body RequestPostage req);
}
