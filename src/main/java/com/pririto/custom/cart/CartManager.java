/*
 * Holds the app's single shared cart: the last CartModel loaded from the server, the cart ids the
 * user had selected, and the listeners told about loads. refresh sends the account id to the cart
 * endpoint through Retrofit; on a reply it applies the saved selection to the new model, notifies
 * listeners and posts a "CartUpdate" event. Failures reach listeners as onLoadFailed and post the
 * same event with a null model. syncSelectedIds has to run before a refresh for the current
 * selection to survive it, because applying selectedIds unselects every product whose id is not in
 * the list.
 */
package com.pririto.custom.cart;

import android.text.TextUtils;

import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.model.RequestBase;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CartManager {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still build
     * one instance.
     */
    private static CartManager instance;
    /**
     * addListener skips a listener already present, so each one is called once per event.
     */
    private List<CartManagerListener> listeners = new ArrayList<>();
    private CartModel cartModel;
    /**
     * Cart ids kept across refreshes: filled by syncSelectedIds, applied to each newly loaded
     * model, emptied by clear.
     */
    private final ArrayList<Long> selectedIds = new ArrayList<>();
    /**
     * True from the start of a request until onResponse or onFailure runs; while set, further
     * refresh calls are dropped.
     */
    private boolean refreshing;

    public synchronized static CartManager getInstance() {
        if (instance == null) {
            instance = new CartManager();
        }
        return instance;
    }

    public void addListener(CartManagerListener listener) {
        if (listener == null) {
            return;
        }
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Listeners stay registered; clearListeners removes them separately.
     */
    public void clear() {
        this.cartModel = null;
        selectedIds.clear();
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public CartModel getCartModel() {
        return cartModel;
    }

    /**
     * Returns 0 before the first load or after clear; otherwise the sum of every line's number,
     * not the count of lines.
     */
    public int getCartCount() {
        if (cartModel == null) {
            return 0;
        }
        return cartModel.getTotalQuantity();
    }

    public void removeListener(CartManagerListener listener) {
        if (listener == null) {
            return;
        }
        this.listeners.remove(listener);
    }

    public void setCartModel(CartModel cartModel) {
        this.cartModel = cartModel;
    }

    /**
     * 连接服务器，获取购物车列表
     */
    public void refresh(String accountId) {
        // An empty account drops the model and reports a change with no network call and without
        // touching refreshing.
        if (TextUtils.isEmpty(accountId)) {
            cartModel = null;
            for (CartManagerListener listener : listeners) {
                listener.onCartChanged();
            }
            return;
        }

        // A call made during a request returns with no listener callbacks; its callers see the
        // result of the request already running.
        if (refreshing) {
            return;
        }
        refreshing = true;
        for (CartManagerListener listener : listeners) {
            listener.onLoadStart();
        }
        RequestBase request = new RequestBase(accountId);
        // A new Retrofit instance is built on each refresh, using OkHttpUtil's client for the
        // actual HTTP work.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.shop.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        final ApiService service = retrofit.create(ApiService.class);
        service.getUserCart(request).enqueue(new Callback<ResultData<CartModel>>() {
            @Override
            public void onResponse(@NotNull Call<ResultData<CartModel>> call, @NotNull Response<ResultData<CartModel>> response) {
                refreshing = false;
                try {
                    final ResultData<CartModel> result = response.body();
                    // A null body, which Retrofit gives for unsuccessful HTTP responses, falls
                    // through to the failure path; a body whose data is null still counts as
                    // success and listeners get a null model.
                    if (result != null) {
                        cartModel = result.data;
                        if (cartModel != null) {
                            // Example: selectedIds [5, 9] and a new cart with ids 5 and 7 leaves 5
                            // selected and 7 unselected.
                            cartModel.selectProducts(selectedIds);
                        }

                        for (CartManagerListener listener : listeners) {
                            listener.onCartChanged();
                        }

                        EventMessage.postEvent(new EventMessage("CartUpdate", cartModel));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (CartManagerListener listener : listeners) {
                    listener.onLoadFailed();
                }

                EventMessage.postEvent(new EventMessage("CartUpdate", null, 1, "出错了!"));
            }

            @Override
            public void onFailure(@NotNull Call<ResultData<CartModel>> call, @NotNull Throwable t) {
                refreshing = false;
                t.printStackTrace();
                for (CartManagerListener listener : listeners) {
                    listener.onLoadFailed();
                }

                EventMessage.postEvent(new EventMessage("CartUpdate", null, 1, "出错了!"));
            }
        });
    }

    /**
     * 把购物车中 选中的项,加入到 临时缓存 selectedIds
     */
    public void syncSelectedIds() {
        if (cartModel == null) {
            selectedIds.clear();
        } else {
            // getInstance returns this same object, so this reads the cartModel just checked for
            // null.
            List<Long> ids = CartManager.getInstance().getCartModel().getSelectedProductIds();
            selectedIds.clear();
            if (ids != null) {
                selectedIds.addAll(ids);
            }
        }
    }

    /**
     * Each request started by refresh sends onLoadStart first, then onCartChanged or onLoadFailed;
     * an empty account sends onCartChanged alone.
     */
    public interface CartManagerListener {
        void onLoadStart();

        void onLoadFailed();

        void onCartChanged();
    }
}
