/*
 * Manages locally stored image-text drafts through greenDAO. It resolves per-product draft
 * directories on disk, loads a user's drafts on a background thread, rebuilds a full ArticleModel
 * with its sections in order, deletes a draft with its sections, and merges local drafts with the
 * uploaded works list into one newest-first list. Resolved directories live in a static map shared
 * by all callers, and loadDrafts runs under a static lock. A draft whose user id is null or empty
 * is visible to any user, and loadDrafts hands such drafts over to a non-empty user id before
 * reading.
 */
package com.pririto.custom.article;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.dao.ArticleDraftDao;
import com.pririto.custom.dao.DaoSession;
import com.pririto.custom.dao.SectionModelDao;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 图文草稿本地数据管理
 */
public class ArticleDraftManager {
    private static final String TAG = "s0";

    /**
     * Holds one resolved directory per product type for the whole process. Once a type is stored
     * here, getCachedDir returns it without checking that it exists or calling mkdirs again, and
     * no entry is ever removed.
     */
    private static final Map<String, File> dirCache = new HashMap<>();

    //把旧目录中的文件复制到新目录
    private static void migrateOldDir(Context context){
        File oldDir= getDefaultDraftDir(context);
        File newDir = getCachedDir(context, "tuwen");
        // equals compares the two paths, so no copy is made when both calls resolve to the same
        // directory. A copy failure is only printed, and whatever was already copied stays in
        // place.
        if(newDir!=null && !oldDir.equals(newDir) && oldDir.exists()){
            if(!newDir.exists()){
                newDir.mkdirs();
            }
            try {
                FileUtil.copyDirectory(oldDir,newDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes sections by their own ids, then deletes the draft row by the first identifier that
     * is set: local key first, then work number, then uuid. Sections without an id are not
     * removed. A null model returns at once, and a model with none of the three identifiers only
     * logs a warning.
     */
    public static void deleteDraft(ArticleModel model, @NonNull DaoSession session)
    {
        if(model==null){
            return;
        }

        //删除章节
        List<Long> keys = new ArrayList<>();
        if(model.getDraftContents()!=null){
            for (SectionModel section : model.getDraftContents()) {
                if(section.getId()!=null){
                    keys.add(section.getId());
                }
            }
        }
        session.getSectionModelDao().deleteByKeyInTx(keys);

        //删除主稿
        AbstractDao<ArticleDraft,Long> dao = session.getArticleDraftDao();
        if(model.getLocalDbKey()!=null){
            dao.deleteByKey(model.getLocalDbKey());
        }
        else if(!TextUtils.isEmpty(model.getWorkno())){
            QueryBuilder<ArticleDraft> builder = dao.queryBuilder();
            QueryBuilder where = builder.where(ArticleDraftDao.Properties.WorkNo.eq(model.getWorkno()));
            List<ArticleDraft> list = where.build().forCurrentThread().list();
            for (ArticleDraft one : list) {
                dao.deleteByKey(one.getId());
            }
        }
        else if(!TextUtils.isEmpty(model.getUuid())) {
            QueryBuilder<ArticleDraft> builder = dao.queryBuilder();
            QueryBuilder where = builder.where(ArticleDraftDao.Properties.Uuid.eq(model.getUuid()));
            List<ArticleDraft> list = where.build().forCurrentThread().list();
            for (ArticleDraft one : list) {
                dao.deleteByKey(one.getId());
            }
        }
        else{
            AppConstants.logWarning(TAG, "清除失败!");
        }
    }

    /**
     * Builds the path without creating it. The tuwen type goes under the app's files-or-cache
     * root, falling back to the context cache when that root is null; every other type goes under
     * context.getCacheDir(). Both add a "KDCY" segment, so for a type X that isTuwenType rejects
     * the result is cache/KDCY/X/draft. That is a different place from getCachedDir's
     * cache/X/draft.
     */
    public static File getDraftDir(@NonNull Context context, @NonNull String productType) {
        File cacheDir= BApp.getFilesDirOrCache(BApp.getInstance());
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if(AppConstants.isTuwenType(productType)){
            return new File(cacheDir,"KDCY"+File.separator+"article"+File.separator+"draft");
        }
        return new File(context.getCacheDir(), "KDCY"+File.separator+productType+File.separator+"draft");
    }

    /**
     * Unlike getDraftDir, this path has no "KDCY" segment, the directory is created, and the
     * result is cached by type. The context passed on the first call for a type fixes the path for
     * the rest of the process.
     */
    public static File getCachedDir(@NonNull Context context, @NonNull String productType) {
        File cached= dirCache.get(productType);
        if(cached!=null) {
            return cached;
        }
        File cacheDir= BApp.getFilesDirOrCache(context);
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if(AppConstants.isTuwenType(productType)){
            cacheDir=new File(cacheDir, "article"+File.separator+"draft");
        }else{
            cacheDir=new File(context.getCacheDir(), productType+File.separator+"draft");
        }
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        dirCache.put(productType, cacheDir);
        return cacheDir;
    }

    /**
     * Counts drafts visible to uid (user id null, empty or equal to uid) whose work number is
     * empty. A null result or any exception gives 0.
     */
    public static int countEmptyDrafts(@NonNull DaoSession daoSession,String uid){
        try {
            QueryBuilder<ArticleDraft> queryBuilder = daoSession.getArticleDraftDao().queryBuilder();
            QueryBuilder<ArticleDraft> builder = queryBuilder.whereOr(ArticleDraftDao.Properties.UserId.isNull(), ArticleDraftDao.Properties.UserId.eq(uid), ArticleDraftDao.Properties.UserId.eq(""));
            List<ArticleDraft> list = builder.build().forCurrentThread().list();
            if(list==null){
                return 0;
            }
            int count=0;
            for (ArticleDraft draft:list) {
                if(TextUtils.isEmpty(draft.getWorkNo())){
                    ++count;
                }
            }
            return count;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Prefers the external cache when the SD card is mounted or external storage is built in.
     * getExternalCacheDir can still return null, which falls back to the internal cache. The
     * directory is not created; migrateOldDir treats this path as the old location.
     */
    @NonNull
    public static File getDefaultDraftDir(@NonNull Context context) {
        File cacheDir= (AppUtils.isSdCardMounted() || !Environment.isExternalStorageRemovable())
                ? context.getExternalCacheDir() : null;
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir.getAbsolutePath() +File.separator +"article" + File.separator +"draft");
    }

    /**
     * Always under the internal cache and created on demand; forSimilar uses it directly as a flat
     * image cache with no subfolder.
     */
    public static File getSimilarTempDir(@NonNull Context context) {
        File dir = new File(context.getCacheDir(), "KDCY"+File.separator+"similarTemp");
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Compares the given value with each draft's work number, not its uuid field; mergeWorks
     * passes an uploaded work's workno here. The first match wins, and a null list or empty value
     * returns null.
     */
    public static ArticleDraft findByUuid(List<ArticleDraft> list,String uuid) {
        if(list==null){
            return null;
        }
        if(TextUtils.isEmpty(uuid)){
            return null;
        }
        for (ArticleDraft one : list) {
            if(uuid.equals(one.getWorkNo())) {
                return one;
            }
        }
        return null;
    }

    /**
     * Serializes loadDrafts so two background loads cannot both hand over the same anonymous
     * drafts and update them at once.
     */
    private static final Object LOCK = new Object();

    private static void loadDrafts(DaoSession daoSession, String userId, final ResponseCallback<ArticleDraft> listener){
        synchronized (LOCK){
            try {
                AbstractDao<ArticleDraft,Long> dao = daoSession.getArticleDraftDao();
                //把未登录->登录
                if(!TextUtils.isEmpty(userId)){
                    // Anonymous drafts are given userId and saved before the read below. After
                    // that, the null/empty part of the read only picks up drafts created in the
                    // meantime. With an empty userId this step is skipped and the read returns
                    // only anonymous drafts.
                    List<ArticleDraft> list=dao.queryBuilder().whereOr(ArticleDraftDao.Properties.UserId.isNull(),
                            ArticleDraftDao.Properties.UserId.eq("")).build().forCurrentThread().list();
                    if(list!=null && list.size()>0){
                        for (ArticleDraft one : list) {
                            one.setUserId(userId);
                        }
                        dao.updateInTx(list);
                    }
                }

                QueryBuilder<ArticleDraft> qb = dao.queryBuilder();
                QueryBuilder where = qb.whereOr(ArticleDraftDao.Properties.UserId.isNull(),
                        ArticleDraftDao.Properties.UserId.eq(userId),
                        ArticleDraftDao.Properties.UserId.eq(""));
                List<ArticleDraft> list=where.build().forCurrentThread().list();
                // Runs on the worker thread started by loadDraftsAsync, not the main thread. Any
                // exception is reported as onError with code 1.
                listener.onListSuccess(list);
            }catch (Exception e){
                e.printStackTrace();
                listener.onError(1, e.getMessage());
            }
        }
    }

    /**
     * Ascending by sort index: indices 2 and 5 give -3, so the section with 2 comes first.
     */
    private static int compareByOrder(SectionModel s1,SectionModel s2){
        return s1.getSortIndex()-s2.getSortIndex();
    }

    /**
     * Returns null for a null key or session, or when no draft row has that key. Otherwise it
     * copies the draft into a new ArticleModel and replaces its section list with every row whose
     * ArticleId equals the draft id.
     */
    public static ArticleModel loadArticle(Long key,DaoSession daoSession){
        if(key==null || daoSession==null){
            return null;
        }
        AbstractDao<ArticleDraft,Long> draftDao = daoSession.getArticleDraftDao();
        ArticleDraft draft= draftDao.load(key);
        if(draft==null){
            return null;
        }
        AbstractDao<SectionModel,Long> sectionDao = daoSession.getSectionModelDao();
        QueryBuilder<SectionModel> builder = sectionDao.queryBuilder();
        QueryBuilder where = builder.where(SectionModelDao.Properties.ArticleId.eq(draft.getId()));
        List<SectionModel> list =where.build().forCurrentThread().list();

        ArticleModel model=new ArticleModel().copyFrom(draft);
        if(model.getDraftContents()==null){
            model.setDraftContents(new ArrayList<>());
        }
        model.getDraftContents().clear();
        if(list!=null && !list.isEmpty()){
            // Stamps the draft's work number onto each section when the draft has one, so the
            // sections carry it even if they were stored without it.
            if(!TextUtils.isEmpty(draft.getWorkNo())){
                for (SectionModel one : list) {
                    one.setWorkNo(draft.getWorkNo());
                }
            }
            model.getDraftContents().addAll(list);
        }
        //按照order排序
        Collections.sort(model.getDraftContents(), (f,f1)->compareByOrder(f, f1));
        return model;
    }

    /**
     * Sends onEmpty first. Results then arrive from a worker thread through onListSuccess or
     * onError. A null DaoSession, or a failure to start the thread, is reported right away as
     * onError with code 1.
     */
    public static void loadDraftsAsync(@NonNull Activity activity, String userId, @NonNull final ResponseCallback<ArticleDraft> listener){
        listener.onEmpty();
        DaoSession daoSession = ((BApp) activity.getApplication()).getDaoSession();
        if(daoSession==null){
            listener.onError(1, "初始化失败!");
            return;
        }
        try {
            new Thread(() -> loadDrafts(daoSession, userId, listener)).start();
        }catch (Exception e){
            e.printStackTrace();
            listener.onError(1, e.getMessage());
        }
    }

    /**
     * 按创建时间先后按时间倒序
     * @param <T>
     */
    public static class TimeComparator<T extends WorksItem> implements Comparator<T> {
        /**
         * Parses each createtime with StringUtils.dateFormat; an empty or unparseable time counts
         * as 0, so such items sort last. Long.compare(time2, time1) puts newer first: times 1000
         * and 2000 give a positive result, so the second item comes before the first.
         */
        @Override
        public int compare(WorksItem finishedWorks1, WorksItem finishedWorks2) {
            long time1=0;
            long time2=0;
            if(!TextUtils.isEmpty(finishedWorks1.getCreatetime())) {
                try {
                    time1 = StringUtils.dateFormat.parse(finishedWorks1.getCreatetime()).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(!TextUtils.isEmpty(finishedWorks2.getCreatetime())){
                try {
                    time2 = StringUtils.dateFormat.parse(finishedWorks2.getCreatetime()).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return Long.compare(time2, time1);
        }
    }

    /**
     * Returns null only when both lists are null. With one list null, the other is converted if
     * needed and sorted. With both present, each uploaded item whose workno matches a local
     * draft's work number takes that draft's local key, title, description and cover keys. Drafts
     * left unmatched are appended as new tuwen items. For example, uploaded [A with workno 7] and
     * local [d1 with work number 7, d2 with none] give A carrying d1's title plus a new item for
     * d2, sorted newest first.
     */
    public static List<WorksItem> mergeWorks(List<WorksItem> uploadedList,List<ArticleDraft> localList){
        if(localList==null && uploadedList==null){
            return null;
        }
        if(localList==null){
            ArrayList<WorksItem> merged=new ArrayList<>(uploadedList);
            Collections.sort(merged, new TimeComparator<>());
            return merged;
        }
        if(uploadedList==null){
            ArrayList<WorksItem> merged=new ArrayList<>();
            for (ArticleDraft one : localList) {
                WorksItem worksItem=new WorksItem();
                worksItem.setLocalCover(one.getLocalCover());
                worksItem.setLocalDbKey(one.getId());
                worksItem.setTitle(one.getTitle());
                worksItem.setDesc(one.getDesc());
                worksItem.setWorkno(one.getWorkNo());
                worksItem.setCreatetime(one.getCreatetime());
                worksItem.setCoverpic(one.getCoverpic());
                worksItem.setCoverOriginPic(one.getCoverOriginPic());
                worksItem.setCoverOssKey(one.getCoverOssKey());
                worksItem.setCoverOrigOssKey(one.getCoverOrigOssKey());
                worksItem.setProductType("tuwen");
                merged.add(worksItem);
            }
            Collections.sort(merged, new TimeComparator<>());
            return merged;
        }
        //合并
        ArrayList<ArticleDraft> draftList = new ArrayList<>(localList);
        ArrayList<WorksItem> merged=new ArrayList<>();
        for (WorksItem one : uploadedList) {
            ArticleDraft matched= findByUuid(localList,one.getWorkno());
            if(matched!=null){
                one.setLocalCover(matched.getLocalCover());
                one.setLocalDbKey(matched.getId());
                one.setTitle(matched.getTitle());
                one.setDesc(matched.getDesc());
                // The local cover picture replaces the server one only when it is set. Workno and
                // createtime keep their uploaded values, and the uploaded items are changed in
                // place rather than copied.
                if(!TextUtils.isEmpty(matched.getCoverpic())){
                    one.setCoverpic(matched.getCoverpic());
                }
                one.setCoverOssKey(matched.getCoverOssKey());
                one.setCoverOrigOssKey(matched.getCoverOrigOssKey());

                draftList.remove(matched);
            }
            merged.add(one);
        }
        //处理剩余的本地部分
        for (ArticleDraft one : draftList) {
            WorksItem worksItem=new WorksItem();
            worksItem.setLocalCover(one.getLocalCover());
            worksItem.setLocalDbKey(one.getId());
            worksItem.setTitle(one.getTitle());
            worksItem.setDesc(one.getDesc());
            worksItem.setWorkno(one.getWorkNo());
            worksItem.setCreatetime(one.getCreatetime());
            worksItem.setCoverpic(one.getCoverpic());
            worksItem.setCoverOriginPic(one.getCoverOriginPic());
            worksItem.setCoverOssKey(one.getCoverOssKey());
            worksItem.setCoverOrigOssKey(one.getCoverOrigOssKey());

            worksItem.setProductType("tuwen");
            merged.add(worksItem);
        }
        //按创建时间排序
        Collections.sort(merged, new TimeComparator<>());
        return merged;
    }
}
