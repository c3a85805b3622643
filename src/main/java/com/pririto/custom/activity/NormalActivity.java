/*
 * Hosts one of four screens (wallet, works list, music creation or group selection) in a single
 * fragment container, chosen by an int show type carried in the launching intent. The static start
 * and create methods pack the show type and screen-specific values into extras. onCreate reads
 * them back into fields, preferring the saved-state bundle when recreated, then prepares the title
 * bar and attaches the matching fragment. The activity also receives callbacks from its fragments,
 * dialogs and the social API client: wallet actions push detail lists, group selection leads to an
 * optional confirm dialog and an add-to-circle request, and music picking returns a result to the
 * caller. onSaveInstanceState writes the same keys readArguments reads, so the two must change
 * together.
 */
package com.pririto.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.TextEditDialog;
import com.pririto.custom.account.WalletDetailFragment;
import com.pririto.custom.account.WalletFragment;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.feed.WorksFragment;
import com.pririto.custom.mv.CreationFragment;
import com.pririto.custom.social.GroupBean;
import com.pririto.custom.social.GroupsSelectFragment;
import com.pririto.custom.social.SocialApiClient;
import com.pririto.photoprint.R;

import org.jetbrains.annotations.Nullable;

/**
 * Implements the listener interfaces of the fragments, dialogs and API client it uses, so each of
 * them calls straight back into this activity; callbacks that concern the wallet forward to
 * walletFragment and do nothing when it is null.
 */
public class NormalActivity extends BaseActivity implements WalletFragment.WalletCallback, TextEditDialog.Listener,
        CustomDialogFragment.OnDialogButtonListener, GroupsSelectFragment.GroupSelectListener, SocialApiClient.WorkActionCallback, CreationFragment.CreationListener {
    /**
     * Keys shared by the start methods, readArguments and onSaveInstanceState; a few others
     * ("KEY_WORK_DETAIL", "KEY_PRODUCT_TYPE", "TEMPLATE_ID") are written inline and must stay
     * identical in all three places.
     */
    private static final String KEY_SHOW_TYPE = "EXTRA_SHOW_TYPE";
    private static final String KEY_SHOW_WORKS_AFTER_CREATE = "EXTRA_SHOW_WORKS_AFTER_CREATE";
    private static final String KEY_GROUP_ID = "EXTRA_GROUP_ID";
    private static final String KEY_RETURN_MUSIC = "ARG_RETURN_MUSIC";
    private static final String KEY_MUSIC_ID = "ARG_MUSIC_ID";
    private static final String KEY_SONG_ID = "ARG_SONG_ID";
    private static final String KEY_SEARCH_TEXT = "ARG_SEARCH_TEXT";
    private static final String TAG = "NormalActivity";
    /**
     * Work to publish in group mode, set only from the KEY_WORK_DETAIL extra; onGroupSelected
     * stops with a toast when it is null.
     */
    private WorksItem workItem;

    /**
     * Int values for the show type; readArguments stores whatever int the bundle holds, and one
     * outside these four, such as 0 when the key is absent, matches no case in updateTitle or
     * showFragmentForType, leaving the container empty.
     */
    public @interface ShowType {
        int TYPE_WALLET = 1;
        int TYPE_WORKS = 2;
        int TYPE_CREATION = 3;
        int TYPE_GROUP = 4;
    }

    private boolean showWorksAfterCreate;
    /**
     * Stays at wallet only when no bundle exists at all; readArguments overwrites it whenever a
     * bundle is present.
     */
    private int showType = ShowType.TYPE_WALLET;
    private long groupId;
    /**
     * Fragment offered back presses first, from both the title bar back button and the hardware
     * back key; group mode never sets it, so back there exits directly.
     */
    private BaseFragment currentPage;
    private WalletFragment walletFragment;
    private GroupsSelectFragment groupFragment;

    // 传递进来的音乐
    private long musicId;
    private String songId;
    private boolean returnMusic;
    private String productType;

    private String templateId;
    private String searchText;

    /**
     * Starts with only a show type, so every other field takes its bundle default;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static void startByType(Context context, @NormalActivity.ShowType int type) {
        if (context == null) return;

        Intent intent = new Intent(context, NormalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SHOW_TYPE, type);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens group mode to publish the given work; groupId is passed on to GroupsSelectFragment,
     * and a null item starts nothing.
     */
    public static void startWithWorks(Context context, WorksItem item, long groupId) {
        if (context == null || item == null) return;

        Intent intent = new Intent(context, NormalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SHOW_TYPE, ShowType.TYPE_GROUP);
        bundle.putParcelable("KEY_WORK_DETAIL", item);
        bundle.putLong(KEY_GROUP_ID, groupId);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Builds, without starting, a creation-mode intent that asks for the chosen music back; it
     * sets no task flag, and onMusicPicked delivers the result. With a null music, readArguments
     * later yields musicId 0 and songId null.
     */
    public static Intent createMusicPickIntent(Context context, MusicCategory.Music music, String productType) {
        if (context == null) return null;

        Intent intent = new Intent(context, NormalActivity.class);

        Bundle bundle = new Bundle(3);
        bundle.putInt(KEY_SHOW_TYPE, ShowType.TYPE_CREATION);
        bundle.putString("KEY_PRODUCT_TYPE", productType);
        bundle.putBoolean(KEY_RETURN_MUSIC, true);
        if (music != null) {
            bundle.putLong(KEY_MUSIC_ID, music.getId());
            bundle.putString(KEY_SONG_ID, music.getSongId());
        }

        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Creation mode seeded with a template id, with showWorksAfterCreate set to true.
     */
    public static void startWithTemplate(Context context, String templateId) {
        if (context == null) return;

        Intent intent = new Intent(context, NormalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle(3);
        bundle.putInt(KEY_SHOW_TYPE, ShowType.TYPE_CREATION);
        bundle.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, true);
        bundle.putString("TEMPLATE_ID", templateId);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Creation mode seeded with search text, with showWorksAfterCreate set to true.
     */
    public static void startWithSearch(Context context, String text) {
        if (context == null) return;

        Intent intent = new Intent(context, NormalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle(3);
        bundle.putInt(KEY_SHOW_TYPE, ShowType.TYPE_CREATION);
        bundle.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, true);
        bundle.putString(KEY_SEARCH_TEXT, text);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Bound in initViews, which must run before updateTitle and the show methods that hide it.
     */
    View titleBarView;

    TextView titleText;

    TextView nextButton;

    /**
     * Shared handler for both title bar buttons; isDoubleClick drops rapid repeats. Back exits
     * only when currentPage is absent or does not consume the press.
     */
    private void onViewClicked(View view) {
        if (isDoubleClick()) return;

        switch (view.getId()) {
            case R.id.btn_titlebar_back:
                if (currentPage == null || !currentPage.onBackPressed()) {
                    exitPage();
                }
                return;

            case R.id.btn_titlebar_next:
                onNextClicked();
                return;
        }
    }

    /**
     * Runs after setupTitleBar and overrides its default title for wallet and creation; group and
     * works hide the whole bar instead.
     */
    private void updateTitle() {
        switch (showType) {
            case ShowType.TYPE_WALLET:
                titleText.setText("我的钱包");
                return;

            case ShowType.TYPE_GROUP:
                titleBarView.setVisibility(View.GONE);
                return;

            case ShowType.TYPE_CREATION:
                titleText.setText("选择音乐");
                return;

            case ShowType.TYPE_WORKS:
                titleBarView.setVisibility(View.GONE);
                return;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void publishToGroup(String userId, long groupId, @NonNull String workNo) {
        SocialApiClient.addWorkToCircle(userId, groupId, workNo, this);
    }

    private void onNextClicked() {
    }

    /**
     * Returns early once state is saved, because committing a transaction after
     * onSaveInstanceState throws.
     */
    private void hideCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;

        if (null != groupFragment && groupFragment.isVisible()) {
            fm.beginTransaction()
                    .hide(groupFragment)
                    .commit();
        }
    }

    /**
     * A work whose permission equals 4 is published at once; any other value first shows a confirm
     * dialog naming the current permission label. For example, permission 2 goes to
     * showPublishConfirm, permission 4 to publishToGroup.
     */
    @Override
    public void onGroupSelected(GroupBean group) {
        if (null == group) {
            showToast("出错了");
            return;
        }

        if (workItem == null) {
            showToast("数据错误!");
            return;
        }

        if (4 != workItem.getPermission()) {
            showPublishConfirm(workItem.getPermissionLabel(), Account.getUserId(), group.getId(), workItem.getWorkno());
        } else {
            publishToGroup(Account.getUserId(), group.getId(), workItem.getWorkno());
        }
    }

    /**
     * Passes its own listener: OK publishes through confirmPublish, cancel does nothing, so the
     * work is not sent.
     */
    private void showPublishConfirm(String permissionLabel, String userId, long groupId, @NonNull String workNo) {
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(), "当前作品权限为" + permissionLabel + "，是否将作品权限设为公开并投稿？",
                "取消", "投稿", new CustomDialogFragment.OnDialogButtonListener() {
                    @Override
                    public void onOkClicked(String tag, String text) {
                        confirmPublish(NormalActivity.this, userId, groupId, workNo);
                    }

                    @Override
                    public void onCancelClicked(String tag, String text) {
                    }
                });
    }

    /**
     * Static bridge used from the dialog's anonymous listener to reach the private publishToGroup.
     */
    static void confirmPublish(NormalActivity activity, String userId, long groupId, String workNo) {
        activity.publishToGroup(userId, groupId, workNo);
    }

    @Override
    public boolean isGroupMode() {
        return ShowType.TYPE_GROUP == showType;
    }

    @Override
    public void onOkClicked(String tag, String text) {
        if (null != walletFragment) {
            walletFragment.handleBindTypeResult();
        }
    }

    @Override
       public void onCancelClicked(String tag, String text) {
        if (null != walletFragment) {
            walletFragment.resetBindType();
        }
    }

    @Override
    public void onBalanceDetailClicked() {
        showListFragment();
    }

    @Override
    public void onWithdrawClicked() {
        showOtherListFragment();
    }

    /**
     * Dispatches on showType; each show method checks the type again and returns if it does not
     * match.
     */
    private void showFragmentForType() {
        switch (showType) {
            case ShowType.TYPE_WALLET:
                showWalletFragment();
                break;

            case ShowType.TYPE_GROUP:
                showGroupFragment();
                break;

            case ShowType.TYPE_CREATION:
                showCreationFragment();
                break;

            case ShowType.TYPE_WORKS:
                showWorksFragment();
                break;
        }
    }

    /**
     * 显示我的钱包
     */
    private void showWalletFragment() {
        // Reuses a wallet fragment found by tag, such as one restored after recreation, rather
        // than adding a second; replace clears whatever the container held.
        if (ShowType.TYPE_WALLET != showType) return;

        titleBarView.setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        String tag = WalletFragment.class.getName();
        walletFragment = (WalletFragment) fm.findFragmentByTag(tag);
        if (null != walletFragment) {
            currentPage = walletFragment;
            return;
        }
        currentPage = walletFragment = WalletFragment.newInstance();

        fm.beginTransaction()
                .replace(R.id.fragmentLayout, walletFragment, tag)
                .commit();
    }

    // 明细列表，类型 0
    private void showListFragment() {
        // An existing detail fragment has its back stack entry popped and is removed, then gets
        // type 0 and is added again with a new back stack entry, so the same instance is reused
        // rather than stacked. If none exists, a new one is created with type 0.
        FragmentManager fm = getSupportFragmentManager();
        String tag = WalletDetailFragment.class.getName();
        WalletDetailFragment fragment = (WalletDetailFragment) fm.findFragmentByTag(tag);
        if (null == fragment) {
            fragment = WalletDetailFragment.newInstance(0);
        } else {
            fm.popBackStackImmediate();

            fm.beginTransaction()
                    .remove(fragment)
                    .commit();

            fragment.setShowType(0);
        }

        fm.beginTransaction()
                .add(R.id.fragmentLayout, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    // 明细列表，类型 1
    private void showOtherListFragment() {
        // Same as showListFragment but with type 1; both use one tag, so switching between them
        // reuses a single detail fragment.
        FragmentManager fm = getSupportFragmentManager();
        String tag = WalletDetailFragment.class.getName();
        WalletDetailFragment fragment = (WalletDetailFragment) fm.findFragmentByTag(tag);
        if (null == fragment) {
            fragment = WalletDetailFragment.newInstance(1);
        } else {
            fm.popBackStackImmediate();

            fm.beginTransaction()
                    .remove(fragment)
                    .commit();

            fragment.setShowType(1);
        }

        fm.beginTransaction()
                .add(R.id.fragmentLayout, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * An existing creation fragment is made visible again if hidden; otherwise a new one receives
     * the music, product, template and search values read by readArguments. The title bar stays
     * visible here.
     */
    private void showCreationFragment() {
        if (ShowType.TYPE_CREATION != showType) return;

        FragmentManager fm = getSupportFragmentManager();
        String tag = CreationFragment.class.getName();
        CreationFragment creation = (CreationFragment) fm.findFragmentByTag(tag);
        if (null != creation) {
            currentPage = creation;

            if (!creation.isVisible()) {
                fm.beginTransaction()
                        .show(creation)
                        .commit();
            }

            return;
        }

        currentPage = creation = CreationFragment.newInstance(musicId, songId, showWorksAfterCreate, returnMusic, productType, templateId, searchText);
        fm.beginTransaction()
                .replace(R.id.fragmentLayout, creation, tag)
                .commit();
    }

    /**
     * Hides the title bar and reuses a works fragment found by tag before creating one.
     */
    private void showWorksFragment() {
        if (ShowType.TYPE_WORKS != showType) return;

        titleBarView.setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        String tag = WorksFragment.class.getName();
        WorksFragment worksFragment = (WorksFragment) fm.findFragmentByTag(tag);
        if (null != worksFragment) {
            currentPage = worksFragment;
            return;
        }

        currentPage = worksFragment = WorksFragment.newInstance(true);
        fm.beginTransaction()
                .replace(R.id.fragmentLayout, worksFragment, tag)
                .commit();
    }

    /**
     * Attaches nothing once state is saved; unlike the other modes it does not set currentPage.
     */
    private void showGroupFragment() {
        if (ShowType.TYPE_GROUP != showType) return;

        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) return;

        String tag = GroupsSelectFragment.class.getName();

        groupFragment = (GroupsSelectFragment) fm.findFragmentByTag(tag);
        if (null != groupFragment) {
            fm.beginTransaction()
                    .show(groupFragment)
                    .commit();
            return;
        }

        groupFragment = GroupsSelectFragment.newInstance(groupId);
        fm.beginTransaction()
                .replace(R.id.fragmentLayout, groupFragment, tag)
                .commit();
    }

    /**
     * Both title bar buttons route to onViewClicked.
     */
    private void initViews() {
        titleBarView = findViewById(R.id.title_bar_root);
        titleText = (TextView) findViewById(R.id.tv_titlebar_title);
        nextButton = (TextView) findViewById(R.id.btn_titlebar_next);

        findViewById(R.id.btn_titlebar_back).setOnClickListener(this::onViewClicked);
        nextButton.setOnClickListener(this::onViewClicked);
    }


    /**
     * Missing keys give false, 0 or null; the show type has no default, so an absent key yields 0.
     */
    private void readArguments(Bundle bundle) {
        if (null == bundle) return;

        showType = bundle.getInt(KEY_SHOW_TYPE);
        showWorksAfterCreate = bundle.getBoolean(KEY_SHOW_WORKS_AFTER_CREATE);
        workItem = bundle.getParcelable("KEY_WORK_DETAIL");
        groupId = bundle.getLong(KEY_GROUP_ID, 0);

        returnMusic = bundle.getBoolean(KEY_RETURN_MUSIC, false);
        productType = bundle.getString("KEY_PRODUCT_TYPE");
        musicId = bundle.getLong(KEY_MUSIC_ID, 0);
        songId = bundle.getString(KEY_SONG_ID);

        templateId = bundle.getString("TEMPLATE_ID");
        searchText = bundle.getString(KEY_SEARCH_TEXT);
    }

    /**
     * Default title and an empty but visible next button, applied before updateTitle adjusts them
     * per mode.
     */
    private void setupTitleBar() {
        titleText.setText("口袋冲印");
        nextButton.setText("");
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * 退出本Activity
     */
    public void exitPage() {
        openMainIfRoot();
        finish();
    }

    /**
     * Does nothing outside wallet mode, where walletFragment is null.
     */
    public void tryDismissWallet() {
        if (walletFragment == null) return;
        walletFragment.dismissEditDialog();
    }

    @Override
    public void onSelectBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate, which restores saved fragments; saved state
        // wins over the original intent extras.
        Bundle bundle = (null != savedInstanceState) ? savedInstanceState : getIntent().getExtras();
        readArguments(bundle);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_normal);
        initViews();
        setupTitleBar();
        updateTitle();
        // Must follow initViews, since the show methods touch titleBarView.
        showFragmentForType();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled on key up; currentPage can consume it, otherwise default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentPage != null) {
            if (currentPage.onBackPressed()) return true;
        }

        return super.onKeyUp(keyCode, event);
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
        // Writes every field readArguments reads, under the same keys, so onCreate can rebuild
        // from savedInstanceState alone.
        outState.putInt(KEY_SHOW_TYPE, showType);
        outState.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        outState.putParcelable("KEY_WORK_DETAIL", workItem);
        outState.putLong(KEY_GROUP_ID, groupId);
        outState.putBoolean(KEY_RETURN_MUSIC, returnMusic);
        outState.putString("KEY_PRODUCT_TYPE", productType);
        outState.putLong(KEY_MUSIC_ID, musicId);
        outState.putString(KEY_SONG_ID, songId);
        outState.putString("TEMPLATE_ID", templateId);
        outState.putString(KEY_SEARCH_TEXT, searchText);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage msg) {
        // A "MvAlbumCreated" event closes this screen whatever mode it is in.
        if ("MvAlbumCreated".equals(msg.getAction())) {
            finish();
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    @Override
    public void onConfirm(String newText) {
        if (walletFragment != null) {
            walletFragment.onRewardWordsChanged(newText);
        }
    }

    @Override
    public void onMusicPicked(@Nullable MusicCategory.Music music) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_SELECTED_MUSIC", music);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCancel() {
        if (walletFragment != null) {
            walletFragment.dismissEditDialog();
        }
    }

    @Override
    public void onAddToCircleStart(long workId, String workno) {
        showDefaultCover();
    }

    @Override
    public void onAddToCircleError(long workId, String workno, int errorCode, String errorMessage) {
        // Skips UI work once the activity is finishing.
        if (isFinishing()) return;

        // The default cover shown in onAddToCircleStart is removed on both failure and success.
        removeCoverOnUi();

        showToast(null == errorMessage ? "出错了!" : errorMessage);
    }

    @Override
    public void onAddToCircleSuccess(long workId, String workno) {
        // On success, removes the cover, posts a "ContributeSuccess" event carrying the work
        // number and id, shows a long toast and closes.
        if (isFinishing()) return;

        removeCoverOnUi();
        EventMessage.postEvent(new EventMessage("ContributeSuccess", workno, workId));
        showToastLong("投稿成功");
        finish();
    }
}
