package com.pririto.custom.making;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririto.custom.article.ArticleEditActivity;
import com.pririto.custom.edit.EditImageActivity;
import com.pririto.host.Photos;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Job 25: editing a photo. The article editor opens the photo editor on a photo section's picture;
 * its result goes back into the section. Drawn with real pixels, as uCrop's matrices need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoTest extends MakingTest {

    /** From the app's start to a new article with one photo section (the picker's first photo). */
    private void articleWithAPhoto() throws Exception {
        signIn("13800000025");
        app.tap("#start_9");
        app.settle(1000);
        app.tap("写图文");
        app.settle(1000);
        app.tap("图片");
        allow();
        app.tap("Camera");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        app.tap("#btn_titlebar_next");
        app.settle(1000);
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        app.tap("#icon");
        app.settle(1000);
        assertEquals(EditImageActivity.class, app.activity().getClass());
    }

    @Test
    public void aTurnedPhotoGoesBackIntoTheArticle() throws Exception {
        Photos.add("Camera", 1, 1200, 900);
        articleWithAPhoto();
        app.tap("旋转");
        app.settle(1000);
        app.tap("完成");
        app.settle(1000);
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        List<File> edited = editedFiles();
        assertEquals(1, edited.size());
        BufferedImage image = ImageIO.read(edited.get(0));
        assertEquals(900, image.getWidth());
        assertEquals(1200, image.getHeight());
    }

    @Test
    public void cancelKeepsReplaceSwapsDeleteRemoves() throws Exception {
        Photos.add("Camera", 1, 1200, 900);
        Photos.add("Square", 1, 1000, 1000);
        articleWithAPhoto();
        app.tap("取消");
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        assertTrue(editedFiles().isEmpty());

        // Replace: the picker's photo takes the place of the section's.
        app.tap("#icon");
        app.settle(1000);
        app.tap("更换");
        app.tap("Square");
        app.tap("#gridGallery 0 #imgQueueMultiSelected");
        assertEquals(EditImageActivity.class, app.activity().getClass());
        app.settle(1000);
        app.tap("完成");
        app.settle(1000);
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        BufferedImage image = ImageIO.read(editedFiles().get(0));
        assertEquals(image.getWidth(), image.getHeight());

        // Delete, after the confirmation: the section (with no text) goes.
        app.tap("#icon");
        app.settle(1000);
        app.tap("删除");
        assertTrue(app.screen(), app.screen().contains("确定删除此图片?"));
        app.tap("#confirm_ok");
        app.settle(1000);
        assertEquals(ArticleEditActivity.class, app.activity().getClass());
        assertFalse(app.screen(), app.screen().contains("#icon"));
    }

    /** The editor's output files ("edit." files) under the app's storage. */
    private static List<File> editedFiles() {
        List<File> found = new ArrayList<>();
        collect(RuntimeEnvironment.getApplication().getExternalFilesDir(null), found);
        return found;
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, found);
            else if (f.getName().startsWith("edit.") && f.length() > 0) found.add(f);
        }
    }
}
