/*
 * Hosts the cart fragment in a screen that requires a logged-in user and keeps a connection to the
 * upload service, so that removing a cart item can stop its upload. onCreate reuses the fragment
 * found under its class-name tag or adds a new one, then calls requireLogin, which opens the login
 * screen for a result when Account has no user id. onActivityResult reloads the fragment's cart
 * after a successful login that left a user id, and otherwise closes the screen. bindUploadService
 * runs in onStart and unbindUploadService in onDestroy; the binder handed to the connection is
 * what cancelUpload reaches the service through, and it stays null until the connection arrives.
 */
package com.pririto.custom.cart;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.main.CartFragment;
import com.pririto.custom.upload.UploadService;
import com.pririto.photoprint.R;

public class CartActivity extends BaseActivity implements CartFragment.CartFragmentListener {

    /**
     * Request code that onActivityResult matches to tell the login result apart from results it
     * passes on to the base class.
     */
    private static final int REQUEST_LOGIN = 1;
    /**
     * Saves the service's local binder when the connection is made; cancelUpload does nothing
     * while it is still null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uploadBinder = ((UploadService.LocalBinder) service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private String accountId;
    private CartFragment cartFragment;
    private UploadService.LocalBinder uploadBinder;
    private SharedPreferences preferences;

    /**
     * A null context makes this do nothing, so callers need no check of their own.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, CartActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_LOGIN == requestCode) {
            //从登陆界面返回
            if (RESULT_OK == resultCode) {
                // The id is read again rather than trusting RESULT_OK alone: an OK result with no
                // stored user still closes the screen.
                accountId = Account.getUserId();
                if (TextUtils.isEmpty(accountId)) {
                    finish();
                } else {
                    if (cartFragment != null) {
                        cartFragment.reloadCart();
                    }
                }
            } else {
                finish();
            }
            // Returning here keeps login results away from the base class handler.
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart);
        String fragmentTag = CartFragment.class.getName();
        // Looking up by tag lets a fragment the system restored after recreation be reused instead
        // of adding a second copy.
        cartFragment = (CartFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

        // Only a found but hidden fragment is shown again; every other case adds a new one made
        // with newInstance(true) under the same tag.
        if (cartFragment != null && !cartFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().show(cartFragment).commit();
        } else {

            cartFragment = CartFragment.newInstance(true);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.cart_content, cartFragment, fragmentTag)
                    .commit();
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Asks for login right away. getLoginAccountKey repeats this check each time the fragment
        // asks for the user.
        requireLogin();
    }

    @Override
    protected void onDestroy() {
        unbindUploadService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onMessageReceived(Message msg) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public boolean isShowTitleBar() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding runs on each start; the connection callback fills uploadBinder later, not during
        // this call.
        bindUploadService(serviceConnection);
    }

    @Override
    public String getLoginAccountKey() {
        return requireLogin();
    }

    @Override
    public void onCartItemRemoved(long cartId) {
        cancelUpload(cartId);
    }

    /**
     * Does nothing when the service is not connected yet or the binder returns no service.
     */
    public void cancelUpload(long cartId) {
        if (uploadBinder != null) {
            UploadService service = uploadBinder.getService();
            if (service != null) {
                service.cancelCart(cartId);
            }
        }
    }

    public String requireLogin() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        accountId = Account.getUserId();

        // TextUtils.isEmpty treats both null and an empty id as logged out.
        if (TextUtils.isEmpty(accountId)) {
            showToast("请先登录");
            //未登录
            startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
            return null;
        } else {
            return accountId;
        }
    }
}
