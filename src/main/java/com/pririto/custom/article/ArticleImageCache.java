/*
 * Prepares an article's images on disk. Local files are scaled and re-encoded as JPEG (GIFs and
 * undecodable files are copied unchanged), and remote URLs are downloaded; each result is stored
 * in one directory under a name hashed from its source, so a later run finds it and skips the
 * work. startAsync runs processAll on a new thread, which handles local paths first and downloads
 * second. Both phases report through one listener with a shared progress counter and stop at the
 * first failure. Scaled and downloaded images are written to a ".tmp" sibling and renamed into
 * place only on success.
 */
package com.pririto.custom.article;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 缓存图文图片
 */
public class ArticleImageCache {
    private static final String TAG="p0";
    private static final String TEMP_SUFFIX=".tmp";

    /**
     * Root of this cache: every cached name resolves inside it, and clearCache removes it as a
     * whole.
     */
    private final File dir;

    /**
     * onStart, onProgress and the final callback of a run come from the worker thread. getCover
     * also reports a missing source through onError, outside any run.
     */
    public interface ImageCacheListener
    {
        void onStart();

        /**
         * 进度回调
         * @param numFinished 进度
         * @param totalCount 总数
         * @param path 存储路径
         * @param url 原图路径或网址
         */
        void onProgress(int numFinished, int totalCount, String path, String url);

        void onComplete();

        void onError(String url, String msg);
    }

    /**
     * url may also be a plain local path for getFile. When md5 is non-empty, the downloaded bytes
     * must match it, ignoring case, or the file is thrown away.
     */
    public static class ImageRequest
    {
        String url;
        String md5;//原图md5

        public ImageRequest(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }
    }

    /**
     * Bounds passed to decodeScaled for local images; setMaxSize changes them for later runs, and
     * covers use their own 375 by 750 instead.
     */
    private int maxWidth = 2200;
    private int maxHeight = 1200;
    /**
     * 2M
     */
    private static final int MAX_SIZE =2 * 1024 * 1024;

    /**
     * One quality setting shared by scaled images and covers.
     */
    private static final int JPEG_QUALITY=85;

    /**
     * An empty subDir uses root itself. The directory is created here, before any image is
     * written.
     */
    public ArticleImageCache(File root, @Nullable String subDir) {
        if(TextUtils.isEmpty(subDir)){
            this.dir = root;
        }else {
            this.dir = new File(root, subDir);
        }
        if(!this.dir.exists()){
            this.dir.mkdirs();
        }
    }

    /**
     * Handles only http and https; any other scheme, or an empty url, returns false without a
     * request. execute() runs the call synchronously and blocks the calling thread, here the
     * worker started by startAsync.
     */
    private boolean downloadFile(String url,File localFile,String md5){
        if(!TextUtils.isEmpty(url)){
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(url);
            if(ImageDownloader.Scheme.HTTP==scheme || ImageDownloader.Scheme.HTTPS==scheme){
                try {
                    Retrofit retrofit = new Retrofit.Builder().baseUrl("https://api.app-service.example/")
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(OkHttpUtil.getClient())
                            .build();

                    ApiService api=retrofit.create(ApiService.class);
                    Response<ResponseBody> response=api.getBookPkg(url).execute();
                    if(response.isSuccessful()){
                        // The body goes to a temp file, is checked against md5 when one is given,
                        // and only then is renamed. A partial or mismatched download therefore
                        // never sits under the final name that downloadAll treats as a cache hit.
                        File tempFile = new File(localFile.getAbsolutePath() + TEMP_SUFFIX);
                        if(tempFile.exists()){
                            tempFile.delete();
                        }
                        boolean ret= OkHttpUtil.writeBodyToFile(response.body(), tempFile);
                        if(!ret){
                            return false;
                        }
                        if(!TextUtils.isEmpty(md5)){
                            String fileMd5=HashUtil.getFileMd5(tempFile);
                            if(!md5.equalsIgnoreCase(fileMd5)){
                                AppConstants.logVerbose(TAG, "file MD5 error!");
                                tempFile.delete();
                                return false;
                            }
                        }
                        // If the rename fails, the temp file is deleted and false is returned, so
                        // the next run downloads again.
                        if(tempFile.renameTo(localFile)){
                            return true;
                        }
                        else{
                            //如果重命名失败，删除文件
                            tempFile.delete();
                        }
                    }
                } catch (IOException e) {
                    AppLogger.printThrowable(e);
                }
            }
        }
        return false;
    }

    /**
     * The same source always maps to the same name, which is what lets the exists checks act as a
     * cache. Every empty source shares the fixed name "temp".
     */
    private String toFileName(@NonNull String url){
        return TextUtils.isEmpty(url)? "temp" : HashUtil.digest(url);
    }

    /**
     * The "cover." prefix keeps a path's cover apart from the processed image of the same path,
     * which uses the bare digest.
     */
    private String coverName(@NonNull String localPath){
        return "cover." + toFileName(localPath);
    }

    /**
     * The subfolder is the first 10 characters of the digest of cacheName. When cacheName is empty
     * it is "temp", so all unnamed articles share one folder.
     */
    public static ArticleImageCache forArticle(@NonNull Context context,String cacheName) {
        File dir= ArticleDraftManager.getDraftDir(context, "tuwen");
        if(!dir.exists()){
            dir.mkdirs();
        }
        String key="temp";
        if(!TextUtils.isEmpty(cacheName)){
            String md5= HashUtil.digest(cacheName);
            key=md5.substring(0,10);
        }
        return new ArticleImageCache(dir, key);
    }

    public static ArticleImageCache forSimilar(@NonNull Context context) {
        File dir= ArticleDraftManager.getSimilarTempDir(context);
        return new ArticleImageCache(dir, null);
    }

    /**
     * Reset at the start of each run. doneCount keeps counting across both phases: 3 local and 2
     * remote images give a total of 5, and the downloads report as 4 and 5.
     */
    private int doneCount;
    private int totalCount;
    private ImageCacheListener listener;

    public void setListener(ImageCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the worker thread. Counters are reset per run. After a failure in processPaths or
     * downloadAll it returns without onComplete, because onError has already been sent.
     */
    private void processAll(List<String> originImages,List<ImageRequest> remoteImages){
        try {
            doneCount=0;
            totalCount=0;
            // A null list counts as zero images.
            if(originImages!=null){
                totalCount+=originImages.size();
            }
            if(remoteImages!=null){
                totalCount+=remoteImages.size();
            }

            if(listener!=null){
                listener.onStart();
            }

            if(!processPaths(originImages)){
                return;
            }

            if(!downloadAll(remoteImages)){
                return;
            }

            if(listener!=null){
                listener.onComplete();
            }
        }catch (Exception e){
            AppLogger.printThrowable(e);
            if(listener!=null){
                listener.onError(null, e.getMessage());
            }
        }
    }

    /**
     * Public, so it can also run on the caller's thread. A target that already exists counts as
     * done without reprocessing. A missing source or failed processing sends onError and returns
     * false at that image, leaving earlier results cached. A null or empty list returns true.
     */
    public boolean processPaths(List<String> originImages){
        if(originImages!=null && !originImages.isEmpty()){
            for (String path:originImages) {
                boolean processed=false;
                if(!TextUtils.isEmpty(path) && new File(path).exists()) {
                    String name=toFileName(path);
                    File dstFile = new File(dir, name);
                    if(dstFile.exists()){
                        processed=true;
                    }else{
                        File file=processImage(path, dstFile);
                        // Both checks are needed: a non-null return alone is not trusted unless
                        // the target is actually on disk.
                        if(file!=null && dstFile.exists()) {
                            processed=true;
                        }
                    }
                    if(!processed){
                        AppLogger.logError(TAG, "图片处理或缓存失败!");
                        if(listener!=null){
                            listener.onError(path, "图片处理或缓存失败!");
                        }
                        return false;
                    }else{
                        if(listener!=null){
                            listener.onProgress(++doneCount,totalCount,dstFile.getAbsolutePath(), path);
                        }
                    }
                }else{
                    AppLogger.logError(TAG, "图片文件不存在!");
                    if(listener!=null){
                        listener.onError(path, "图片不存在");
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The network is checked only on a cache miss, so a fully cached set completes offline.
     * Success is judged by whether the target file exists, not by downloadFile's return value. A
     * null request or empty url stops the run, reported with url "" when the request is null.
     */
    private boolean downloadAll(List<ImageRequest> remoteImages){
        if(remoteImages!=null && !remoteImages.isEmpty()){
            for (ImageRequest req:remoteImages) {
                boolean downloaded=false;
                if(req!=null && !TextUtils.isEmpty(req.url)) {
                    String name=toFileName(req.url);
                    File dstFile = new File(dir, name);
                    //第一重：文件缓存命中
                    if(dstFile.exists()){
                        downloaded=true;
                    }
                    else
                    {
                        if(!BApp.isNetworkAvailable()){
                            if(listener!=null){
                                listener.onError(req.url, "无法连接到网络");
                            }
                            return false;
                        }
                        downloadFile(req.url,dstFile, req.md5);
                        if(dstFile.exists()){
                            downloaded=true;
                        }
                    }

                    if(!downloaded){
                        if(listener!=null){
                            listener.onError(req.url, "图片下载失败");
                        }
                        return false;
                    }else{
                        if(listener!=null){
                            listener.onProgress(++doneCount,totalCount,dstFile.getAbsolutePath(), req.url);
                        }
                    }
                }else{
                    if(listener!=null){
                        listener.onError(req==null? "" : req.url, "图片不存在");
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public void start(List<String> originImages,List<ImageRequest> remoteImages){
        startAsync(originImages, remoteImages, false);
    }

    /**
     * Returns at once: each call starts its own thread running processAll, and results arrive
     * through the listener. Only a failure to start the thread is reported here.
     */
    public void startAsync(List<String> originImages,List<ImageRequest> remoteImages,boolean sync){
        try {
            new Thread(() -> processAll(originImages, remoteImages)).start();
        }catch (Exception e){
            AppLogger.printThrowable(e);
            if(listener!=null){
                listener.onError(null, e.getMessage());
            }
        }
    }

    /**
     * Deletes the cached files through FileUtil. Before writing, scaleImage and scaleAndSave
     * create the target's parent directory when it is missing.
     */
    public void clearCache(){
        if(dir!=null){
            FileUtil.deleteFile(dir);
        }
    }

    public File getDir() {
        return dir;
    }

    /**
     * Returns where a URL or local path would be cached, whether or not that file exists; empty
     * input gives null.
     */
    public File getFile(String url){
        if(TextUtils.isEmpty(url)){
            return null;
        }
        return new File(dir, toFileName(url));
    }
    /**
     * @param localFile 原图
     */
    File processImage(String localFile,File dstFile){
        return scaleImage(localFile, dstFile, maxWidth, maxHeight, MAX_SIZE);
    }

    /**
     * GIFs are detected either through getImageInfo or through a bounds-only decode confirmed by
     * isGifFile, and copied byte for byte so they are not re-encoded as JPEG. For HEIC or WebP,
     * when decodeScaled fails, decodeSampled is tried with bounds chosen by orientation. With the
     * defaults, a portrait 1000x3000 image gets 1200 and 1200, a landscape one gets 2200 and 2200,
     * and a square one gets 2200 and 1200.
     */
    File scaleImage(String localFile,File dstFile,int width,int height,long maxSize){
        try{
            Bitmap bitmap=null;
            BitmapUtils.ImageInfo info=null;
            if(AppUtils.shouldDetectMime()){
                info= BitmapUtils.getImageInfo(localFile);
                if(info!=null) {
                    if (info.isGif) {
                        FileUtil.copyFile(new File(localFile), dstFile);
                        return dstFile.exists() ? dstFile : null;
                    }
                }
            } else {
                //1.第一重判断：是否是gif
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localFile, options); // 读取图片数据（仅获取宽高）
                String mimeType = options.outMimeType;
                AppLogger.logDebug(TAG, "图片类型：" + mimeType);
                final boolean isGif = "image/gif".equals(mimeType);
                if(isGif){
                    if(FileUtil.isGifFile(localFile)){
                        FileUtil.copyFile(new File(localFile), dstFile);
                        return dstFile.exists()? dstFile : null;
                    }
                }
            }

            if(bitmap==null) {
                bitmap = BitmapUtils.decodeScaled(localFile, width, height, maxSize);
                //HEIC、WEBP 解码失败时再按采样方式解码一次
                if(bitmap==null && info!=null && Asset.isHeicOrWebp(info.mimeType)){
                    bitmap = BitmapUtils.decodeSampled(localFile,
                            info.height>info.width? height : width,
                            info.width<=info.height? height : width, false,true);
                }
            }

            // A file no decoder could read is copied unchanged, so the run can still go on.
            if(bitmap==null){
                FileUtil.copyFile(new File(localFile), dstFile);
                return dstFile.exists()? dstFile : null;
            }

            final File tempFile = new File(dstFile.getAbsolutePath() + TEMP_SUFFIX);
            if(!tempFile.getParentFile().exists()){
                tempFile.getParentFile().mkdirs();
            }

            if(tempFile.exists()){
                tempFile.delete();
            }

            boolean ok = false;
            // The stream is closed by try-with-resources, and the bitmap is recycled right after
            // compress. If compress throws, ok stays false and the temp file is deleted below.
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                ok = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);

                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }

            } catch (Exception e) {
                AppLogger.printThrowable(e);
            }

            //重命名
            if(ok && tempFile.renameTo(dstFile)){
                return dstFile;
            }
            else{
                //如果重命名失败，删除文件
                tempFile.delete();
            }
            return null;
        }catch (Exception e){
            AppLogger.printThrowable(e);
            return null;
        }
    }

    /**
     * An existing cover is returned as is, whatever scaled says, so a cover first made unscaled
     * stays unscaled. Otherwise scaled picks scaleAndSave over a plain copy. A missing source
     * sends onError and returns null.
     */
    public File getCover(String img,boolean scaled){
        File cover;
        if(!TextUtils.isEmpty(img) && new File(img).exists()) {
            String name=coverName(img);
            cover = new File(dir, name);
            if(cover.exists()){
                return cover;
            }else{
                if(scaled) {
                    cover=scaleAndSave(img,cover);
                }
                else{
                    try {
                        FileUtil.copyFile(new File(img), cover);
                        cover=cover.exists()? cover : null;
                    }catch (Exception e){
                        AppLogger.printThrowable(e);
                        cover=null;
                    }
                }
                if (cover != null && cover.exists()) {
                    return cover;
                }
                else{
                    return null;
                }
            }
        }else{
            if(listener!=null){
                listener.onError(img, "图片不存在");
            }
            return null;
        }
    }

    /**
     * Decodes down to 375 by 750 and rotates when BitmapUtils reports that the file needs it.
     * After that it follows the same copy fallback and temp-then-rename steps as scaleImage.
     */
    private static File scaleAndSave(String path, File dstFile) {
        try{
            Bitmap bitmap= BitmapUtils.decodeSampled(path,375,750,true, true);
            if(BitmapUtils.needsRotation(path) && bitmap!=null){
                bitmap=BitmapUtils.rotateBitmap(bitmap,true);
            }
            if(bitmap==null){
                FileUtil.copyFile(new File(path), dstFile);
                return dstFile.exists()? dstFile : null;
            }

            //保存
            final File mFileTemp = new File(dstFile.getAbsolutePath() + TEMP_SUFFIX);
            if(!mFileTemp.getParentFile().exists()){
                mFileTemp.getParentFile().mkdirs();
            }

            if(mFileTemp.exists()){
                mFileTemp.delete();
            }

            boolean ok = false;
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mFileTemp))) {
                ok = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);

                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }

            } catch (Exception e) {
                AppLogger.printThrowable(e);
            }

            //重命名
            if(ok && mFileTemp.renameTo(dstFile)){
                return dstFile;
            }
            else{
                //如果重命名失败，删除文件
                mFileTemp.delete();
            }
            return null;

        }catch (Exception e){
            AppLogger.printThrowable(e);
            return null;
        }
    }

    /**
     * Returns this so calls can be chained; the 2 MiB cap does not change. Files already cached
     * are not rescaled, because the cached names do not include the size.
     */
    public ArticleImageCache setMaxSize(int maxWidth,int maxHeight){
        this.maxWidth=maxWidth;
        this.maxHeight=maxHeight;
        return this;
    }

}
