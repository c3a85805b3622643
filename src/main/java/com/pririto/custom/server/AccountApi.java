package com.pririto.custom.server;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountConfig;
import com.pririto.custom.account.AccountSummary;
import com.pririto.custom.account.ExpenseRecord;
import com.pririto.custom.account.IncomeRecord;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.account.PhoneResult;
import com.pririto.custom.account.PurchaseOrder;
import com.pririto.custom.account.ResUploadAvatar;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Retrofit declarations of the account service: the user, its bindings, the wallet, the VIP
 * orders and the account's records. Paths are relative to the client's base URL; the form
 * fields come from DataHelper.createParams plus the caller's own.
 */
public interface AccountApi {

    /** 用户信息 */
    @FormUrlEncoded
    @POST("api/service/userinfo")
    Call<ResultData<Account>> getUserInfo(@FieldMap Map<String, Object> params);

    /** The account settings: reward service fee, withdraw page, sign-in rules. */
    @FormUrlEncoded
    @POST("api/service/accountconfig")
    Call<ResultData<AccountConfig>> getAccountConfig(@FieldMap Map<String, Object> params);

    /** 发送手机验证码 (tel) */
    @FormUrlEncoded
    @POST("api/service/sendverifycode")
    Call<ResultData<PhoneResult>> sendVerifyCode(@FieldMap Map<String, Object> params);

    /** A VIP purchase order (orderno). */
    @FormUrlEncoded
    @POST("api/service/viporder")
    Call<ResultData<PurchaseOrder>> queryOrder(@FieldMap Map<String, Object> params);

    /** Creates a VIP purchase order for the goods (goodsid). */
    @FormUrlEncoded
    @POST("api/service/createviporder")
    Call<ResultData<PurchaseOrder>> createVipOrder(@FieldMap Map<String, Object> params);

    /** Binds a third-party account (bindtype; wx_unionid, wx_openid | qq_id | weibo_id; niname). */
    @FormUrlEncoded
    @POST("api/service/bindaccount")
    Call<ResultData<LoginActivity.LoginBindInfo>> bindAccount(@FieldMap Map<String, Object> params);

    /** Removes a third-party binding (bindtype). */
    @FormUrlEncoded
    @POST("api/service/unbindaccount")
    Call<BaseResult> unbindAccount(@FieldMap Map<String, Object> params);

    /** Changes the nickname or the signature (nickname | usersign). */
    @FormUrlEncoded
    @POST("api/service/updateuserinfo")
    Call<BaseResult> updateUserInfo(@FieldMap Map<String, Object> params);

    /** Uploads the avatar picture (part "image"). */
    @Multipart
    @POST("api/service/uploadavatar")
    Call<ResultData<ResUploadAvatar>> uploadAvatar(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part image);

    /** 钱包: balance, withdrawn and income totals. */
    @FormUrlEncoded
    @POST("api/service/walletinfo")
    Call<ResultData<AccountSummary>> getWalletInfo(@FieldMap Map<String, Object> params);

    /** Changes the message shown to those who reward the user's works (words). */
    @FormUrlEncoded
    @POST("api/service/rewardwords")
    Call<BaseResult> updateRewardWords(@FieldMap Map<String, Object> params);

    /** A page of reward income (key, count). */
    @FormUrlEncoded
    @POST("api/service/incomerecords")
    Call<ResultList<IncomeRecord>> getIncomeRecords(@FieldMap Map<String, Object> params);

    /** A page of expenses (key, count). */
    @FormUrlEncoded
    @POST("api/service/expenserecords")
    Call<ResultList<ExpenseRecord>> getExpenseRecords(@FieldMap Map<String, Object> params);

    /** Binds the push registration to the user (regid, devicetype, userid, oldregid). */
    @FormUrlEncoded
    @POST("api/service/bindpush")
    Call<BaseResult> bindPush(@FieldMap Map<String, Object> params);

    /** Uses one of the user's free albums. */
    @FormUrlEncoded
    @POST("api/service/usefreealbum")
    Call<BaseResult> consumeFreeAlbum(@FieldMap Map<String, Object> params);

    /** Reports that a video was recorded. */
    @FormUrlEncoded
    @POST("api/service/reportrecord")
    Call<BaseResult> reportRecord(@FieldMap Map<String, Object> params);

    /** Sends the recording's settings (strdata). */
    @Multipart
    @POST("api/service/recordinfo")
    Call<BaseResult> uploadRecordInfo(@PartMap Map<String, RequestBody> params);

    /** Sends the recording's settings (strdata) with its preview picture (part "image"). */
    @Multipart
    @POST("api/service/recordinfo")
    Call<BaseResult> uploadRecordInfoWithImage(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part image);
}
