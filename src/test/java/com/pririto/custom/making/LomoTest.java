/*
 * Drives the polaroid flow against the stub server: a template is picked from
 * LomoTemplatesActivity's list and downloaded when its status is 0, photos are chosen in the
 * picker, the preview rows are checked, and the work is ordered. The helpers read the list's
 * adapter items and look a template's position up by number or id rather than fixing it.
 * tapTemplate's one-second settle lets each tap's screen or dialog appear before the next check.
 * The third test cuts the network to check that a template with status 1 still reaches the picker
 * and that ordering without sign-in opens the login screen.
 */
package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.lomo.LomoTemplateAdapter;
import com.pririto.custom.lomo.LomoTemplatesActivity;
import com.pririto.custom.lomo.PreviewLomoActivity;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.host.Photos;
import com.pririto.photoprint.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 27: polaroids, from the home page's product or the product page to a template, its photos, the preview and the order. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LomoTest extends MakingTest {

    @Test
    public void downloadATemplatePickPhotosAndOrder() throws Exception {
        Photos.add("Camera", 2, 1200, 900);
        signIn("13800000027");
        app.tap("#start_5");
        assertEquals(LomoTemplatesActivity.class, app.activity().getClass());
        // The server's template joins the built-in ones, not yet on the device.
        int at = indexOf("LM1001");
        TemplateItem template = templates().get(at);
        // The server's template starts at status 0; after the confirmed download the same item
        // reads 1.
        assertEquals(0, template.status);

        // Off Wi-Fi the download is asked for first; cancelled, nothing is fetched.
        tapTemplate(at);
        // The (?s) flag lets the match run across the dialog's CRLF line break, and \d+ accepts
        // any size in K.
        assertTrue(app.screen(), app.screen().matches("(?s).*模板大小为:\\d+K\r\n当前不是WiFi网络,是否下载此模板?.*"));
        app.tap("#confirm_cancel");
        // The same TemplateItem object is read again, so cancelling must leave it at 0, and the
        // later download must change this object's status for the assertion to see 1.
        assertEquals(0, template.status);
        tapTemplate(at);
        app.tap("#confirm_ok");
        // The 1.5 seconds of settle give the fetch time to finish before the status is read.
        app.settle(1500);
        assertEquals(1, template.status);

        tapTemplate(at);
        assertEquals(PickerActivity.class, app.activity().getClass());
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#gridGallery 1 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        assertEquals(PreviewLomoActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("共2张"));
        // Each row shows its photo in the template, through the clear middle of its frame.
        app.settle(1000);
        RecyclerView rows = (RecyclerView) app.find("#print_list", false);
        // Only the two rows for the two picked photos are checked;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so both
        // rows must be on screen.
        for (int i = 0; i < 2; i++) {
            ImageView row = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_icon);
            Bitmap shown = ((BitmapDrawable) row.getDrawable()).getBitmap();
            // A white centre would mean nothing shows through the frame's middle; any other colour
            // counts as the photo being drawn.
            assertNotEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }

        app.tap("下单");
        app.settle(1500);
        assertEquals(UploadingActivity.class, app.activity().getClass());
        JsonObject work = server.work(BApp.app.getAppid());
        assertEquals("pailide", work.get("productType").getAsString());
        assertEquals("LM1001", work.get("templateno").getAsString());
        assertEquals(2, work.get("photocount").getAsInt());
        // Uploaded, the work becomes an order of its two photos.
        for (int i = 0; i < 20 && !app.screen().contains("上传完成"); i++) app.settle(500);
        // After up to 20 waits of 500 ms for the done text, the work's _orderno leads to the
        // order, and its first product line must carry both photos.
        JsonObject line = server.order(server.work(BApp.app.getAppid()).get("_orderno").getAsString())
                .getAsJsonArray("products").get(0).getAsJsonObject();
        assertEquals(2, line.get("photocount").getAsInt());
    }

    @Test
    public void theProductPageStartsFromTheTemplates() throws Exception {
        Photos.add("Camera", 1, 1200, 900);
        start();
        // The full product list entry lies further down the home list, so the list is scrolled
        // until that text shows.
        scrollTo("#data_layout", "全部商品");
        app.tap("全部商品");
        app.settle(1000);
        app.tap("拍立得");
        app.settle(1500);
        app.tap("开始制作");
        assertEquals(LomoTemplatesActivity.class, app.activity().getClass());
        tapTemplate(indexOf("lomo_default_1"));
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        assertEquals(PreviewLomoActivity.class, app.activity().getClass());
    }

    @Test
    public void offlineListKeepsTheBuiltInTemplatesAndTheOrderAsksForSignIn() throws Exception {
        Photos.add("Camera", 1, 1200, 900);
        start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection when the template screen opens,
        // which is why the toast appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.tap("#start_5");
        assertEquals("无法连接到网络!", toast());
        int at = indexOf("lomo_default_1");
        // The default template already reads status 1 with no network, so tapping it skips the
        // download dialog.
        assertEquals(1, templates().get(at).status);

        // A built-in template goes straight to the photos; the order wants a signed-in user.
        tapTemplate(at);
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        assertTrue(app.screen(), app.screen().contains("共1张"));
        app.tap("下单");
        assertEquals(LoginActivity.class, app.activity().getClass());
    }

    private java.util.List<TemplateItem> templates() throws Exception {
        // Both helpers find the view again on each call, so they follow whichever list is on
        // screen at that moment.
        return ((LomoTemplateAdapter) list().getAdapter()).getItems();
    }

    private RecyclerView list() throws Exception {
        return ((PullLoadMoreRecyclerView) app.find("#data_list_layout", false)).getRecyclerView();
    }

    private int indexOf(String template) throws Exception {
        // A name matches either the number or the id, and the first match wins; templates() is
        // fetched afresh on each pass.
        for (int i = 0; i < templates().size(); i++) {
            TemplateItem t = templates().get(i);
            if (template.equals(t.getTemplateNo()) || template.equals(t.getTemplateId())) return i;
        }
        // With no match the test fails at once and names the template, so no wrong row gets
        // tapped.
        throw new AssertionError("no template " + template);
    }

    private void tapTemplate(int at) throws Exception {
        // The tap path is the list's id followed by the item's adapter position.
        app.tap("#data_list_layout " + at);
        app.settle(1000);
    }
}
