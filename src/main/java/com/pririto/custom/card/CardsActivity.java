/*
 * Hosts the name card list fragment and serves the CardsHost callbacks it calls: the bound upload
 * service, the user id, and opening products, web pages, the service page and shares. A second
 * start overload skips the list and goes straight to the name card templates. onCardUploaded
 * broadcasts an action, and the receiver set up in onCreate turns it into a list reload while this
 * screen is active. The upload service is bound in onStart; it is unbound, and the receiver
 * unregistered, in onDestroy.
 */
package com.pririto.custom.card;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.ServiceActivity;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.common.CmdHelper;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.photoprint.R;

/**
 * 名片印刷: the user's name card works (CardListFragment), where a card is made, uploaded or
 * deleted.
 */
public class CardsActivity extends BaseActivity implements CardListFragment.CardsHost {
    /**
     * Action sent by onCardUploaded and listened for by the receiver registered in onCreate.
     */
    private static final String ACTION_UPDATE_CARDS = "UPDATE_CARDS_ACTION";

    /**
     * Set when the service connects and cleared on disconnect or in onDestroy; getService returns
     * null while it is unset.
     */
    private UploadService.LocalBinder uploadService;
    private BroadcastReceiver updateReceiver;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uploadService = (UploadService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadService = null;
        }
    };

    /**
     * Opens the card works. productType is the name card type that the caller opens; source tells
     * where the user came from, as "INTENT_FROM" (not read here, as in the other work lists).
     */
    public static void start(Context context, String productType, int source) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CardsActivity.class);
        // CLEAR_TOP reuses an instance already in the task instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Capacity 2, for the two extras below.
        Bundle bundle = new Bundle(2);
        bundle.putString(AppConstants.PRODUCT_TYPE_KEY, productType);
        bundle.putInt("INTENT_FROM", source);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Starts making a new card: the name card templates, whose editor ends in CardPreviewActivity.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        AlbumTemplatesActivity.launch(context, AppConstants.TYPE_NAMECARD, false);
    }

    /**
     * A card finished uploading: an open card list reloads.
     */
    public static void onCardUploaded(Context context) {
        // Static, so any component with a Context can trigger the reload without a reference to
        // this activity.
        BroadcastHelper.sendAction(context, ACTION_UPDATE_CARDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards);

        // After a restore the fragment manager has re-added the list under its tag.
        String tag = CardListFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // Skipping the transaction when the tag is found keeps a second list from being placed
        // over the restored one.
        if (fm.findFragmentByTag(tag) == null) {
            fm.beginTransaction()
                    .replace(R.id.fragmentLayout, CardListFragment.newInstance(CardListFragment.MODE_DEFAULT), tag)
                    .commit();
        }

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While hidden, the list reloads in its onResume (BApp.needRefreshWorks).
                if (!mActive) {
                    return;
                }
                // Looked up by tag each time, because a restored fragment is a different instance
                // from the one added at first creation.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(CardListFragment.class.getName());
                if (fragment instanceof CardListFragment) {
                    ((CardListFragment) fragment).refreshData();
                }
            }
        };
        BroadcastHelper.register(this, updateReceiver, ACTION_UPDATE_CARDS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindUploadService(serviceConnection);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate; the binding made in onStart
        // is released in the same step.
        BroadcastHelper.unregister(this, updateReceiver);
        unbindUploadService(serviceConnection);
        uploadService = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && mBackPressed) {
            openMainIfRoot();
            finish();
            // Returning true consumes the key, so the back handling in super.onKeyUp does not also
            // run.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Messages are not used by this screen, so the override is empty.
     */
    @Override
    public void onMessageReceived(Message msg) {
    }

    @Override
    public UploadService getService() {
        // Null until the service has connected, and again after it disconnects.
        return uploadService != null ? uploadService.getService() : null;
    }

    @Override
    public String getAccountId() {
        return Account.getUserId();
    }

    @Override
    public void openProduct(String productType) {
        new CmdHelper.CmdActionHandler(this).onOpenProduct(productType, 0L, false, 0L, null);
    }

    @Override
    public void openWebPage(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        WebViewActivity.openWeb(this, url, title);
    }

    @Override
    public void openServicePage() {
        ServiceActivity.start(this);
    }

    @Override
    public void loadMainPage() {
        // Requests the home page data with no callback; this screen does not use the result.
        MainHelper.requestMainPage(null);
    }

    @Override
    public void sharePromotion(String url, String title, String shareUrl, String shareTitle, String shareContent) {
        // Sharing needs a logged-in user.
        if (TextUtils.isEmpty(Account.getUserId())) {
            goLogin();
            return;
        }
        // The login check comes first, so a logged-out user is sent to login even when url is
        // empty.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        WebViewActivity.openShare(this, url, null, shareUrl, shareTitle, shareContent);
    }
}
