/*
 * Shows one product and turns the user's spec picks into a SKU. The product arrives ready in the
 * launch intent or saved state, or is loaded by getproduct. That answer, like every server answer
 * here, is posted as a Message to holder and handled in onMessageReceived, where the views are
 * updated. showProduct preselects a SKU and builds a row of tappable values for each prop. Each
 * tap changes selectedPvs, and updateSelection resolves the picks to selectedSku, its price and
 * stock, and which buttons show. The buttons check the SKU and the login, then call addtocart or
 * makeorder (guarded by requesting) or hand the SKU to a making screen.
 */
package com.pririto.custom.product;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.LomoActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.card.CardsActivity;
import com.pririto.custom.cart.CartManager;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.order.DetailOrderActivity;
import com.pririto.custom.order.OrderDetail;
import com.pririto.custom.order.RequestAddToCart;
import com.pririto.custom.order.RequestSubmitOrder;
import com.pririto.custom.order.ResponseAddToCart;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The product page: shows a product (api/service/product), lets the user pick one value of each
 * spec and a quantity, and then adds the SKU to the cart (addtocart), orders it at once (makeorder)
 * or, for a product made from the user's photos, starts the making flow of its type.
 */
public class ProductDetailActivity extends BaseActivity {
    /**
     * The same keys serve for intent extras and saved state, so onCreate reads both the same way;
     * several come from AppConstants and are shared with other screens.
     */
    private static final String KEY_PRODUCT_TYPE = AppConstants.PRODUCT_TYPE_KEY;
    private static final String KEY_PRODUCT_ID = AppConstants.PRODUCT_ID_KEY;
    private static final String KEY_SKU_ID = AppConstants.PRODUCT_SKU_KEY;
    private static final String KEY_PVMAP = AppConstants.PV_MAP_KEY;
    private static final String KEY_PRODUCT_KEY = "KEY_PRODUCT_KEY";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_TEMPLATE_NO = "KEY_TEMPLATE_NO";
    private static final String KEY_SOURCE = AppConstants.INTENT_FROM_KEY;
    private static final String KEY_INSTANT_ORDER = "KEY_INSTANT_ORDER";
    private static final String KEY_PRODUCT_DETAIL = AppConstants.PRODUCT_DETAIL_KEY;

    /**
     * What the Retrofit callbacks post to holder; onMessageReceived switches on them.
     */
    private static final int MSG_PRODUCT_LOADED = 1;
    private static final int MSG_PRODUCT_FAILED = 2;
    private static final int MSG_ADDED_TO_CART = 3;
    private static final int MSG_ORDER_MADE = 4;
    private static final int MSG_REQUEST_FAILED = 5;

    /**
     * Request code for LoginActivity; a successful login refreshes the cart in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final String BASE_URL = "https://api.shop.example/";

    private String productType;
    private long productId;
    /**
     * The launch choice of SKU, tried by id before pvmap when showProduct preselects; zero means
     * none.
     */
    private long skuId;
    private String pvmap;
    /**
     * Sent to getproduct as "key" when present.
     */
    private String productKey;
    private String title;
    private String templateNo;
    /**
     * Passed on unchanged to the making screens.
     */
    private int source;
    /**
     * Hides the add-to-cart button, leaving direct ordering.
     */
    private boolean instantOrder;

    private ProductDetail product;
    /**
     * The picked "pid:vid" pairs; selectValue replaces any pair with the same pid.
     */
    private final List<String> selectedPvs = new ArrayList<>();
    /**
     * Recomputed by each updateSelection; null when the picks match no SKU.
     */
    private ProductDetail.PvMapSku selectedSku;
    /**
     * Starts at 1; changeQuantity never lets it go below 1, and updateSelection lowers it to the
     * selected SKU's stock.
     */
    private int quantity = 1;
    /**
     * Set before the addtocart or makeorder call and cleared by the handler for its answer or
     * failure, so a second tap meanwhile sends nothing.
     */
    private boolean requesting;

    private ImageView productImage;
    private TextView titleView;
    private TextView priceView;
    private TextView skuView;
    private LinearLayout specContainer;
    private View quantityLayout;
    private TextView quantityView;
    private View addCartButton;
    private View buyButton;
    private View makeButton;

    /**
     * The Handler that callbacks post to; it passes each message to onMessageReceived.
     */
    private final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);

    /**
     * Opens a product with a SKU chosen by id (0 for none).
     */
    public static void start(Context context, String productType, long productId, long skuId,
                             String title, String templateNo, int source) {
        if (null == context) {
            return;
        }
        Intent intent = newIntent(context, productType, productId, title, templateNo, source);
        // The SKU id that showProduct tries first when preselecting.
        intent.putExtra(KEY_SKU_ID, skuId);
        context.startActivity(intent);
    }

    /**
     * Opens a product with a SKU chosen by its spec values, pvmap "pid:vid;pid:vid" (null for none).
     */
    public static void start(Context context, String productType, long productId, String pvmap,
                             String title, String templateNo, int source) {
        if (null == context) {
            return;
        }
        Intent intent = newIntent(context, productType, productId, title, templateNo, source);
        // Used for preselection only when no SKU id was given, since getLong then reads 0.
        intent.putExtra(KEY_PVMAP, pvmap);
        context.startActivity(intent);
    }

    /**
     * Opens a product of the mall list: its id, the id of the item (SKU) shown there and its key.
     */
    public static void start(Context context, long productId, long itemId, String productKey,
                             String title, String templateNo, int source) {
        if (null == context) {
            return;
        }
        // No product type is passed, so loadProduct sends none and showProduct takes the type from
        // the answer.
        Intent intent = newIntent(context, null, productId, title, templateNo, source);
        intent.putExtra(KEY_SKU_ID, itemId);
        intent.putExtra(KEY_PRODUCT_KEY, productKey);
        context.startActivity(intent);
    }

    /**
     * Opens a product already loaded; null opens the product shown last (BApp.currentProduct).
     * instantOrder leaves out adding to the cart. The page is the same whether or not it is opened
     * from the main screen (fromMain).
     */
    public static void start(Context context, ProductDetail product, boolean instantOrder, boolean fromMain) {
        if (null == context) {
            return;
        }
        // Falls back to the product the page last showed, and does nothing when there is none
        // either.
        ProductDetail shown = null != product ? product : BApp.currentProduct;
        if (null == shown) {
            return;
        }
        Intent intent = newIntent(context, shown.getProductType(), shown.getProductId(), shown.getTitle(), null, 0);
        // Carrying the product lets onCreate show it at once without loading it again.
        intent.putExtra(KEY_PRODUCT_DETAIL, shown);
        intent.putExtra(KEY_INSTANT_ORDER, instantOrder);
        context.startActivity(intent);
    }

    /**
     * Opens the product that a template is made into (instantOrder and fromMain as in start).
     */
    public static void startWithTemplate(Context context, String templateNo, boolean instantOrder, boolean fromMain) {
        if (null == context || TextUtils.isEmpty(templateNo)) {
            return;
        }
        // With product id 0, onCreate loads by template number alone.
        Intent intent = newIntent(context, null, 0L, null, templateNo, 0);
        intent.putExtra(KEY_INSTANT_ORDER, instantOrder);
        context.startActivity(intent);
    }

    /**
     * Opens the product of a product page URL (see isProductUrl).
     */
    public static void startByUrl(Context context, String url) {
        if (null == context || !isProductUrl(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        // A missing or bad number becomes 0, so a link without skuid preselects by stock instead
        // of by id.
        Intent intent = newIntent(context, uri.getQueryParameter("prodtype"),
                parseLong(uri.getQueryParameter("productid")), null, null, 0);
        intent.putExtra(KEY_SKU_ID, parseLong(uri.getQueryParameter("skuid")));
        context.startActivity(intent);
    }

    /**
     * True for a web link to a product page: http(s), a path ending in "product" (or
     * "product.html") and a positive productid parameter, e.g.
     * https://shop.example/m/product?productid=12&amp;skuid=3.
     */
    public static boolean isProductUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // The scheme check ignores case, so "HTTPS" passes too.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // A URL with no path gives null here, which matches neither name.
        String last = uri.getLastPathSegment();
        if (!"product".equalsIgnoreCase(last) && !"product.html".equalsIgnoreCase(last)) {
            return false;
        }
        return parseLong(uri.getQueryParameter("productid")) > 0;
    }

    /**
     * Trims, then parses; empty text, non-numbers and overflow give 0. For example " 12 " gives 12
     * and "12a" gives 0.
     */
    private static long parseLong(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static Intent newIntent(Context context, String productType, long productId, String title,
                                    String templateNo, int source) {
        Intent intent = new Intent(context, ProductDetailActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_PRODUCT_TYPE, productType);
        intent.putExtra(KEY_PRODUCT_ID, productId);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TEMPLATE_NO, templateNo);
        intent.putExtra(KEY_SOURCE, source);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);

        // On recreation the saved bundle is read instead of the intent. It holds the current SKU
        // id and the loaded product, so the page comes back without reloading.
        Bundle args = null != savedInstanceState ? savedInstanceState : getIntent().getExtras();
        if (null != args) {
            productType = args.getString(KEY_PRODUCT_TYPE);
            productId = args.getLong(KEY_PRODUCT_ID);
            skuId = args.getLong(KEY_SKU_ID);
            pvmap = args.getString(KEY_PVMAP);
            productKey = args.getString(KEY_PRODUCT_KEY);
            title = args.getString(KEY_TITLE);
            templateNo = args.getString(KEY_TEMPLATE_NO);
            source = args.getInt(KEY_SOURCE);
            instantOrder = args.getBoolean(KEY_INSTANT_ORDER);
            // Null unless the page was opened with a ready product or saved after a load.
            product = args.getParcelable(KEY_PRODUCT_DETAIL);
        }

        // The views must be found before showProduct writes into them.
        initViews();

        if (null != product) {
            showProduct(product);
        } else if (productId > 0 || !TextUtils.isEmpty(templateNo)) {
            loadProduct();
        } else {
            showToast("数据错误!");
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PRODUCT_TYPE, productType);
        outState.putLong(KEY_PRODUCT_ID, productId);
        // Saving the selected SKU rather than the launch id keeps the user's pick, because
        // showProduct tries the id first after recreation.
        outState.putLong(KEY_SKU_ID, null != selectedSku ? selectedSku.getSkuId() : skuId);
        outState.putString(KEY_PVMAP, pvmap);
        outState.putString(KEY_PRODUCT_KEY, productKey);
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_TEMPLATE_NO, templateNo);
        outState.putInt(KEY_SOURCE, source);
        outState.putBoolean(KEY_INSTANT_ORDER, instantOrder);
        // Left out until a product has loaded, so a page recreated before then loads again.
        if (null != product) {
            outState.putParcelable(KEY_PRODUCT_DETAIL, product);
        }
    }

    private void initViews() {
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        TextView titleBar = findViewById(R.id.tv_titlebar_title);
        // A default title is shown when none was passed.
        titleBar.setText(TextUtils.isEmpty(title) ? "商品详情" : title);

        productImage = findViewById(R.id.img_product);
        titleView = findViewById(R.id.txt_product_title);
        priceView = findViewById(R.id.txt_product_price);
        skuView = findViewById(R.id.txt_selected_sku);
        specContainer = findViewById(R.id.spec_container);
        quantityLayout = findViewById(R.id.quantity_layout);
        quantityView = findViewById(R.id.txt_quantity);
        addCartButton = findViewById(R.id.btn_add_cart);
        buyButton = findViewById(R.id.btn_buy_now);
        makeButton = findViewById(R.id.btn_make);

        findViewById(R.id.btn_quantity_minus).setOnClickListener(v -> changeQuantity(-1));
        findViewById(R.id.btn_quantity_plus).setOnClickListener(v -> changeQuantity(1));
        addCartButton.setOnClickListener(v -> addToCart());
        buyButton.setOnClickListener(v -> orderNow());
        makeButton.setOnClickListener(v -> startMaking());
        quantityView.setText(String.valueOf(quantity));
    }

    private void loadProduct() {
        // Without a network the page stays empty apart from the toast.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // The cover stays until the handler for the answer removes it.
        showDefaultCover();
        Map<String, Object> params = DataHelper.createParams();
        // Sends only what is known: a template launch sends just templateno, a mall launch adds
        // its key.
        if (productId > 0) {
            params.put("productid", productId);
        }
        if (!TextUtils.isEmpty(productType)) {
            params.put("prodtype", productType);
        }
        if (!TextUtils.isEmpty(productKey)) {
            params.put("key", productKey);
        }
        if (!TextUtils.isEmpty(templateNo)) {
            params.put("templateno", templateNo);
        }
        getApi().getproduct(params).enqueue(new Callback<ResultData<ProductDetail>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<ProductDetail>> call,
                                   @NonNull Response<ResultData<ProductDetail>> response) {
                ResultData<ProductDetail> result = response.body();
                // Success needs a body, its success flag and data. Anything else posts the
                // server's description, or null, which the handler replaces with a default text.
                if (null != result && result.isSuccess() && null != result.data) {
                    Message.obtain(holder, MSG_PRODUCT_LOADED, result.data).sendToTarget();
                } else {
                    Message.obtain(holder, MSG_PRODUCT_FAILED, null != result ? result.getResultDesc() : null).sendToTarget();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<ProductDetail>> call, @NonNull Throwable t) {
                t.printStackTrace();
                Message.obtain(holder, MSG_PRODUCT_FAILED).sendToTarget();
            }
        });
    }

    private void showProduct(@NonNull ProductDetail detail) {
        product = detail;
        // Runs before any view reads a SKU's pvstr, so the text shown comes from the prop names.
        product.initSkus();
        // Lets start(context, null, ...) reopen this product.
        BApp.currentProduct = product;
        // The answer's id and type replace the launch values only when present, which fills them
        // in for template or mall launches.
        if (product.getProductId() > 0) {
            productId = product.getProductId();
        }
        if (!TextUtils.isEmpty(product.getProductType())) {
            productType = product.getProductType();
        }

        titleView.setText(product.getTitle());
        List<String> pics = product.getPics();
        if (null != pics && !pics.isEmpty()) {
            ImageLoader.getInstance().displayImage(pics.get(0), productImage);
        }

        // The SKU named at launch is preselected: by id, else by pvmap, else the first in stock.
        ProductDetail.PvMapSku sku = skuId > 0 ? product.findSkuById(skuId) : null;
        // When the id matches nothing, the pvmap is tried; an empty pvmap gives null.
        if (null == sku) {
            sku = product.findSkuByPvmap(pvmap);
        }
        // Otherwise the first SKU with stock is picked; if none has stock, nothing is picked.
        if (null == sku && null != product.getSkus()) {
            for (ProductDetail.PvMapSku one : product.getSkus()) {
                if (one.getStock() > 0) {
                    sku = one;
                    break;
                }
            }
        }
        selectedPvs.clear();
        if (null != sku) {
            // Preselection is stored as picks, so updateSelection resolves it like a user's taps.
            selectedPvs.addAll(sku.getPvPairs());
        }
        // Views are built before updateSelection, which marks them.
        buildSpecViews();
        updateSelection();
    }

    private void buildSpecViews() {
        specContainer.removeAllViews();
        List<ProductDetail.Prop> props = product.getProps();
        if (null == props) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (ProductDetail.Prop prop : props) {
            // One row for each prop, holding one tappable view per value.
            View row = inflater.inflate(R.layout.item_product_spec, specContainer, false);
            ((TextView) row.findViewById(R.id.txt_spec_name)).setText(prop.getName());
            ViewGroup values = row.findViewById(R.id.spec_values);
            if (null != prop.getValues()) {
                for (ProductDetail.PropValue value : prop.getValues()) {
                    TextView valueView = (TextView) inflater.inflate(R.layout.item_product_spec_value, values, false);
                    valueView.setText(value.getName());
                    String pv = prop.getPid() + ":" + value.getVid();
                    // The tag holds the pair so updateSelection can mark a view by looking its tag
                    // up in selectedPvs.
                    valueView.setTag(pv);
                    valueView.setOnClickListener(v -> selectValue(prop, pv));
                    values.addView(valueView);
                }
            }
            specContainer.addView(row);
        }
    }

    private void selectValue(ProductDetail.Prop prop, String pv) {
        // The colon is part of the prefix, so picking in prop "1" never removes a pair of prop
        // "12".
        String prefix = prop.getPid() + ":";
        // Walks backwards so removing an item does not skip the next one.
        for (int i = selectedPvs.size() - 1; i >= 0; i--) {
            if (selectedPvs.get(i).startsWith(prefix)) {
                selectedPvs.remove(i);
            }
        }
        // For example, ["1:10","2:20"] with a tap on "1:11" becomes ["2:20","1:11"], which findSku
        // still matches to pvmap "1:11;2:20".
        selectedPvs.add(pv);
        updateSelection();
    }

    /**
     * Marks the picked values and shows the SKU they make up, its price and stock.
     */
    private void updateSelection() {
        for (int i = 0; i < specContainer.getChildCount(); i++) {
            ViewGroup values = specContainer.getChildAt(i).findViewById(R.id.spec_values);
            for (int j = 0; j < values.getChildCount(); j++) {
                View valueView = values.getChildAt(j);
                valueView.setSelected(selectedPvs.contains(String.valueOf(valueView.getTag())));
            }
        }

        List<ProductDetail.Prop> props = product.getProps();
        // A product with no props and exactly one SKU selects that SKU without any pick; otherwise
        // the picks must match a SKU's pvmap exactly.
        selectedSku = (null == props || props.isEmpty()) && null != product.getSkus() && product.getSkus().size() == 1
                ? product.getSkus().get(0) : product.findSku(selectedPvs);
        // Until a SKU is matched, the product's own price is shown.
        double price = null != selectedSku ? selectedSku.getPrice() : product.getPrice();
        priceView.setText(formatPrice(price));
        if (null == selectedSku) {
            skuView.setText("请选择规格");
        } else if (selectedSku.getStock() <= 0) {
            skuView.setText(String.format(Locale.CHINA, "已选: %s (无货)", nonNull(selectedSku.getPvstr())));
        } else {
            skuView.setText(String.format(Locale.CHINA, "已选: %s (库存%d)", nonNull(selectedSku.getPvstr()), selectedSku.getStock()));
            // Keeps the quantity within stock when a SKU with less stock is picked.
            if (quantity > selectedSku.getStock()) {
                quantity = selectedSku.getStock();
                quantityView.setText(String.valueOf(quantity));
            }
        }

        // A product made from the user's photos is ordered through its making flow, which puts it
        // in the cart once its photos are chosen.
        boolean custom = isCustomProduct();
        makeButton.setVisibility(custom ? View.VISIBLE : View.GONE);
        quantityLayout.setVisibility(custom ? View.GONE : View.VISIBLE);
        buyButton.setVisibility(custom ? View.GONE : View.VISIBLE);
        // Add to cart also hides when the page was opened with instantOrder.
        addCartButton.setVisibility(custom || instantOrder ? View.GONE : View.VISIBLE);
    }

    private boolean isCustomProduct() {
        // A type check makes reprints, photo books and name cards custom even before a SKU is
        // picked; other products are custom only when their selected SKU has making data.
        if (AppConstants.isChongyinType(productType) || AppConstants.isPhotobookType(productType)
                || AppConstants.isNamecardType(productType)) {
            return true;
        }
        return null != selectedSku && null != product.findCustomProp(selectedSku.getSkuId());
    }

    private static String nonNull(String text) {
        return null == text ? "" : text;
    }

    private static String formatPrice(double price) {
        // Always two decimals: 12.5 shows as ¥12.50.
        return String.format(Locale.CHINA, "¥%.2f", price);
    }

    private void changeQuantity(int delta) {
        int next = quantity + delta;
        // Quantity 1 minus one gives 0, which is ignored without a message.
        if (next < 1) {
            return;
        }
        // With stock 3 and quantity 3, plus shows a toast and leaves 3; with no SKU matched there
        // is no upper check.
        if (null != selectedSku && next > selectedSku.getStock()) {
            showToast("库存不足");
            return;
        }
        quantity = next;
        quantityView.setText(String.valueOf(quantity));
    }

    /**
     * The SKU to order, or null after telling the user what is missing.
     */
    private ProductDetail.PvMapSku checkSku() {
        // Null while the product is still loading, so taps then do nothing.
        if (null == product) {
            return null;
        }
        if (null == selectedSku) {
            showToast("请选择规格");
            return null;
        }
        if (selectedSku.getStock() <= 0) {
            showToast("该规格已无货");
            return null;
        }
        return selectedSku;
    }

    /**
     * The account id, or null after sending the user to log in.
     */
    private String requireLogin() {
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            showToast("请先登录");
            // The tapped action is not retried after login; the user taps again.
            startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
            return null;
        }
        return userId;
    }

    private void addToCart() {
        ProductDetail.PvMapSku sku = checkSku();
        // A tap while a call is running is ignored.
        if (null == sku || requesting) {
            return;
        }
        final String userId = requireLogin();
        if (null == userId) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        requesting = true;
        showDefaultCover();
        // Uses the product id as updated by showProduct and the current quantity.
        RequestAddToCart request = new RequestAddToCart(userId, productId, sku.getSkuId(), sku.getPvmap(), quantity);
        getApi().addToCart(request).enqueue(new Callback<ResultData<ResponseAddToCart>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<ResponseAddToCart>> call,
                                   @NonNull Response<ResultData<ResponseAddToCart>> response) {
                ResultData<ResponseAddToCart> result = response.body();
                if (null != result && result.isSuccess()) {
                    // Carries the account id so the cart is refreshed for the account that made
                    // the request.
                    Message.obtain(holder, MSG_ADDED_TO_CART, userId).sendToTarget();
                } else {
                    Message.obtain(holder, MSG_REQUEST_FAILED, null != result ? result.getResultDesc() : null).sendToTarget();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<ResponseAddToCart>> call, @NonNull Throwable t) {
                t.printStackTrace();
                Message.obtain(holder, MSG_REQUEST_FAILED).sendToTarget();
            }
        });
    }

    private void orderNow() {
        ProductDetail.PvMapSku sku = checkSku();
        if (null == sku || requesting) {
            return;
        }
        final String userId = requireLogin();
        if (null == userId) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        requesting = true;
        showDefaultCover();
        // Sends the same fields as addtocart; the answer is the new order.
        RequestSubmitOrder request = new RequestSubmitOrder(userId, productId, sku.getSkuId(), sku.getPvmap(), quantity);
        getApi().makeorder(request).enqueue(new Callback<ResultData<OrderDetail>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<OrderDetail>> call,
                                   @NonNull Response<ResultData<OrderDetail>> response) {
                ResultData<OrderDetail> result = response.body();
                // An answer without order data counts as a failure, since the handler needs the
                // order's id.
                if (null != result && result.isSuccess() && null != result.data) {
                    Message.obtain(holder, MSG_ORDER_MADE, result.data).sendToTarget();
                } else {
                    Message.obtain(holder, MSG_REQUEST_FAILED, null != result ? result.getResultDesc() : null).sendToTarget();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<OrderDetail>> call, @NonNull Throwable t) {
                t.printStackTrace();
                Message.obtain(holder, MSG_REQUEST_FAILED).sendToTarget();
            }
        });
    }

    /**
     * Starts the making flow of the product's type: the template screens for photo books, cards
     * and polaroids with no template, else the photo picker with the SKU's making data (prints and
     * the other products made from photos).
     */
    private void startMaking() {
        if (null == product) {
            return;
        }
        if (AppConstants.isPhotobookType(productType)) {
            // Photo books need a SKU in stock before the template screen opens; checkSku tells the
            // user otherwise.
            if (null == checkSku()) {
                return;
            }
            // selectedSku is non-null here because checkSku just returned it.
            TemplatesActivity.startCreateMode(this, true, selectedSku.getSkuId(), selectedSku.getPvmap(), source);
            return;
        }
        if (AppConstants.isNamecardType(productType)) {
            CardsActivity.start(this, productType, source);
            return;
        }
        // A polaroid opened with a template falls through to the photo picker below.
        if (AppConstants.isPailideType(productType) && TextUtils.isEmpty(templateNo)) {
            LomoActivity.start(this, productType, source);
            return;
        }
        ProductDetail.PvMapSku sku = checkSku();
        if (null == sku) {
            return;
        }
        // A SKU that reached here without making data cannot go to the picker.
        ProductDetail.CustomProp prop = product.findCustomProp(sku.getSkuId());
        if (null == prop) {
            showToast("定制数据错误!");
            return;
        }
        PickerActivity.startProductDetail(this, product, sku, prop, templateNo);
    }

    /**
     * Builds a Retrofit client on the shared OkHttp client with Gson conversion, so request and
     * answer classes map by their SerializedName annotations.
     */
    private ApiService getApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build();
        return retrofit.create(ApiService.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login from this page reloads the cart for the new account.
        if (REQUEST_LOGIN == requestCode && RESULT_OK == resultCode) {
            CartManager.getInstance().refresh(Account.getUserId());
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_PRODUCT_LOADED:
                // Removes the cover shown by loadProduct, then shows the product.
                removeCoverOnUi();
                showProduct((ProductDetail) msg.obj);
                break;
            case MSG_PRODUCT_FAILED:
                removeCoverOnUi();
                // Shows the server's description when there is one, else a default text; the page
                // stays open but empty.
                showToast(null != msg.obj ? msg.obj.toString() : "获取商品详情失败!");
                break;
            case MSG_ADDED_TO_CART:
                requesting = false;
                removeCoverOnUi();
                showToast("已加入购物车");
                // Updates the shared cart state, then reloads the cart for the account carried in
                // the message.
                CartManager.getInstance().syncSelectedIds();
                CartManager.getInstance().refresh((String) msg.obj);
                break;
            case MSG_ORDER_MADE:
                requesting = false;
                removeCoverOnUi();
                OrderDetail order = (OrderDetail) msg.obj;
                // Opens the page of the new order; this page stays open behind it.
                startActivity(DetailOrderActivity.createIntent(this, order.getOrderid(), 0, 0, true));
                break;
            case MSG_REQUEST_FAILED:
                // Clears the guard so the user can try again.
                requesting = false;
                removeCoverOnUi();
                showToast(null != msg.obj ? msg.obj.toString() : "请求失败，请稍后再试");
                break;
            default:
                break;
        }
    }
}
