package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.collage.CollageEditActivity;
import com.pririto.custom.main.MainActivity;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.host.Photos;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Job 26: a collage, from the home page's collage icon through the picker to the saved JPEG. */
public class CollageTest extends MakingTest {

    @Test
    public void labelReplacedPhotoAndLayoutGoIntoTheSavedJpeg() throws Exception {
        List<File> photos = Photos.add("Camera", 3, 1200, 900);
        start();
        app.tap("#start_4");
        assertEquals(PickerActivity.class, app.activity().getClass());
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#gridGallery 1 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.settle(1000);
        assertEquals(CollageEditActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("海报") && app.screen().contains("多格"));
        assertShows(photos, 1, 0);

        // The poster (1200 x 1600): its title label is edited in the text editor.
        tapPage(1600, 600, 130, false);
        assertEquals("我的时光", text("#edit_text"));
        app.type("#edit_text", "春天");
        app.tap("#btn_ok");
        tapPage(1600, 600, 130, false);
        assertEquals("春天", text("#edit_text"));
        app.tap("#btn_cancel");

        // A double tap on the left photo replaces it with one picked in the picker.
        tapPage(1600, 300, 800, true);
        assertEquals(PickerActivity.class, app.activity().getClass());
        app.tap("Camera");
        app.tap("#gridGallery 2 #imgQueueMultiSelected");
        assertEquals(CollageEditActivity.class, app.activity().getClass());
        assertShows(photos, 2, 0);

        // The grid layout (1200 x 1200) takes the same photos; the JPEG is saved at its size. The
        // template bar, put away while a photo was edited, comes back with its button.
        app.tap("#img_change_template");
        app.settle(500); // the editor takes no second tap within half a second
        app.tap("多格");
        app.tap("#change_templates 0");
        assertShows(photos, 2, 0);
        app.settle(1000);
        app.tap("保存");
        File[] saved = PhotoLibrary.getCollageDir().listFiles();
        assertEquals(1, saved.length);
        assertEquals("保存成功!" + saved[0].getAbsolutePath(), toast());
        BufferedImage jpeg = ImageIO.read(saved[0]);
        assertEquals(1200, jpeg.getWidth());
        assertEquals(1200, jpeg.getHeight());
        // The picker closes with the editor.
        assertEquals(MainActivity.class, app.activity().getClass());
    }

    @Test
    public void cancelGoesBackToThePickerWithItsPhotos() throws Exception {
        Photos.add("Camera", 3, 1200, 900);
        start();
        app.tap("#start_4");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#gridGallery 1 #imgQueueMultiSelected");
        // A collage takes up to nine photos.
        assertTrue(app.screen(), app.screen().contains("添加(2/9)"));
        app.tap("#btn_titlebar_next");
        app.settle(1000);
        assertEquals(CollageEditActivity.class, app.activity().getClass());
        app.tap("取消");
        assertEquals(PickerActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("添加(2/9)"));
        assertEquals(0, PhotoLibrary.getCollageDir().listFiles().length);
    }

    @Test
    public void anArticleGetsTheSavedCollageAsAPhotoSection() throws Exception {
        Photos.add("Camera", 1, 1200, 900);
        signIn("13800000026");
        app.tap("#start_9");
        app.settle(1000);
        app.tap("写图文");
        app.settle(1000);
        assertFalse(app.screen(), app.screen().contains("#icon"));
        app.tap("拼图");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.settle(1000);
        assertEquals(CollageEditActivity.class, app.activity().getClass());
        app.tap("保存");
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        assertTrue(app.screen(), app.screen().contains("#icon"));
        assertEquals(1, PhotoLibrary.getCollageDir().listFiles().length);
    }

    /** The collage page shows photos LEFT and RIGHT (indexes into PHOTOS), left first, and no other. */
    private void assertShows(List<File> photos, int left, int right) throws Exception {
        View view = app.find("#edit_view", false);
        Bitmap page = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(page));
        // Drawn bitmaps are listed in drawing order, each with the file it was decoded from.
        String drawn = shadowOf(page).getDescription();
        int l = drawn.indexOf(photos.get(left).getName());
        int r = drawn.indexOf(photos.get(right).getName());
        assertTrue(drawn, l >= 0 && r > l && drawn.split("IMG_").length == 3);
    }

    private String text(String id) throws Exception {
        return ((TextView) app.find(id, false)).getText().toString();
    }

    /** Touches (or double-taps) the collage page, HEIGHT units high and 1200 wide, at page point X, Y. */
    private void tapPage(int height, float x, float y, boolean twice) throws Exception {
        View view = app.find("#edit_view", false);
        // The page is laid out when it is drawn, as it is on a device before any touch.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float w = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float h = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        float scale = Math.min(w / 1200, h / height);
        float vx = view.getPaddingLeft() + (w - 1200 * scale) / 2 + x * scale;
        float vy = view.getPaddingTop() + (h - height * scale) / 2 + y * scale;
        app.touch("#edit_view " + vx / view.getWidth() + " " + vy / view.getHeight() + (twice ? " twice" : ""));
    }
}
