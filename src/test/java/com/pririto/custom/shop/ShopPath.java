package com.pririto.custom.shop;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pririto.custom.account.SignIn;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.host.Driver;
import com.pririto.stubserver.StubServer;

import org.robolectric.shadows.ShadowToast;


/** The shop tests' common path: the app's start, and a phone sign-in as a person makes it. */
public final class ShopPath {
    private ShopPath() {
    }

    /** Starts the app to its main screen and signs in with the phone number and the SMS code (SignIn's path). */
    public static void startSignedIn(Driver app, StubServer server, String phone) throws Exception {
        SignIn.as(app, server, phone);
    }

    /** Opens product 106 (a photo frame, no photos needed) as the home page's photo frame row does. */
    static void openFrame(Driver app) throws Exception {
        ProductDetailActivity.start(app.activity(), "product_type_goods", 106, 1061L, "商品详情", null, 0);
        app.settle(1500);
    }

    /** Taps the item of the list dialog on screen that shows this text. */
    static void chooseItem(Driver app, String text) throws Exception {
        View item = app.find(text, false);
        while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
        ListView list = (ListView) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        app.settle(300);
    }

    public static String text(Driver app, String id) throws Exception {
        return ((TextView) app.find(id, false)).getText().toString();
    }

    /** The first view of the type in the tree. */
    public static View findView(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findView(group.getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
