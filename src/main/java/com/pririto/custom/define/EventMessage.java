/*
 * Carries an action string plus an optional target, tag, data payload and integer status through
 * the default EventBus. The static post helpers drop a null message or action and otherwise post
 * to EventBus.getDefault(), which hands the message to registered subscribers. Setters return
 * this, so a message can be built in one chain before posting. EventType gathers the action
 * strings and, as a StringDef, lets lint flag raw strings passed where an EventType argument is
 * expected.
 */
package com.pririto.custom.define;

import androidx.annotation.StringDef;

import org.greenrobot.eventbus.EventBus;

public class EventMessage {
    private String action;
    /**
     * Set only by the three-argument constructor; every other constructor leaves it at 0.
     */
    private long timestamp;

    private String target;
    private String tag;
    private Object data;
    /**
     * Defaults to 0, which isSuccess reads as success. Messages built without a status therefore
     * count as successful.
     */
    private int status;

    /**
     * Bare notification: only the action is set, and target, tag and data stay null.
     */
    public EventMessage(String action) {
        this.action = action;
    }

    public EventMessage(String action, String target, long timestamp) {
        this.action = action;
        this.target = target;
        this.timestamp = timestamp;
    }

    public EventMessage(String action, Object data) {
        this.action = action;
        this.data = data;
    }

    /**
     * Form used to report a result. A nonzero status marks a failure for isSuccess, and tag lets
     * subscribers tell apart the requests that share one action.
     */
    public EventMessage(String action, Object data, int status, String tag) {
        this.action = action;
        this.data = data;
        this.status = status;
        this.tag = tag;
    }

    /**
     * A null message is ignored rather than posted. Otherwise it is delivered to whatever
     * subscribers EventBus has registered for this type.
     */
    public static void postEvent(EventMessage e) {
        if (e == null) {
            return;
        }
        EventBus.getDefault().post(e);
    }

    /**
     * The EventType annotation is checked only by lint; at run time any string is accepted, and
     * null is the only value filtered out.
     */
    public static void postAction(@EventType String action) {
        if (action == null) {
            return;
        }
        EventBus.getDefault().post(new EventMessage(action));
    }

    /**
     * Data may be null here. Subscribers can test that with hasData.
     */
    public static void postActionWithData(@EventType String action, Object data) {
        if (action == null) {
            return;
        }
        EventBus.getDefault().post(new EventMessage(action, data));
    }

    public String getAction() {
        return action;
    }

    /**
     * Setters return the same instance rather than a copy, so a posted message changed later is
     * changed for every holder of it.
     */
    public EventMessage setAction(String action) {
        this.action = action;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTag() {
        return tag;
    }

    public Object getData() {
        return data;
    }

    public boolean hasData() {
        return data != null;
    }

    public int getStatus() {
        return status;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Only 0 counts as success. For example, status 1 or -1 both report failure.
     */
    public boolean isSuccess() {
        return status == 0;
    }

    public EventMessage setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public EventMessage setData(Object data) {
        this.data = data;
        return this;
    }

    public EventMessage setTarget(String target) {
        this.target = target;
        return this;
    }

    @StringDef({EventType.killProcess, EventType.cartUpdate, EventType.addCart, EventType.addOrder, EventType.testMessage,

            EventType.userInfoChanged, EventType.userChanged, EventType.groupInfoChanged, EventType.authorInfo, EventType.authorizationFailed, EventType.shareReport,
            EventType.favoriteWorks, EventType.favoriteTemplate,
            EventType.favoriteTemplateUpdated, EventType.favoriteTemplateUpdatedFail,
            EventType.favoriteMusic, EventType.favoriteMusicUpdated,
            EventType.favoriteMusicUpdatedFail, EventType.contributeSuccess,
            EventType.similarCreated, EventType.walletMessageTip,
            EventType.similarSync, EventType.messageCountUpdate, EventType.registerPush,

            EventType.agreeComplete, EventType.wePaySuccess, EventType.wePayFail, EventType.wePayCancel,
            EventType.localTemplateUpdated,
            EventType.articleWorksCreate, EventType.articleDraftUpdated, EventType.articleDraftSaved, EventType.articleDraftDeleted,
            EventType.collageCreated, EventType.collageUpdated, EventType.collageDeleted,
            EventType.lomoCreated, EventType.lomoUpdated, EventType.lomoDeleted,
            EventType.bookWorksCreate, EventType.bookWorksCoverChanged,
            EventType.albumWorksCreate, EventType.albumWorksUpdated,
            EventType.articleWorksDeleted,
            EventType.bookWorksDeleted, EventType.albumWorksDeleted, EventType.cardWorksDeleted,
            EventType.articleWorksSettingChanged,
            EventType.bookWorksEdit,
            EventType.albumWorksSettingChanged,
            EventType.textAlbumCreated, EventType.textAlbumUpdated, EventType.textAlbumDeleted,
            EventType.textAlbumWorksSettingChanged,
            EventType.mvAlbumCreated, EventType.mvAlbumUpdated, EventType.mvAlbumDeleted,
            EventType.mvAlbumWorksSettingChanged,
            EventType.templateDownload,
            EventType.rewardCountUpdated,
            EventType.eCardContentUpdate, EventType.eWebContentUpdate,
            EventType.eCardStateUpdate, EventType.workComment, EventType.mainDataUpdated, EventType.mainDataUpdateFailed,
    })
    public  @interface EventType {
        // Each value is the constant's name with its first letter capitalized, as in killProcess
        // becoming KillProcess.
        String killProcess = "KillProcess";
        String testMessage = "TestMessage";

        String cartUpdate = "CartUpdate";
        /**
         * 纪念册的作品编辑保存后，通知纪念册列表刷新
         */
        String bookWorksCreate = "BookWorksCreate";
        String bookWorksCoverChanged = "BookWorksCoverChanged";
        String bookWorksEdit = "BookWorksEdit";
        String bookWorksDeleted = "BookWorksDeleted";
        /**
         * 图集的作品编辑保存后，通知图集列表刷新
         */
        String albumWorksCreate = "AlbumWorksCreate";
        String albumWorksUpdated = "AlbumWorksUpdated";
        String albumWorksDeleted = "AlbumWorksDeleted";

        /**
         * 模板名片部作品删除
         */
        String cardWorksDeleted = "CardWorksDeleted";

        // Article and collage actions follow the same Created/Saved/Updated/Deleted naming used by
        // the other work kinds below.
        String articleWorksCreate = "ArticleWorksCreate";
        String articleDraftSaved = "ArticleDraftSaved";
        String collageCreated = "CollageCreated";
        String collageUpdated = "CollageUpdated";
        String collageDeleted = "CollageDeleted";

        String articleDraftUpdated = "ArticleDraftUpdated";
        String articleDraftDeleted = "ArticleDraftDeleted";

        String articleWorksDeleted = "ArticleWorksDeleted";

        /**
         * 文章的属性（权限）设置后
         */
        String articleWorksSettingChanged = "ArticleWorksSettingChanged";

        /**
         * 图集的属性（权限）设置后
         */
        String albumWorksSettingChanged = "AlbumWorksSettingChanged";

        // Lomo actions form a Created, Updated, Deleted set like collages.
        String lomoCreated = "LomoCreated";
        String lomoUpdated = "LomoUpdated";
        String lomoDeleted = "LomoDeleted";

        /**
         * 模板下载完成
         */
        String templateDownload = "TemplateDownload";

        // Text albums and mv albums each add a SettingChanged action next to Created, Updated and
        // Deleted, matching the article and album settings actions above.
        String textAlbumCreated = "TextAlbumCreated";
        String textAlbumUpdated = "TextAlbumUpdated";
        String textAlbumDeleted = "TextAlbumDeleted";
        String textAlbumWorksSettingChanged = "TextAlbumWorksSettingChanged";

        String mvAlbumCreated = "MvAlbumCreated";
        String mvAlbumUpdated = "MvAlbumUpdated";
        String mvAlbumDeleted = "MvAlbumDeleted";
        String mvAlbumWorksSettingChanged = "MvAlbumWorksSettingChanged";

        String rewardCountUpdated = "RewardCountUpdated";

        String localTemplateUpdated = "LocalTemplateUpdated";
        /**
         * 微信支付成功
         */
        String wePaySuccess = "WePaySuccess";
        String wePayCancel = "WePayCancel";
        String wePayFail = "WePayFail";
        String agreeComplete = "AgreeComplete";

        // Account-related actions, covering changes to the user, group and author and the message
        // count.
        String shareReport = "ShareReport";
        String userInfoChanged = "UserInfoChanged";
        String groupInfoChanged = "GroupInfoChanged";
        String userChanged = "UserChanged";
        String authorInfo = "AuthorInfo";
        String messageCountUpdate = "MessageCountUpdate";
        /**
         * 作品的用户状态更新
         */
        String eCardStateUpdate = "ECardStateUpdate";
        String eCardContentUpdate = "ECardContentUpdate";
        String eWebContentUpdate = "EWebContentUpdate";
        String registerPush = "RegisterPush";
        String authorizationFailed = "AuthorizationFailed";
        // The favorite template and music actions come in pairs of Updated and UpdatedFail, so
        // success and failure arrive as separate actions instead of through status.
        String favoriteWorks = "FavoriteWorks";
        String favoriteTemplate = "FavoriteTemplate";
        String favoriteTemplateUpdated = "FavoriteTemplateUpdated";
        String favoriteTemplateUpdatedFail = "FavoriteTemplateUpdatedFail";
        String favoriteMusic = "FavoriteMusic";
        String favoriteMusicUpdated = "FavoriteMusicUpdated";
        String favoriteMusicUpdatedFail = "FavoriteMusicUpdatedFail";
        /**
         * 投稿成功
         */
        String contributeSuccess = "ContributeSuccess";
        String walletMessageTip = "WalletMessageTip";
        String similarCreated = "SimilarCreated";
        String similarSync = "SimilarSync";

        /**
         * 作品留言
         */
        String workComment = "WorkComment";

        /**
         * 主页的相关数据更新
         */
        String mainDataUpdated = "MainDataUpdated";

        /**
         * 主页的相关数据更新失败
         */
        String mainDataUpdateFailed = "MainDataUpdateFailed";

        // Listed in the StringDef at its start, although declared last.
        String addCart = "AddCart";
        String addOrder = "AddOrder";

    }
}
