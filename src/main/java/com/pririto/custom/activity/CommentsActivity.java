/*
 * Shows a paged list of one product's reviews with pull-to-refresh and load-more. loadPage asks
 * the comment service through Retrofit for up to PAGE_SIZE reviews, passing the id of the last
 * review shown as cid, or 0 for the first page. The network callback posts the result as a
 * message, and onMessageReceived replaces or extends the comments list and notifies
 * CommentAdapter. A loading flag stops a second request from starting while one is in flight. Each
 * row is filled by bindComment, which also gives it a horizontal ImageAdapter whose picture taps
 * open ImageDetailActivity.
 */
package com.pririto.custom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.pririto.custom.album.ImageDetailActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.server.CommentApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.view.CustomStarSlideView;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CommentsActivity extends BaseActivity {
    private  static  final  String TAG = "CommentsActivity";

    /**
     * Message codes are posted to uiHandler or to a per-request ActivityHolder and handled in
     * onMessageReceived.
     */
    private static final int MSG_START_LOADING = 1;
    private static final int MSG_STOP_LOADING = 2;

    private static final int MSG_REFRESH_LIST = 11;
    private static final int MSG_APPEND_LIST = 12;
    private static final int MSG_LOAD_ERROR = 13;
    /**
     * Sets how many reviews each request asks for. A page shorter than this is taken as the last
     * one and turns load-more off.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Routes messages to onMessageReceived. loadPage also builds a second holder for each request
     * to carry the callback's messages.
     */
    private final BaseActivity.ActivityHolder uiHandler = new BaseActivity.ActivityHolder(this);
    /**
     * Backs CommentAdapter. The list is changed only in onMessageReceived and is read by the
     * adapter and the load-more listener.
     */
    private final ArrayList<CommentModel> comments = new ArrayList<>();
    private final CommentAdapter adapter = new CommentAdapter();
    /**
     * One divider decoration is shared by every row's image strip. It is built in onCreate before
     * any row exists.
     */
    private ColorDividerDecoration spaceDecoration;
    private int imageWidth;
    /**
     * Holds the product whose reviews are listed, taken from intent extras or saved state. It
     * stays 0 when neither has the key.
     */
    private long productId;

    private PullLoadMoreRecyclerView listView;
    private DisplayImageOptions itemOptions;
    private DisplayImageOptions avatarOptions;

    /**
     * True while a request is in flight. It is cleared both in the network callback and on
     * MSG_STOP_LOADING.
     */
    private boolean loading = false;

    private void readArguments(Bundle args) {
        if (null == args) {
            return;
        }

        // getLong returns 0 when the key is absent.
        productId = args.getLong("KEY_PRODUCT_ID");
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        View btnBack = findViewById(R.id.btn_titlebar_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_titlebar_title);
        // 注册标题栏点击事件
        btnBack.setOnClickListener(v -> onBackClicked(v));

        tvTitle.setText("评价");
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * When inInstantOrder is true, this opens ProductDetailActivity with a null first argument and
     * ignores prodid. FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the
     * screen.
     */
    public static void start(Context context, long prodid, boolean inInstantOrder) {
        if (null == context) {
            return;
        }

        if (inInstantOrder) {
            ProductDetailActivity.start(context, null, inInstantOrder, false);
            return;
        }

        Intent intent = new Intent(context, CommentsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_PRODUCT_ID", prodid);
        context.startActivity(intent);
    }


    /**
     * Ends the pull or load-more spinner. It does nothing before onCreate has set listView.
     */
    private void stopRefreshing() {
        if (null == listView) {
            return;
        }
        listView.setPullLoadMoreCompleted();
    }



    /**
     * Static, and takes all its state as arguments, so it needs no CommentsActivity instance.
     * options is used for the review pictures, mAvatarOptions for the round avatar, and imgWidth
     * for each picture cell's width.
     */
    public static void bindComment(Activity activity, DisplayImageOptions options, CommentViewHolder holderRef, final CommentModel item, int imgWidth, DisplayImageOptions mAvatarOptions) {

        ImageLoader.getInstance().displayImage(item.getUserface(), holderRef.profileImage, mAvatarOptions);

        setTextSafe(holderRef.nameText, item.getUsername());
        setTextSafe(holderRef.contentText, item.getContent());
        setTextSafe(holderRef.descText, item.getGoodsname());
        setTextSafe(holderRef.timeText, item.getCreated());
        holderRef.scoreView.setProgress(item.getStar());

        // A new ImageAdapter is made on every bind, so a recycled row drops its old pictures. The
        // click listener is attached only when the review has an images list.
        ImageAdapter imageAdapter = new ImageAdapter(options, item.getImages(), imgWidth);
        if(item.getImages() != null) {
            // Collects the full-size picture addresses in list order, so a tap position indexes
            // straight into imgs for the detail viewer.
            final ArrayList<String> imgs = new ArrayList<>();
            for (CommentModel.Image object : item.getImages()) {
                imgs.add(object.getPic());
            }

            imageAdapter.setClickListener(new ImageClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    ImageDetailActivity.start(activity, 0, imgs, position, false, null);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });
        }
        holderRef.imagesList.setAdapter(imageAdapter);
    }

    /**
     * cid is the id of the last review already shown, or 0 for the first page. The answer becomes
     * MSG_REFRESH_LIST for 0 and MSG_APPEND_LIST for a positive id.
     */
    private void loadPage(long cid) {
        // Without a network connection it only stops any spinner, so a pull gesture does not stay
        // stuck.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            stopRefreshing();
            return;
        }

        // Drops a call made while another request is in flight, for example a load-more fired
        // during a refresh.
        if (loading) {
            return;
        }


        // Shows the pull spinner for a first-page load that did not come from the user's own pull,
        // such as the load that onCreate starts.
        if (0 == cid && listView != null) {
            if (!listView.isRefresh()) {
                listView.setRefreshing(true);
            }
        }
        loading = true;
        uiHandler.sendEmptyMessage(MSG_START_LOADING);

        // A fresh holder for each request carries the callback's messages back to
        // onMessageReceived.
        final ActivityHolder holder = new ActivityHolder(this);

        // Gson and Retrofit are rebuilt on every call. OkHttpUtil supplies the HTTP client.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(OkHttpUtil.getClient())
                .build();

        retrofit2.Call<ResultList<CommentModel>> call;
        CommentApiService service = retrofit.create(CommentApiService.class);
        // For the page after a review with id 57, the query carries cid 57, count 20 and the
        // product id.
        final Map<String, Object> params = DataHelper.createParams();
        params.put("cid", cid);
        params.put("count", PAGE_SIZE);
        params.put("prodid", productId);
        call = service.getComments(params);
        call.enqueue(new retrofit2.Callback<ResultList<CommentModel>>() {
            @Override
            public void onFailure(Call<ResultList<CommentModel>> call, Throwable t) {
                // Retrofit on Android runs these callbacks on the main thread. loading is cleared
                // here, before any message is handled, so the next pull can call loadPage.
                loading = false;
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_STOP_LOADING);
                holder.sendEmptyMessage(MSG_LOAD_ERROR);
            }

            @Override
            public void onResponse(Call<ResultList<CommentModel>> call, Response<ResultList<CommentModel>> response) {
                loading = false;
                holder.sendEmptyMessage(MSG_STOP_LOADING);
                try {
                    final ResultList<CommentModel> jsonAttendance = response.body();

                    List<CommentModel> items = null;
                    // A page is accepted only when the body exists, reports success and has a
                    // non-null list. An empty list still counts as a page.
                    if (jsonAttendance != null && jsonAttendance.isSuccess()  && (items = jsonAttendance.list) != null ) {
                        // A cid above 0 appends the page, and any other value replaces the list.
                        holder.sendMessage(holder.obtainMessage(cid > 0 ? MSG_APPEND_LIST : MSG_REFRESH_LIST, items));
                    } else {
                        // The error case shows a fixed toast and does not read obj.
                        String error = jsonAttendance!=null?jsonAttendance.getResultDesc():null;
                        holder.sendMessage(holder.obtainMessage(MSG_LOAD_ERROR, error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.sendEmptyMessage(MSG_LOAD_ERROR);
                }

            }
        });
    }

    /**
     * Runs on the UI thread and is the only place where comments changes, so the adapter sees each
     * change together with its notify call.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (null == msg) {
            return;
        }
        List<CommentModel> items = null;

        switch (msg.what) {
            case MSG_REFRESH_LIST:
                stopRefreshing();
                comments.clear();
                items = (List<CommentModel>)msg.obj;
                if (items != null) {
                    comments.addAll(items);
                    // Fewer than PAGE_SIZE items, including an empty page, means there are no more
                    // pages, so load-more is turned off. A full page turns it back on after an
                    // earlier end.
                    if (items.size() < PAGE_SIZE) {
                        listView.setPushRefreshEnable(false);

                        showToast("加载完毕!");
                    } else {
                        listView.setPushRefreshEnable(true);
                    }
                } else {
                    // comments was already cleared above, so after a failed refresh the screen
                    // shows no reviews.
                    listView.setPushRefreshEnable(false);
                    showToast("获取数据失败!");
                }
                // A full refresh needs notifyDataSetChanged because every old row was removed.
                adapter.notifyDataSetChanged();
                break;
            case MSG_APPEND_LIST:
                stopRefreshing();
                items = (List<CommentModel>)msg.obj;
                if (items != null) {
                    if (items.size() < PAGE_SIZE) {
                        listView.setPushRefreshEnable(false);
                        showToast("加载完毕!");
                    }
                    if (!items.isEmpty()) {
                        comments.addAll(items);
                        // For example, with 20 reviews shown and 7 appended, comments grows to 27
                        // and start is 27 - 7 = 20.
                        int start = 0;
                        if (!comments.isEmpty()) {
                            start = comments.size() - items.size();
                        }
                        adapter.notifyItemRangeInserted(start, items.size());
                    }
                }
                break;


            case MSG_LOAD_ERROR: {
                stopRefreshing();
                showToast("获取数据失败!");
            }
            break;


            // Sent before the result message, so the spinner ends and loading is false before the
            // list updates.
            case MSG_STOP_LOADING: {
                loading = false;
                listView.setPullLoadMoreCompleted();
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over intent extras, so a recreated screen keeps the product
        // id stored in onSaveInstanceState.
        readArguments(savedInstanceState==null?getIntent().getExtras():savedInstanceState);

        setContentView(R.layout.activity_comments);

        this.itemOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageForEmptyUri(R.drawable.ic_loading)
                .showImageOnFail(R.drawable.ic_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        this.avatarOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_avator_nologin)
                .showImageOnFail(R.drawable.default_avator_nologin)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Pixel width given to each picture cell in a review's image strip.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.comment_image_width);

        spaceDecoration = new ColorDividerDecoration(getResources().getDimensionPixelSize(R.dimen.space_1));

        initTitleBar();
        listView = (PullLoadMoreRecyclerView) findViewById(R.id.data_list_layout);

        RecyclerView recyclerView = listView.getRecyclerView();
        recyclerView.setHasFixedSize(true);
        listView.setPullRefreshEnable(true);
        listView.setPushRefreshEnable(true);
        listView.setLinearLayout();
        listView.setOnPullLoadMoreListener(new CommentLoadMoreListener());
        disableItemAnimation(listView.getRecyclerView());

        listView.setAdapter(adapter);

        // Loads the first page. cid 0 also shows the pull spinner.
        loadPage(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the id under the same key that readArguments reads when onCreate gets a saved
        // state.
        outState.putLong("KEY_PRODUCT_ID", productId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Uses the raw Adapter type, so onBindViewHolder casts back to CommentViewHolder. Every row
     * comes from onCreateViewHolder, so the cast holds.
     */
    private class CommentAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_comment, parent, false);
            return new CommentViewHolder(v, spaceDecoration);
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder2, int position) {
            CommentViewHolder holder = (CommentViewHolder)holder2;

            final CommentModel item = comments.get(position);
            bindComment(CommentsActivity.this, itemOptions, holder, item, imageWidth, avatarOptions);
        }


        /**
         * Ids equal positions. They only matter if stable ids are turned on, which this adapter
         * does not do.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView nameText;
        TextView contentText;
        TextView descText;
        TextView timeText;
        CustomStarSlideView scoreView;
        RecyclerView imagesList;

        /**
         * itemDecoration is added once, when the holder is created, so recycling the row does not
         * stack dividers.
         */
        CommentViewHolder(View itemView, RecyclerView.ItemDecoration itemDecoration) {
            super(itemView);

            this.profileImage = (ImageView) itemView.findViewById(R.id.profileImage);
            this.nameText = (TextView) itemView.findViewById(R.id.itemname);
            this.contentText = (TextView) itemView.findViewById(R.id.text);
            this.descText = (TextView) itemView.findViewById(R.id.goodsdesc);
            this.scoreView = (CustomStarSlideView) itemView.findViewById(R.id.evaluate_score);
            this.timeText = (TextView) itemView.findViewById(R.id.timetext);

            this.imagesList = (RecyclerView) itemView.findViewById(R.id.grid_images);
            this.imagesList.addItemDecoration(itemDecoration);
            this.imagesList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        }
    }

    /**
     * Shows one review's thumbnails in a horizontal strip, and each cell gets the fixed width
     * passed in.
     */
    public static class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        private List<CommentModel.Image> images;
        private DisplayImageOptions options;
        private ImageClickListener clickListener;
        private int imageWidth;

        public ImageAdapter(DisplayImageOptions options, List<CommentModel.Image> list, int itemWidth) {

            this.images = list;
            this.options = options;
            this.imageWidth = itemWidth;
        }

        /**
         * getAdapterPosition gives the position at click time, or NO_POSITION while the item is
         * being removed or laid out again. In that case the tap is ignored.
         */
        private void dispatchItemClick(ImageViewHolder holder, View view){
            int position = holder.getAdapterPosition();
            if(RecyclerView.NO_POSITION == position) return;
            clickListener.onItemClick(holder.itemView, position);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageAdapter.ImageViewHolder holder, int position) {
            // A null list gives a count of 0, so this guard matches getItemCount.
            if (images == null) {
                return;
            }
            final CommentModel.Image item = images.get(position);
            if (item == null) {
                return;
            }

            // The click handler is set only when a listener was given, and bindComment gives one
            // only for reviews that have an images list.
            if(clickListener != null)
                holder.itemMain.setOnClickListener(view -> dispatchItemClick(holder, view));

            // An empty small-picture address skips loading and leaves the icon as it was.
            if (!TextUtils.isEmpty(item.getSmallpic())) {
                ImageLoader.getInstance().displayImage(item.getSmallpic(), holder.icon, options);
            }

        }

        @NonNull
        @Override
        public ImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_product_comment_image, parent, false);
            CommentsActivity.ImageAdapter.ImageViewHolder holder = new CommentsActivity.ImageAdapter.ImageViewHolder(
                    view);
            // The cell width is fixed to imageWidth, and the height wraps the picture.
            holder.itemMain.setLayoutParams(new RecyclerView.LayoutParams(imageWidth, RecyclerView.LayoutParams.WRAP_CONTENT));
            return holder;
        }

        public void setClickListener(ImageClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return images == null ? 0 : images.size();
        }


        class ImageViewHolder extends RecyclerView.ViewHolder {
            private View itemMain;
            private ImageView icon;

            ImageViewHolder(View itemView) {
                super(itemView);
                itemMain = itemView.findViewById(R.id.item_main);
                icon = (ImageView) itemView.findViewById(R.id.icon);
            }
        }
    }

    private class CommentLoadMoreListener implements PullLoadMoreRecyclerView.PullLoadMoreListener {

        @Override
        public void onRefresh() {
            loadPage(0);
        }

        @Override
        public void onLoadMore() {
            // The last loaded review's id is the cursor for the next page. With nothing loaded it
            // falls back to 0, which makes loadPage refresh instead of append.
            long cid = !comments.isEmpty()?comments.get(comments.size()-1).getId():0;

            loadPage(cid);
        }
    }

    /**
     * onItemLongClick is part of the interface, but ImageAdapter only dispatches taps.
     */
    public interface ImageClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
