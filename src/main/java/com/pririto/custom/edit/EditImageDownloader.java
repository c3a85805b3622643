package com.pririto.custom.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.edit.model.PageRenderContext;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EditImageDownloader extends BaseImageDownloader {
    /**
     * For edit assets the text after the prefix is matched against page UUIDs; for video assets it
     * is passed on as the video path.
     */
    public static final String EDIT_ASSET_PREFIX = "edit_asset://";
    public static final String VIDEO_ASSET_PREFIX = "video_asset://";

    /**
     * Shared by every render on this instance, so its bitmap map must be emptied between calls.
     */
    private PageRenderContext renderContext = new PageRenderContext(0, 0, true);

    /**
     * Used only by the list-of-models path; a value of 0 or below makes renderPaper fall back to
     * 480.
     */
    public static int defaultWidth = 0;

    public EditImageDownloader(Context context) {
        super(context);
    }

    /**
     * Lets a caller pass the page model directly; mode 1 or 2 selects the cached render path keyed
     * by templateId, and any other mode renders without it.
     */
    public static class EditAssetArgs {
        public final PaperModel model;
        public final int size;
        public final int mode;
        public final String templateId;

        public EditAssetArgs(PaperModel model, int size, int mode, String templateId) {
            this.model = model;
            this.size = size;
            this.mode = mode;
            this.templateId = templateId;
        }
    }

    /**
     * 获取指定位置的视频帧的截图
     * @param url  视频文件路径
     * @param posFraction 抽取的位置（根据视频长度的比例定位）
     */
    public static Bitmap getVideoFrame(@NonNull String url, float posFraction) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url);
            // Exactly 0 takes the first frame without reading the duration metadata.
            if (0.0f == posFraction) {
                frame = retriever.getFrameAtTime(0);
            } else {
                // Duration metadata is in milliseconds while getFrameAtTime takes microseconds,
                // hence the ×1000; e.g. 10000 ms at 0.5 gives 5,000,000 µs. Missing metadata makes
                // parseLong throw, which is caught and leaves frame null.
                long time = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                float fraction = posFraction;
                frame = retriever.getFrameAtTime((long) (time * 1000.0f * fraction));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    // Failures on release are ignored so a frame already grabbed is still
                    // returned.
                    retriever.release();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        // Any exception or null frame falls back to the mini-kind thumbnail, which can itself be
        // null.
        if (frame == null) {
            frame = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return frame;
    }

    @SuppressWarnings("SameParameterValue")
    private synchronized InputStream renderPaper(PaperModel model, int width, int mode, String templateId) throws IOException {
        // e.g. width 0 renders at 480 px, width 720 at 720 px.
        int size = width > 0 ? width : 480;
        Bitmap bitmap;
        if (2 == mode || 1 == mode) {
            // The anonymous cache reports itself as persistent, keyed by the template id.
            bitmap = PaperRenderer.renderPreview(model, renderContext, size, new BitmapCache(templateId) {
                @Override
                public boolean isPersistent() {
                    return true;
                }
            });
        } else {
            bitmap = PaperRenderer.renderPreview(model, renderContext, size);
        }

        //回收渲染时载入的图片
        for (Bitmap bmp : renderContext.getBitmaps().values()) {
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        renderContext.getBitmaps().clear();

        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            // Bytes are copied into a standalone stream so the rendered bitmap can be recycled
            // before returning.
            final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            baos.close();
            bitmap.recycle();
            return bais;
        }
        // A null render yields a null stream rather than an exception.
        return null;
    }

    /**
     * Returns null both when the thumbnail is null (after logging a warning) and when creating it
     * throws anything.
     */
    private static InputStream createVideoThumbnailStream(@NonNull String url) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                AppConstants.logWarning("Video", "bitmap null："+url);
            }
        } catch (Throwable e) {
            AppLogger.logErrorWithTrace("EditImageDownloader", "视频缩略图", e);
            return null;
        }

        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            final ByteArrayInputStream ret = new ByteArrayInputStream(baos.toByteArray());
            baos.close();
            bitmap.recycle();
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Dispatches custom schemes; a null URI, another scheme, or an edit asset whose extra is
     * neither an ArrayList nor EditAssetArgs goes to the base downloader.
     */
    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (imageUri != null) {
            if (imageUri.startsWith(EDIT_ASSET_PREFIX)) {
                if (extra instanceof ArrayList) {
                    @SuppressWarnings("unchecked")
                    ArrayList<PaperModel> paperModels = (ArrayList<PaperModel>) extra;
                    String pageId = imageUri.substring(EDIT_ASSET_PREFIX.length());
                    PaperModel pageModel = null;
                    for (PaperModel model : paperModels) {
                        if (pageId.equals(model.getUuid())) {
                            pageModel = model;
                            break;
                        }
                    }
                    // An unmatched id returns null here instead of falling back to the base class.
                    if (pageModel == null) {
                        return null;
                    }
                    // Mode 0 forces the uncached render path.
                    return renderPaper(pageModel, defaultWidth, 0, "TEMPLATE_ID_DEFAULT");
                } else if (extra instanceof EditAssetArgs) {
                    EditAssetArgs args = (EditAssetArgs) extra;
                    PaperModel pageModel = args.model;
                    return renderPaper(pageModel, args.size, args.mode, args.templateId);
                }
            } else if (imageUri.startsWith(VIDEO_ASSET_PREFIX)) {
                String url = imageUri.substring(VIDEO_ASSET_PREFIX.length());
                return createVideoThumbnailStream(url);
            }
        }

        return super.getStreamFromOtherSource(imageUri, extra);
    }

    /**
     * Passes the connection and read timeouts straight to the base downloader.
     */
    public EditImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

}
