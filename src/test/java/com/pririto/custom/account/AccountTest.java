package com.pririto.custom.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.lzy.imagepicker.ui.ImageGridActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.making.Photos;

import com.pririto.custom.JobTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 4: my account (AccountActivity): the nickname, at most 12 characters, not empty; the avatar. */
public class AccountTest extends JobTest {

    @Test
    public void theNicknameIsCutToTwelveAndMayNotBeEmpty() throws Exception {
        String userId = SignIn.as(app, server, "13800000011");
        app.tap("#account_layout");
        app.tap("#layout_nickname");
        app.type("#custom_edit_text", "一二三四五六七八九十壹贰叁肆");
        assertEquals(12, ((EditText) app.find("#custom_edit_text", true)).getText().length());
        app.tap("#custom_btn_ok");
        app.settle(500);
        assertEquals("一二三四五六七八九十壹贰", server.account(userId).get("niname").getAsString());

        app.settle(1000);
        app.tap("#layout_nickname");
        app.type("#custom_edit_text", "");
        app.tap("#custom_btn_ok");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("一二三四五六七八九十壹贰", server.account(userId).get("niname").getAsString());
    }

    @Test
    public void theAvatarIsPickedCroppedAndUploaded() throws Exception {
        Photos.install();
        Photos.add("Camera", 1, 800, 600);
        String userId = SignIn.as(app, server, "13800000012");
        app.tap("#account_layout");
        // the picker asks for the photos (API 33 and up), and a person allows it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        app.tap("#layout_avatar");
        app.settle(1000);
        assertEquals(ImageGridActivity.class, app.activity().getClass());
        GridView grid = grid(app.activity().findViewById(android.R.id.content));
        assertEquals(app.screen(), 2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1); // cell 0 is the camera
        app.settle(1500);
        assertEquals(AccountActivity.class, app.activity().getClass());
        assertEquals("修改头像成功!", ShadowToast.getTextOfLatestToast());
        String face = server.account(userId).get("face").getAsString();
        assertTrue(face, face.contains("files/"));
        // the stored file is the picked photo cropped to the avatar's size
        android.graphics.Bitmap stored = android.graphics.BitmapFactory.decodeStream(new java.net.URL(face).openStream());
        assertEquals(AccountActivity.AVATAR_SIZE_PX, stored.getWidth());
        assertEquals(AccountActivity.AVATAR_SIZE_PX, stored.getHeight());
        app.settle(1000);
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().toString(),
                ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(face)));
    }

    private static GridView grid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
