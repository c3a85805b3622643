/*
 * Signs in with a fresh phone number and opens the account screen for each test. The nickname test
 * types 14 characters and expects both the field and the server to keep only the first 12. It then
 * expects an empty name to be refused with a toast, leaving the server value unchanged. The avatar
 * test picks a photo, then checks the upload on the server, its size and the image cache.
 */
package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.lzy.imagepicker.ui.ImageGridActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.pririto.custom.JobTest;
import com.pririto.host.Photos;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: my account (AccountActivity): the nickname, at most 12 characters, not empty; the avatar. */
public class AccountTest extends JobTest {

    @Test
    public void theNicknameIsCutToTwelveAndMayNotBeEmpty() throws Exception {
        String userId = SignIn.as(app, server, "13800000011");
        app.tap("#account_layout");
        app.tap("#layout_nickname");
        app.type("#custom_edit_text", "一二三四五六七八九十壹贰叁肆");
        // The edit field itself holds only 12 characters, checked before anything is saved.
        assertEquals(12, ((EditText) app.find("#custom_edit_text", true)).getText().length());
        app.tap("#custom_btn_ok");
        app.settle(500);
        // The server stores the nickname under the key "niname".
        assertEquals("一二三四五六七八九十壹贰", server.account(userId).get("niname").getAsString());

        app.settle(1000);
        app.tap("#layout_nickname");
        app.type("#custom_edit_text", "");
        app.tap("#custom_btn_ok");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        // The refused save must not reach the server: the earlier value is still there.
        assertEquals("一二三四五六七八九十壹贰", server.account(userId).get("niname").getAsString());
    }

    @Test
    public void theAvatarIsPickedCroppedAndUploaded() throws Exception {
        // Photos.add gives the picker a photo to show.
        Photos.add("Camera", 1, 800, 600);
        String userId = SignIn.as(app, server, "13800000012");
        app.tap("#account_layout");
        app.tap("#layout_avatar");
        // the picker asks for the photos (API 33 and up), and a person allows it
        app.tap("允许");
        app.settle(1000);
        assertEquals(ImageGridActivity.class, app.activity().getClass());
        app.tap("#list 1"); // cell 0 is the camera
        app.settle(1500);
        assertEquals(AccountActivity.class, app.activity().getClass());
        assertEquals("修改头像成功!", ShadowToast.getTextOfLatestToast());
        String face = server.account(userId).get("face").getAsString();
        assertTrue(face, face.contains("files/"));
        // the stored file is the picked photo cropped to the avatar's size
        android.graphics.Bitmap stored = android.graphics.BitmapFactory.decodeStream(new java.net.URL(face).openStream());
        // The picked photo is 800x600 but the stored file is a square of AVATAR_SIZE_PX, so
        // cropping happened before the upload.
        assertEquals(AccountActivity.AVATAR_SIZE_PX, stored.getWidth());
        assertEquals(AccountActivity.AVATAR_SIZE_PX, stored.getHeight());
        app.settle(1000);
        // A prefix match is used because the loader's memory cache keys can carry more than the
        // URL. A key starting with the new face URL shows the new avatar was loaded into the
        // cache.
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().toString(),
                ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(face)));
    }
}
