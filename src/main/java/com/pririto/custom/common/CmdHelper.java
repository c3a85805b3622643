/*
 * Turns JSON command strings sent by web pages into typed calls on a listener, and sends replies
 * back to the page as JavaScript calls. Gson parses the text into a CmdDetail, which holds a
 * command name, an optional action and an optional CmdParam. That detail is posted to a
 * main-looper Handler, and executeCmd then switches on the name, checks the fields that command
 * needs and calls one CmdListener method; names it does not know go to onUnknownCmd.
 * CmdActionHandler is the bundled listener: it opens screens through a Context, writes flags to
 * SharedPreferences and answers through App2Js, which serializes small payload objects and injects
 * them into a WebView. An instance keeps the listener set by setListener, plus the last batch
 * command and its time, which doCmdList uses to drop quick repeats.
 */
package com.pririto.custom.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountActivity;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CommentsActivity;
import com.pririto.custom.activity.CouponsActivity;
import com.pririto.custom.activity.MoreActionDialog;
import com.pririto.custom.account.UserFavoriteActivity;
import com.pririto.custom.activity.LomoActivity;
import com.pririto.custom.activity.ServiceActivity;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WebViewMouldActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.address.AddrListActivity;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.article.ArticlesActivity;
import com.pririto.custom.article.PhotoDetailFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseBean;
import com.pririto.custom.book.TemplatesActivity;
import com.pririto.custom.card.CardsActivity;
import com.pririto.custom.card.VCard;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.ecard.ECardPreviewActivity;
import com.pririto.custom.feed.CommentActivity;
import com.pririto.custom.feed.LikesActivity;
import com.pririto.custom.feed.MessagesActivity;
import com.pririto.custom.main.BaseFragmentActivity;
import com.pririto.custom.main.MainActivity;
import com.pririto.custom.main.TabMoreFragment;
import com.pririto.custom.order.OrdersActivity;
import com.pririto.custom.product.ProductDetailActivity;
import com.pririto.custom.social.UserActivity;
import com.pririto.custom.social.UsersActivity;
import com.pririto.custom.social.WorksDetailActivity;
import com.pririto.custom.util.ShareHelper;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于解析WebView中的cmd指令 , 把该指令组装成具体环境下的UI动作
 * <ol>
 * <li> 1 json解析 </li>
 * <li> 2 命令分发 </li>
 * <li> 3 命令执行 </li>
 * </ol>
 *
 */
public class CmdHelper {
    /**
     * Log tag shared by the parse, dispatch and ignore messages written from this class.
     */
    private static final String TAG = "CmdHelper";

    // region 命令常量
    private static final String CMD_GETCLIENT = "getclient";   // 获取客户端信息
    /**
     * Apart from CMD_REPLACE and CMD_ADD, every constant in this region is a case label in
     * executeCmd. The match against CmdDetail.command is exact and case-sensitive, so a page must
     * send these strings verbatim. For example "previewImage" works, while "previewimage" falls
     * through to onUnknownCmd.
     */
    private static final String CMD_HOTPRODS = "hotprods";   // 商品列表

    private static final String CMD_TOBEMEMBER = "tobemember";   // 引导成为会员
    private static final String CMD_SETALBUMINFO = "setalbuminfo";   // 设置相册信息
    private static final String CMD_REFRESH = "refresh";   // 刷新列表
    private static final String CMD_SCREENREC_USABLE = "screenrec_usable";   // 判断录屏功能
    private static final String CMD_CALLPHONE = "callphone";   // 电话

    private static final String CMD_TOUCHPLAY = "touchplay";   // TouchPlay
    private static final String CMD_SCREENREC = "screenrec";   // 录屏
    private static final String CMD_PREVIEW_IMAGE = "previewImage";   // 预览图片
    private static final String CMD_OPEN_PROD = "openprod";   // 打开产品
    private static final String CMD_SHOWBTN = "showbtn";   // 显示按钮
    private static final String CMD_NOTICE = "notice";   // 公告
    private static final String CMD_CONTACT = "contact";   // 联系客服

    private static final String CMD_SHOW_AD = "showad";   // 使用广告模板
    private static final String CMD_CLOSE = "close";   // 关闭
    private static final String CMD_SHARE = "share";   // 分享
    private static final String CMD_PAY = "pay";   // 支付
    private static final String CMD_PERMISSION = "permission";   // 权限

    private static final String CMD_LOGIN = "login";   // 登录
    private static final String CMD_SHOW_ALERT = "showalert";   // 提示信息
    private static final String CMD_FULLSCREEN_CHANGE = "fullscreenchange";   // 全屏更改
    private static final String CMD_OPEN_URL = "openurl";   // 打开URL
    private static final String CMD_MORE_COMMENT = "morecomment";   // 跳转到更多评论

    private static final String CMD_SCENE_BEGIN = "scene_begin";   // 场景开始
    private static final String CMD_SCENE_PLAYING = "scene_playing";   // 场景是否正在播放
    private static final String CMD_SCENE_END = "scene_end";   // 场景结束
    private static final String CMD_SELF_PROD = "selfprod";   // 自由产品

    private static final String CMD_ACCOUNT = "account";   // 账户信息
    private static final String CMD_BIND_TEL = "bindtel";   // 绑定电话号码
    private static final String CMD_EDIT_WORK = "editwork";   // 编辑作品
    private static final String CMD_DEL_WORK = "delwork";   // 删除作品
    private static final String CMD_UPLOAD_PIC = "uploadpic";   // 上传图片

    private static final String CMD_WORK_VISITORS = "workvisitors";   // 作品浏览者
    private static final String CMD_USER_FANS = "userfans";   // 粉丝列表
    private static final String CMD_WORK_LIKES = "worklikes";   // 作品点赞
    private static final String CMD_WORK_COMMENTS = "workcomments";   // 作品评论
    private static final String CMD_GOTO_WORK = "gotowork";   // 跳转作品

    private static final String CMD_GOTO_AUTHOR = "gotoauthor";   // 作者
    private static final String CMD_GOTO_COMMENT = "gotocomment";   // 评论
    private static final String CMD_GOTO_MARKET = "gotomarket";   // 跳转应用商店
    private static final String CMD_GOTOTPL = "gototpl";   // 直接到模板
    private static final String CMD_OPEN_LOCATION = "openlocation";   // 打开地图

    private static final String CMD_GET_USER = "getuser";   // 获取用户信息
    private static final String CMD_GOTO_SOCIAL_WORK = "gotosocialwork";   // 跳转到社区作品
    private static final String CMD_GOTO_MINI = "gotomini";   // 跳转到其它小程序

    private static final String CMD_ADDRESS = "address";   // 地址
    private static final String CMD_ORDER_LIST = "orderlist";   // 订单列表
    private static final String CMD_STOW_CHANGE = "stowchange";   // 收藏改变
    private static final String CMD_STOW_LIST = "stowlist";   // 收藏列表
    private static final String CMD_COUPON_LIST = "couponlist";   // 优惠券列表

    private static final String CMD_SELSKU = "selsku";   // 选择SKU
    private static final String CMD_SAVE_TO_TXL = "savetotxl";   // 保存到通讯录
    private static final String CMD_COPY_TXT = "copytxt";   // 复制文本
    private static final String CMD_MSG_LIST = "msglist";   // 消息列表
    private static final String CMD_WORK_IS_DEL = "workisdel";   // 作品已删除

    private static final String CMD_WORK_STOWS = "workstows";   // 作品收藏者
    private static final String CMD_COPY_WORK = "copywork";   // 复制作品
    private static final String CMD_ADDLIKE = "addlike";   // 点赞
    /**
     * The constant name and its value differ. executeCmd matches this value and forwards the
     * openid and isvcode fields of the parameters to onTaobao.
     */
    private static final String CMD_OPENID = "taobao";   // TAOBAO

    private static final String CMD_TOUGAO = "tougao";   // 投稿
    /**
     * CMD_REPLACE and CMD_ADD are never command names. They are compared only with param.mode
     * inside the uploadpic case, to choose between onReplacePic and onAddPic.
     */
    private static final String CMD_REPLACE = "replace";   // 替换图片
    private static final String CMD_ADD = "add";   // 追加图片
    private static final String CMD_COMMENT_APP = "commentapp";   // 评论APP

    private static final String CMD_SHARE_APP = "shareapp";   // 分享APP

    // endregion

    private CmdListener listener;
    /**
     * lastCommand and lastCommandTime are read and written only by doCmdList and belong to one
     * instance, so two CmdHelper objects never filter each other's repeats. They start as null and
     * 0, so the first batch command is never treated as a repeat: the current time minus 0 is far
     * above the 400 ms window.
     */
    private String lastCommand;  // 上一次命令
    private long lastCommandTime;  // 上次命令的执行时间

    /**
     * Passes null as the product type list. A morecomment command dispatched this way therefore
     * always reaches onMoreComment with isTemplate false.
     */
    public static void dispatch(CmdDetail cmdDetail, Handler handler, CmdListener listener){
        postDispatch(cmdDetail,handler,listener,null);
    }

    /**
     * @param cmdDetail 执行命令
     * @param listener 命令执行监听器 业务层根据cmd命令类型及参数 执行具体的实现
     * @param pt 评论列表需要区分的产品类型
     */
    public static void postDispatch(CmdDetail cmdDetail, Handler handler, CmdListener listener,List<String> pt){
        // A null detail, an empty command, a null handler or a null listener ends the call
        // silently. Nothing is posted and onUnknownCmd is not called for these cases.
        if (cmdDetail == null || TextUtils.isEmpty(cmdDetail.command)) return;
        if (handler == null || listener == null) return;
        // 命令分发 不同的命令 执行对应的回调接口 以及　对应的结果结构体参数

        handler.post(()->{
            // Posting makes dispatch asynchronous: the caller returns before the listener runs.
            // Callbacks run on the handler's thread, which is the main looper in every caller
            // shown, and they run in post order, so a batch from doCmdList keeps its sequence. The
            // lambda captures the listener argument, so a later setListener does not redirect
            // commands that are already posted.
            executeCmd(cmdDetail,listener,pt);
        });
    }

    /**
     * Static counterpart of doCmd that takes the listener as an argument instead of using an
     * instance field. The raw string is logged before the empty check, so an empty or null command
     * still produces a log line with an empty suffix.
     */
    public static void doCmdWith(String cmd, CmdListener listener){
        AppConstants.logError(TAG, "do cmd:".concat(cmd == null ? "" : cmd));
        if (TextUtils.isEmpty(cmd)) return;

        if (listener == null) return;
        // A new Handler on the main looper is created per call, so listener callbacks always run
        // on the UI thread whatever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // The Gson built here uses CmdParamDeserializer, so a "param" value that is not a JSON
            // object does not fail the parse. For example {"command":"refresh","param":"x"} gives
            // a detail with a null param and still reaches onRefresh.
            Gson gson = buildGson();
            Type type = new TypeToken<CmdDetail>() {}.getType();
            CmdDetail cmdDetail = gson.fromJson(cmd, type);
            dispatch(cmdDetail,handler,listener);
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "doCmd错误", e);
        }
    }

    /**
     * Builds a new Gson on every call. registerTypeHierarchyAdapter makes CmdParamDeserializer
     * handle CmdParam and any subclass of it wherever it appears as a field.
     */
    public static Gson buildGson() {
        return new GsonBuilder().registerTypeHierarchyAdapter(CmdParam.class, new CmdParamDeserializer<CmdParam>())
                .create();
    }

    /**
     * Returns true only when all of these hold: the detail and its param are present, the command
     * is openprod or gototpl, and prodtype equals AppConstants.TYPE_ECARD exactly. The same
     * prodtype with "openurl" gives false, and a missing param gives false.
     */
    public static boolean isECard(CmdDetail cmd) {
        // An e-card product or template command.
        return cmd != null && cmd.param != null
                && (CMD_OPEN_PROD.equals(cmd.command) || CMD_GOTOTPL.equals(cmd.command))
                && AppConstants.TYPE_ECARD.equals(cmd.param.prodtype);
    }

    /**
     * 是否是跳转到小程序命令
     * @param cmd 命令
     * @return true:小程序命令
     */
    public static boolean isMiniProgramCmd(CmdDetail cmd) {
        // Matches only gotomini commands whose appId equals the fixed id written here, compared
        // exactly. Other gotomini commands return false here, yet executeCmd still dispatches them
        // to onGotoMini whenever their appId is non-empty.
        if (cmd != null && CMD_GOTO_MINI.equals(cmd.command) && cmd.param != null
                && "YOUR_MINI_PROGRAM_ID".equals(cmd.param.appId)) {
            return true;
        }
        return false;
    }

    /**
     * 命令分发 执行对应的命令回调 回调的参数是参数结构体的具体属性
     *
     * @see CmdDetail#command
     * @param cmdDetail detail 执行命令对象的结构
     * @param listener 命令执行监听器 业务层根据cmd命令类型及参数 执行具体的实现
     */
    private static void executeCmd(CmdDetail cmdDetail, CmdListener listener,List productTypes) {
        // Runs on the handler thread posted by postDispatch. Nothing follows the switch, so a
        // return and a break inside a case end the method the same way. A switch on a null String
        // would throw, but postDispatch has already dropped null and empty commands.
        String cmd =cmdDetail.command;
        switch (cmd) {
            case CMD_GOTO_MINI: {
                    // The appId must be non-empty. appType and path may be null and are passed
                    // through unchanged.
                    if (cmdDetail.param == null || TextUtils.isEmpty(cmdDetail.param.appId)) {
                        return;
                    }

                    listener.onGotoMini(cmdDetail.param.appType, cmdDetail.param.appId, cmdDetail.param.path);
                }
                break;
            case CMD_SCREENREC_USABLE:
                // Forwards only the top-level action, so the reply can be tagged with it. param is
                // not read for this command.
                listener.onScreenRecUsable(cmdDetail.action);
                break;
            case CMD_SCENE_BEGIN:
                // Scene commands share one callback, told apart by state: 10 for scene_begin, 20
                // for scene_playing and 30 for scene_end. A missing param gives 0 for cur and
                // total, and title and templateName are sent only for scene_begin. For example
                // {"command":"scene_end","param":{"cur":3,"total":5}} calls onScene(30, 3, 5,
                // null, null).
                listener.onScene(10, cmdDetail.param == null ? 0 : cmdDetail.param.cur, cmdDetail.param == null ? 0 : cmdDetail.param.total,
                        cmdDetail.param == null ? null : cmdDetail.param.title,
                        cmdDetail.param == null ? null : cmdDetail.param.templateName);
                break;
            case CMD_SCENE_END:
                listener.onScene(30, cmdDetail.param == null ? 0 : cmdDetail.param.cur, cmdDetail.param == null ? 0 : cmdDetail.param.total,
                        null, null);
                break;
            case CMD_SCENE_PLAYING:
                listener.onScene(20, cmdDetail.param == null ? 0 : cmdDetail.param.cur, cmdDetail.param == null ? 0 : cmdDetail.param.total,
                        null, null);
                break;
            case CMD_SCREENREC: {
                    // Only the presence of param is checked. recordurl and workmusic may still be
                    // null when the listener receives them.
                    if (cmdDetail.param == null) {
                        return;
                    }

                    listener.onScreenRecord(cmdDetail.param.recordurl,cmdDetail.param.workmusic);
                }
                break;
            case CMD_TOUCHPLAY: {
                    listener.onTouchPlay();
                }
                break;
            case CMD_PAY: {
                    // The command is dropped unless paymode and orderno are non-empty and prodid
                    // is not negative. An absent prodid deserializes to 0 and passes, while -1 is
                    // dropped.
                    if (cmdDetail.param == null || TextUtils.isEmpty(cmdDetail.param.paymode) || TextUtils.isEmpty(cmdDetail.param.orderno) || cmdDetail.param.prodid < 0 ) {
                        return;
                    }

                    listener.onPay(cmdDetail.param.paymode,cmdDetail.param.prodid,cmdDetail.param.orderno);
                }
                break;
            case CMD_PERMISSION: {
                    listener.onPermission();

                }
                break;
            case CMD_FULLSCREEN_CHANGE: {
                    if (cmdDetail.param == null) {
                        return;
                    }

                    // Reads the "fullscreen" key as an int. openurl reads the separate "fullsreen"
                    // key instead, so the two commands use different JSON names.
                    listener.onFullscreenChange(cmdDetail.param.fullscreen);
                }
                break;
            case CMD_GOTOTPL: {
                    if (cmdDetail.param == null) {
                        return;
                    }
                    // prodtype is required because onGotoTemplate declares it @NonNull. url and
                    // templateId may still be null, and memberLevel is 0 when "memberlevel" is
                    // absent.
                    if (TextUtils.isEmpty(cmdDetail.param.prodtype)) {
                        return;
                    }

                    listener.onGotoTemplate(cmdDetail.param.prodtype,cmdDetail.param.url,cmdDetail.param.templateId,cmdDetail.param.memberLevel);
                }
                break;
            case CMD_OPEN_PROD: {
                    if (cmdDetail.param == null) {
                        return;
                    }

                    // The int "gototpl" becomes a boolean: 1 or any positive value gives true,
                    // while 0, a negative value or an absent key gives false. sku_id and pv are
                    // passed unchecked, with absent values giving 0 and null.
                    listener.onOpenProduct(cmdDetail.param.prodtype,cmdDetail.param.productid,cmdDetail.param.gototpl>0,cmdDetail.param.sku_id,cmdDetail.param.pv);
                    break;
                }
            case CMD_COMMENT_APP: {// 评论
                    // Without a param the product id falls back to 0, and the listener is still
                    // called.
                    listener.onCommentApp(cmdDetail.param != null ? cmdDetail.param.productid : 0L);
                    break;
                }
            case CMD_SHARE_APP: {// 分享APP
                    listener.onShareApp();
                    break;
                }
            case CMD_GOTO_MARKET: {
                    if (cmdDetail.param == null) {
                        return;
                    }

                    // Passes the "android" field as the package name; the "ios" field is parsed
                    // but never read by this switch.
                    listener.onGotoMarket(cmdDetail.param.android);
                }
                break;
            case CMD_WORK_STOWS: { // 谁收藏了我的作品
                    if (cmdDetail.param == null) {
                        return;
                    }
                    // An empty workno drops the command before the listener is reached. The
                    // visitors case below uses the same two checks.
                    if (TextUtils.isEmpty(cmdDetail.param.workno)) {
                        return;
                    }

                    listener.onWorkStows(cmdDetail.param.workno);
                }
                break;
            case CMD_WORK_VISITORS: { // 谁浏览了我的作品
                    if (cmdDetail.param == null) {
                        return;
                    }
                    if (TextUtils.isEmpty(cmdDetail.param.workno)) {
                        return;
                    }

                    listener.onWorkVisitors(cmdDetail.param.workno);
                }
                break;
            case CMD_COUPON_LIST: { // 我的优惠券列表
                    listener.onCouponList();
                }
                break;
            case CMD_ADDRESS: {  // 地址管理
                    listener.onAddress();
                }
                break;
            case CMD_ORDER_LIST: { // 订单列表
                            listener.onOrderList();
                }
                break;
            case CMD_OPENID: {  // TAOBAO
                        if (cmdDetail.param == null) {
                            return;
                        }
                        // openid and isvcode are not checked and may reach the listener as null.
                        listener.onTaobao(cmdDetail.param.openid,cmdDetail.param.isvcode);
                    }
                    break;
            case CMD_STOW_CHANGE: {  // 我的收藏改变
                        if (cmdDetail.param == null) {
                            return;
                        }

                        // itemid and stowed are passed unchecked; CmdActionHandler.onStowChange
                        // rejects an empty itemid itself.
                        listener.onStowChange(cmdDetail.param.itemid, cmdDetail.param.stowed);
                    }
                    break;
            case CMD_HOTPRODS:  {// 热门商品列表
                    listener.onHotProducts();
                }
                break;
            case CMD_TOUGAO: {  // 投稿
                        if (cmdDetail.param == null) return;
                        if (TextUtils.isEmpty(cmdDetail.param.workno)) return;

                        listener.onSubmitWork(cmdDetail.param.workno);
                    }
                    break;
            case CMD_STOW_LIST: { // 我的收藏列表
                            listener.onStowList();
                        }
                        break;
            case CMD_OPEN_LOCATION: {
                    if (cmdDetail.param == null) return;

                    // lat and lng are primitive doubles, so absent keys arrive as 0.0 rather than
                    // being rejected.
                    listener.onOpenLocation(cmdDetail.param.lat,cmdDetail.param.lng,cmdDetail.param.name,cmdDetail.param.address);
                }
                break;
            case CMD_ADDLIKE: {
                    if (cmdDetail.param == null) return;
                    if (TextUtils.isEmpty(cmdDetail.param.workno)) return;

                    // The int "islike" becomes a boolean: any value above 0 is true. commentid and
                    // replyid default to 0 when absent.
                    listener.onAddLike(cmdDetail.param.workno,cmdDetail.param.commentid,cmdDetail.param.replyid,cmdDetail.param.isLike >0);
                }
                break;
            case CMD_SHOW_ALERT: {
                    if (cmdDetail.param == null) return;

                    // msg may be null or empty here; the handler is the one that checks it.
                    listener.onShowAlert(cmdDetail.param.msg);
                }
                break;
            case CMD_CONTACT:// 客服中心
                    listener.onContact();
                break;
            case CMD_REFRESH:
                    listener.onRefresh();

                break;
            case CMD_COPY_WORK: {
                    if (cmdDetail.param == null) return;
                    if (TextUtils.isEmpty(cmdDetail.param.workno)) return;

                    // copyType is 0 when "copytype" is absent; only workno is required.
                    listener.onCopyWork(cmdDetail.param.workno, cmdDetail.param.copyType);
                }
                break;
            case CMD_CALLPHONE: {
                    if (cmdDetail.param == null) return;
                    if (TextUtils.isEmpty(cmdDetail.param.phone))return;

                    listener.onCallPhone(cmdDetail.param.phone);
                }
                break;
            case CMD_COPY_TXT: {
                    if (cmdDetail.param == null) return;
                    if (TextUtils.isEmpty(cmdDetail.param.txt)) return;

                    listener.onCopyText(cmdDetail.param.txt);
                }
                break;
            case CMD_NOTICE: // 打开公告
                    listener.onNotice();
                break;
            case CMD_SHOWBTN:
                    if (cmdDetail.param == null) return;
                    // A null btn list drops the command, but an empty list still calls
                    // onShowButtons with an empty list. Each entry's type is copied in order,
                    // nulls included. For example [{"type":"share"},{"type":"save"}] gives
                    // ["share","save"].
                    if (cmdDetail.param.btn == null) return;

                    ArrayList<String> btns = new ArrayList();
                    for (CmdParamType bType : cmdDetail.param.btn) {
                        btns.add(bType.type);
                    }

                    listener.onShowButtons(btns);

                break;
            case CMD_MORE_COMMENT: {
                    long productId = 0L;
                    boolean flag = false;
                    if (cmdDetail.param != null) {
                        productId = cmdDetail.param.productid;
                        // The flag is true only when a product type list was supplied and it
                        // contains the command's non-empty prodtype. With pt ["photobook"] and
                        // prodtype "photobook" the flag is true. dispatch always passes null, so
                        // through that path it stays false.
                        if (productTypes != null && !TextUtils.isEmpty(cmdDetail.param.prodtype))flag = productTypes.contains(cmdDetail.param.prodtype);
                    }
                    listener.onMoreComment(productId,flag);
                }
                break;
            case CMD_SAVE_TO_TXL: {
                        // An absent, null or empty "txldata" list drops the command; avatar may be
                        // null.
                        if (cmdDetail.param == null || cmdDetail.param.values == null || cmdDetail.param.values.isEmpty()) {
                            return;
                        }

                        listener.onSaveToContacts(cmdDetail.param.values,cmdDetail.param.avatar);
                    }
                    break;
            case CMD_MSG_LIST: {
                        // msgtype falls back to 0 when there is no param.
                        int msgType = cmdDetail.param != null?cmdDetail.param.msgtype:0;
                        listener.onMsgList(msgType);
                        break;
                    }
            case CMD_GETCLIENT: {
                    listener.onGetClient(cmdDetail.action);
                        break;
            }
            case CMD_GET_USER: {
                listener.onGetUser(cmdDetail.action);
                break;
            }
            case CMD_UPLOAD_PIC: {
                    if (cmdDetail.param == null) break;
                    if (TextUtils.isEmpty(cmdDetail.param.workno)) break;

                    // Mode matching is exact and case-sensitive. "replace" calls onReplacePic,
                    // "add" calls onAddPic with the count and member fields, and any other or
                    // missing mode does nothing, without falling back to onUnknownCmd.
                    if (CMD_REPLACE.equals(cmdDetail.param.mode)) {
                        listener.onReplacePic(cmdDetail.param.workno);
                    } else if (CMD_ADD.equals(cmdDetail.param.mode)){
                        listener.onAddPic(cmdDetail.param.workno, cmdDetail.param.maxcount, cmdDetail.param.allowcount,cmdDetail.param.memberurl,cmdDetail.param.member_maxcount);
                    }

                    break;
                }
            case CMD_SELF_PROD: {
                    if (cmdDetail.param == null) break;

                    listener.onSelfProduct(cmdDetail.param.is_self,cmdDetail.param.productid);

                    }
                    break;
                case CMD_TOBEMEMBER: {
                    if (cmdDetail.param == null) break;
                    // memberurl is required because onToBeMember declares it @NonNull; notice may
                    // be null.
                    if (TextUtils.isEmpty(cmdDetail.param.memberurl)) break;

                    listener.onToBeMember(cmdDetail.param.notice,cmdDetail.param.memberurl);

                    break;
                }

            case CMD_GOTO_SOCIAL_WORK:{
                        String workNo = null;
                        String jumpUrl = null;
                        String openUid = null;
                        if (cmdDetail.param != null) {
                            workNo = cmdDetail.param.workno;
                            jumpUrl = cmdDetail.param.url;
                            openUid = cmdDetail.param.openuid;
                        }

                        // The listener is called even without a param, with all three values null.
                        // CmdActionHandler then rejects an empty workNo. gotowork and gotocomment
                        // below follow the same pattern.
                        listener.onGotoSocialWork(workNo,jumpUrl,openUid);

                }
                break;
            case CMD_USER_FANS: {
                        listener.onUserFans();
                    }
                    break;
            case CMD_GOTO_AUTHOR:{
                if (cmdDetail.param == null) break;

                // openuid is not checked here and may reach the listener as null.
                listener.onGotoAuthor(cmdDetail.param.openuid);
            }
            break;
            case CMD_GOTO_WORK: {
                        String workNo = null;
                        String jumpUrl = null;
                        if (cmdDetail.param != null) {
                            workNo = cmdDetail.param.workno;
                            jumpUrl = cmdDetail.param.url;
                        }

                        listener.onGotoWork(workNo, jumpUrl);
                    }
                    break;
            case CMD_GOTO_COMMENT: {
                        String workNo = null;
                        long commentId = 0L;
                        long replyId = 0L;
                        if (cmdDetail.param != null) {
                            workNo = cmdDetail.param.workno;
                            commentId = cmdDetail.param.commentid;
                            replyId = cmdDetail.param.replyid;
                        }

                        listener.onGotoComment(workNo, commentId, replyId);
                    }
                    break;

            case CMD_WORK_IS_DEL:{
                        boolean isDel = false;
                        // Any non-zero isdel, negative values included, counts as deleted. For
                        // example isdel 2 gives true, and a missing param gives false.
                        if (cmdDetail.param != null && cmdDetail.param.isdel != 0) {
                            isDel = true;
                        }
                        listener.onWorkDeleted(isDel);
                }
                break;
            case CMD_WORK_COMMENTS: {
                        // Without a param the listener receives a null work number and must check
                        // it itself; worklikes below behaves the same way.
                        listener.onWorkComments(cmdDetail.param != null ? cmdDetail.param.workno : null);
                }
                    break;
            case CMD_WORK_LIKES: {
                        listener.onWorkLikes(cmdDetail.param != null ? cmdDetail.param.workno : null);
                    }
                    break;
            case CMD_DEL_WORK:

                    // Takes no parameters; any param in the command is ignored.
                    listener.onDeleteWork();
                    break;
            case CMD_EDIT_WORK:
                    if (cmdDetail.param == null) return;
                    if (TextUtils.isEmpty(cmdDetail.param.workno)) return;

                    listener.onEditWork(cmdDetail.param.workno);
                break;
            case CMD_ACCOUNT: {
                    listener.onAccount();
                    break;
                }
            case CMD_BIND_TEL: {
                    listener.onBindTel();
                    break;
                }

            case CMD_SHOW_AD: {
                    if (cmdDetail.param == null) {
                        return;
                    }
                    // Both prodtype and templateId must be non-empty. Otherwise the command is
                    // dropped silently, without reaching onUnknownCmd.
                    if (!TextUtils.isEmpty(cmdDetail.param.prodtype) && !TextUtils.isEmpty(cmdDetail.param.templateId)) {
                        listener.onShowAd(cmdDetail.param.prodtype,cmdDetail.param.templateId,cmdDetail.action);
                    }
                }
                break;
            case CMD_SELSKU:
                // Always passes 0L and reads nothing from param.
                listener.onSelectSku(0L);
                break;
            case CMD_CLOSE: {
                    if (cmdDetail.param == null) break;
                    // The flag is inverted. canclose true gives interceptBack false, and canclose
                    // false, including an absent key, gives interceptBack true. With no param at
                    // all, onBackEvent is not called.
                    listener.onBackEvent(!cmdDetail.param.canclose);
                }
                break;
            case CMD_SETALBUMINFO: {
                if (cmdDetail.param == null) break;
                listener.onSetAlbumInfo(cmdDetail.param.title, cmdDetail.param.coverpic, cmdDetail.param.sharepic);
            }
            break;
            case CMD_SHARE: {
                    if (cmdDetail.param == null) {
                        return;
                    }
                    // Only param must exist. Every share field may be null, and action comes from
                    // the top level of the command, not from param.
                    listener.onShare(cmdDetail.param.url,cmdDetail.param.pic,cmdDetail.param.title,cmdDetail.param.desc,cmdDetail.action,cmdDetail.param.workno,cmdDetail.param.picMini);
                }
                break;
            case CMD_LOGIN: {
                        listener.onLogin();
                    }
                    break;
            case CMD_PREVIEW_IMAGE: {
                        if (cmdDetail.param == null || TextUtils.isEmpty(cmdDetail.param.current)) {
                            return;
                        }
                        if (cmdDetail.param.urls == null || cmdDetail.param.urls.isEmpty()) {
                            return;
                        }

                        boolean canShare = false;
                        boolean canDownload = false;

                        if (cmdDetail.param.btn != null) {
                            for (CmdParamType ct : cmdDetail.param.btn) {
                                // Button types match case-insensitively and unrecognised types are
                                // ignored. For example [{"type":"SAVE"}] gives canShare false and
                                // canDownload true, and a null type matches neither.
                                if ("share".equalsIgnoreCase(ct.type)) {
                                    canShare = true;
                                } else if ("save".equalsIgnoreCase(ct.type)) {
                                    canDownload = true;
                                }
                            }
                        }

                        listener.onPreviewImage(cmdDetail.param.current,cmdDetail.param.urls, cmdDetail.param.urls_mark,canShare,canDownload);
                    }
                    break;
            case CMD_OPEN_URL: {
                        if (cmdDetail.param == null) return;

                        // 0:当前页面 1:新窗口 2:外部浏览器
                        int target = 0;
                        // The match is exact and case-sensitive: "_blank" gives 1, "browser" gives
                        // 2, and "_BLANK", null or any other value keeps 0. fullsreen and titlebar
                        // become true only when above 0.
                        if ("_blank".equals(cmdDetail.param.target)) {
                            target = 1;
                        } else if ("browser".equals(cmdDetail.param.target)) {
                            target = 2;
                        }

                        listener.onOpenUrl(cmdDetail.param.url,target,cmdDetail.param.fullsreen > 0,cmdDetail.param.titlebar > 0,cmdDetail.param.type);
                    }
                    break;
                default:
                    // Every name without a case, including case variants of known names, reaches
                    // the listener with the whole parsed detail.
                    listener.onUnknownCmd(cmdDetail);
                    break;
            }
    }

    /**
     * Instance version of doCmdWith. setListener must have been called first; without a listener
     * the command is logged and then ignored.
     */
    public void doCmd(String cmd) {
        AppConstants.logError(TAG, "do cmd:".concat(cmd == null ? "" : cmd));
        if (TextUtils.isEmpty(cmd)) return;

        if (listener == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            Gson gson = buildGson();
            Type type = new TypeToken<CmdDetail>() {}.getType();
            CmdDetail cmdDetail = gson.fromJson(cmd, type);
            dispatch(cmdDetail,handler,listener);
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "doCmd错误", e);
        }
    }

    /**
     * Parses a JSON array of commands and dispatches each one in order. Unlike doCmd, it has no
     * try/catch around fromJson, so parse exceptions reach the caller.
     */
    public void doCmdList(String cmd){
        AppConstants.logError(TAG, "do cmd list:".concat(cmd));
        if (TextUtils.isEmpty(cmd)) return;

        if (listener == null) return;
        Handler handler = new Handler(Looper.getMainLooper());

        Gson gson = buildGson();
        Type type = new TypeToken<ArrayList<CmdDetail>>() {}.getType();
        ArrayList<CmdDetail> cd = gson.fromJson(cmd, type);
        for (CmdDetail cmdDetail : cd) {
            // Entries with a null or empty command are skipped without touching the repeat-filter
            // state.
            if (cmdDetail.command == null || cmdDetail.command.isEmpty()) {
                continue;
            }

            boolean ignoreCmd = false;
            // Only previewImage and gotoauthor are filtered, and only when the same name comes
            // again within 400 ms of the last accepted command. Trace: previewImage accepted at
            // t=1000, again at t=1300 gives 300 < 400 and is ignored, and again at t=1450 gives
            // 450 and is accepted.
            if(System.currentTimeMillis() - lastCommandTime < 400) {
                if (cmdDetail.command.equals(lastCommand)) {
                    if("previewImage".equals(cmdDetail.command) || "gotoauthor".equals(cmdDetail.command)){
                        ignoreCmd = true;
                    }
                }
            }

            if(!ignoreCmd) { // 短时间内重复的部分命令忽略
                // The time is stamped when the command is parsed, not when it runs. An ignored
                // command does not refresh the stamp, so a burst is measured against its first
                // accepted command.
                lastCommandTime = System.currentTimeMillis();
                lastCommand = cmdDetail.command;
            }else{
                AppLogger.logError(TAG, "ignore cmd:"+cmdDetail.command);
                continue;
            }

            // Each accepted entry is posted separately to the same main-looper handler, so the
            // listener sees them in array order.
            dispatch(cmdDetail,handler,listener);
        }
    }

    /**
     * The listener can be replaced at any time. Commands already posted keep the listener that was
     * passed when they were dispatched.
     */
    public void setListener(CmdListener listener) {
        this.listener = listener;
    }

    /**
     * Declares one callback per command. executeCmd calls these on the main-looper thread. Many
     * arguments come straight from optional JSON fields, so implementations must handle null
     * strings and zero numbers.
     */
    public interface CmdListener {
        void onMsgList(int msgType);

        void onPermission();

        /**
         * gotoTemplate is true when the command's "gototpl" value is above 0; skuId and pv are
         * passed unchecked.
         */
        void onOpenProduct(String prodType, long productId, boolean gotoTemplate, long skuId, String pv);

        void onAccount();

        void onCommentApp(long productId);

        void onPreviewImage(String current, ArrayList<String> urls, ArrayList<String> urlsMark, boolean canShare, boolean canDownload);

        /**
         * state is 10, 20 or 30, set by executeCmd for scene_begin, scene_playing and scene_end.
         * title and templateName are always null for 20 and 30.
         */
        void onScene(int state, int cur, int total, String title, String templateName);

        /**
         * target is 0, 1 or 2, as mapped from the "target" field in executeCmd.
         */
        void onOpenUrl(String url, int target, boolean fullscreen, boolean showTitleBar, String type);

        void onCouponList();

        void onWorkLikes(String workNo);

        void onWorkComments(String workNo);

        void onBindTel();

        void onScreenRecord(String recordUrl, String workMusic);

        void onHotProducts();

        void onWorkDeleted(boolean isDel);

        void onGotoComment(String workNo, long commentId, long replyId);

        void onScreenRecUsable(String action);

        void onSaveToContacts(List<VCard.VCardBean> values, String avatar);

        /**
         * 选择SKU
         */
        void onSelectSku(long sku);

        void onShareApp();

        void onStowChange(String itemId, int stowed);

        void onSetAlbumInfo(String title, String coverPic, String sharePic);

        /**
         * Receives the whole parsed detail, so an implementation can inspect the command name,
         * action and parameters itself.
         */
        void onUnknownCmd(CmdDetail cmdDetail);

        void onSelfProduct(int isSelf, long productId);

        void onOpenLocation(double lat, double lng, String name, String address);

        void onTouchPlay();

        void onReplacePic(String workNo);

        void onGotoMarket(String packageName);

        void onGotoSocialWork(String workNo, String jumpUrl, String openUid);

        void onShowAd(@NonNull String prodType, @NonNull String templateNo, String action);

        void onSubmitWork(String workNo);

        void onStowList();

        void onCallPhone(String phone);

        void onOrderList();

        void onAddPic(String workNo, int maxCount, int allowCount, String memberUrl, int memberMaxCount);

        void onShowAlert(String msg);

        void onWorkStows(String workNo);

        void onGotoTemplate(@NonNull String prodType, String jumpUrl, String templateNo, int memberLevel);

        void onContact();

        void onGetClient(String action);

        void onAddLike(@NonNull String workNo, long commentId, long replyId, boolean isLike);

        void onGotoAuthor(String openUid);

        void onCopyWork(@NonNull String workNo, int copyType);

        void onFullscreenChange(int fullscreen);

        void onShare(String url, String pic, String title, String desc, String action, String workNo, String picMini);

        void onToBeMember(String notice, @NonNull String memberUrl);

        void onGotoWork(String workNo, String jumpUrl);

        void onCopyText(String copyTxt);

        void onTaobao(String openid, String isvCode);

        void onNotice();

        void onGotoMini(String miniType, String appId, String path);

        /**
         * 处理返回事件
         * @param interceptBack 页面是否不允许直接关闭
         */
        void onBackEvent(boolean interceptBack);

        void onUserFans();

        void onWorkVisitors(String workNo);

        void onEditWork(String workNo);

        void onLogin();

        void onGetUser(String action);

        void onDeleteWork();

        void onShowButtons(List<String> showBtns);

        void onAddress();

        /**
         * isTemplate is the flag executeCmd computes from the optional product type list; through
         * dispatch it is always false.
         */
        void onMoreComment(long productId, boolean isTemplate);

        void onPay(String payMode, long prodId, String orderNo);

        void onRefresh();
    }


    /**
     * 命令执行详情
     */
    public static class CmdDetail implements BaseBean, Serializable,Parcelable {
        /**
         * Key that executeCmd switches on; matched exactly, and a null or empty value is dropped
         * before dispatch.
         */
        @SerializedName("command")
        public String command;

        /**
         * Top-level tag that getclient, getuser, screenrec_usable, share and showad forward to the
         * listener, so a reply can carry it back to the page.
         */
        @SerializedName("action")
        public String action;

        /**
         * Null when the key is absent or, through CmdParamDeserializer, when its value is not a
         * JSON object.
         */
        @SerializedName("param")
        public CmdParam param;

        /**
         * No-argument constructor, which Gson uses to create the object before filling fields from
         * JSON.
         */
        public CmdDetail() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes action before command; the Parcel constructor must read them in that same
            // order, or the two strings swap.
            dest.writeString(this.action);
            dest.writeString(this.command);
            // writeParcelable stores the param's class name followed by its own fields; a null
            // param is written as null and read back as null.
            dest.writeParcelable(this.param, flags);
        }

        protected CmdDetail(Parcel in) {
            this.action = in.readString();
            this.command = in.readString();
            this.param = in.readParcelable(CmdParam.class.getClassLoader());
        }

        /**
         * Parcelable requires this CREATOR for reading CmdDetail back from a Parcel.
         */
        public static final Parcelable.Creator<CmdDetail> CREATOR = new Parcelable.Creator<CmdDetail>() {
            @Override
            public CmdDetail createFromParcel(Parcel source) {
                return new CmdDetail(source);
            }

            @Override
            public CmdDetail[] newArray(int size) {
                return new CmdDetail[size];
            }
        };
    }

    /**
     * Holds the fields of every command in one flat set, and each command in executeCmd reads only
     * the few it needs. Keys missing from the JSON keep Java defaults, which are null, 0 and
     * false, so numeric checks such as prodid < 0 treat an absent value as 0.
     */
    public static class CmdParam implements BaseBean, Serializable,Parcelable {

        @SerializedName("url")
        public String url;

        @SerializedName("pic")
        public String pic;

        @SerializedName("title")
        public String title;

        @SerializedName("desc")
        public String desc;

        // 跳转小程序参数
        @SerializedName("apptype")
        public String appType;

        @SerializedName("appid")
        public String appId;

        @SerializedName("pic_mini")
        public String picMini;

        @SerializedName("path")
        public String path;

        @SerializedName("btn")
        public ArrayList<CmdParamType> btn;

        @SerializedName("msg")
        public String msg;

        @SerializedName("itemid")
        public String itemid;

        @SerializedName("stowed")
        public int stowed;

        @SerializedName("openid")
        public String openid;

        @SerializedName("isvcode")
        public String isvcode;

        @SerializedName("is_self")
        public int is_self;

        @SerializedName("lat")
        public double lat;

        @SerializedName("lng")
        public double lng;

        @SerializedName("productid")
        public long productid;

        @SerializedName("prodtype")
        public String prodtype;
        @SerializedName("android")
        public String android;
        @SerializedName("ios")
        public String ios;

        @SerializedName("type")
        public String type;

        @SerializedName("target")
        public String target;

        @SerializedName("workno")
        public String workno;

        @SerializedName("workmusic")
        public String workmusic;

        @SerializedName("recordurl")
        public String recordurl;
        @SerializedName("maxcount")
        public int maxcount;

        @SerializedName("allowcount")
        public int allowcount;

        @SerializedName("sharepic")
        public String sharepic;

        @SerializedName("coverpic")
        public String coverpic;

        /**
         * An absent key leaves this false, which the close command turns into interceptBack true.
         */
        @SerializedName("canclose")
        public boolean canclose;

        @SerializedName("current")
        public String current;

        @SerializedName("mode")
        public String mode;

        @SerializedName("urls")
        public ArrayList<String> urls;

        @SerializedName("commentid")
        public long commentid;

        @SerializedName("replyid")
        public long replyid;

        @SerializedName("urls_mark")
        public ArrayList<String> urls_mark;

        @SerializedName("islike")
        public int isLike;

        @SerializedName("msgtype")
        public int msgtype;

        @SerializedName("isdel")
        public int isdel;

        @SerializedName("copytype")
        public int copyType;

        ////////////////////////  PAY相关 START ///////////////////////////////////////

        @SerializedName("paymode")
        public String paymode;

        @SerializedName("prodid")
        public long prodid;

        @SerializedName("orderno")
        public String orderno;
        ////////////////////////  PAY相关 END ///////////////////////////////////////

        @SerializedName("name")
        public String name;

        @SerializedName("address")
        public String address;

        @SerializedName("notice")
        public String notice;

        @SerializedName("memberurl")
        public String memberurl;

        @SerializedName("member_maxcount")
        public int member_maxcount;

        @SerializedName("memberlevel")
        public int memberLevel;

        /**
         * "fullsreen" is read only by openurl, while the separate "fullscreen" field below is read
         * only by fullscreenchange; both travel through the Parcel.
         */
        @SerializedName("fullsreen")
        public int fullsreen;

        @SerializedName("fullscreen")
        public int fullscreen;

        @SerializedName("titlebar")
        public int titlebar;

        @SerializedName("gototpl")
        public int gototpl;

        @SerializedName("sku_id")
        public long sku_id;

        @SerializedName("pv")
        public String pv;

        @SerializedName("cur")
        public int cur;

        @SerializedName("total")
        public int total;

        @SerializedName("openuid")
        public String openuid;

        /**
         * Filled from the "txldata" key; savetotxl needs it to be non-empty.
         */
        @SerializedName("txldata")
        public List<VCard.VCardBean> values;

        @SerializedName("avatar")
        public String avatar;

        @SerializedName("phone")
        public String phone;

        @SerializedName("txt")
        public String txt;

        /**
         * The Java names differ from the JSON keys: templateId comes from "templateno" and
         * templateName from "tplname".
         */
        @SerializedName("templateno")
        public String templateId;
        @SerializedName("tplname")
        public String templateName;

        public CmdParam() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes every field in a fixed sequence that the Parcel constructor reads back in the
         * same sequence. A new field must go into both at the same position; otherwise every later
         * field is read into the wrong slot.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.pic);
            dest.writeString(this.title);
            dest.writeString(this.desc);
            // writeList stores each element by its runtime kind. CmdParamType implements
            // Serializable rather than Parcelable, so its entries go through Java serialization.
            dest.writeList(this.btn);
            dest.writeString(this.msg);
            dest.writeString(this.itemid);
            dest.writeInt(this.stowed);
            dest.writeString(this.openid);
            dest.writeString(this.isvcode);
            dest.writeInt(this.is_self);
            dest.writeLong(this.productid);
            dest.writeString(this.prodtype);
            dest.writeString(this.ios);
            dest.writeString(this.android);
            dest.writeString(this.target);
            dest.writeString(this.workno);
            dest.writeString(this.workmusic);
            dest.writeString(this.recordurl);
            dest.writeInt(this.maxcount);
            dest.writeInt(this.allowcount);
            dest.writeString(this.sharepic);
            dest.writeString(this.coverpic);
            // The boolean is stored as a byte, 1 or 0, and read back as true for any non-zero
            // byte.
            dest.writeByte(this.canclose ? (byte) 1 : (byte) 0);
            dest.writeString(this.current);
            dest.writeString(this.mode);
            dest.writeStringList(this.urls);
            dest.writeStringList(this.urls_mark);
            dest.writeLong(this.commentid);
            dest.writeLong(this.replyid);
            dest.writeInt(this.msgtype);
            dest.writeInt(this.isdel);
            dest.writeString(this.paymode);
            dest.writeLong(this.prodid);
            dest.writeString(this.orderno);
            dest.writeString(this.notice);
            dest.writeString(this.memberurl);
            dest.writeInt(this.member_maxcount);
            dest.writeInt(this.fullsreen);
            dest.writeInt(this.titlebar);
            dest.writeInt(this.gototpl);
            dest.writeLong(this.sku_id);
            dest.writeString(this.pv);
            dest.writeInt(this.cur);
            dest.writeInt(this.total);
            dest.writeString(this.openuid);
            // writeTypedList relies on VCardBean being Parcelable; it is read back with
            // VCardBean.CREATOR in the constructor.
            dest.writeTypedList(this.values);
            dest.writeString(this.avatar);
            dest.writeString(this.phone);
            dest.writeString(this.txt);
            dest.writeString(this.type);
            dest.writeString(this.appType);
            dest.writeString(this.appId);
            dest.writeString(this.path);
            dest.writeString(this.templateName);
            dest.writeInt(this.isLike);

            dest.writeInt(this.memberLevel);
            dest.writeInt(this.copyType);
            dest.writeDouble(this.lat);
            dest.writeDouble(this.lng);
            dest.writeString(this.name);
            dest.writeString(this.address);

            dest.writeInt(this.fullscreen);
            dest.writeString(this.templateId);
            dest.writeString(this.picMini);
        }

        protected CmdParam(Parcel in) {
            this.url = in.readString();
            this.pic = in.readString();
            this.title = in.readString();
            this.desc = in.readString();
            // btn, and values further down, are created empty before reading, so after
            // unparcelling they are never null, even if they were null when written.
            this.btn = new ArrayList<CmdParamType>();
            in.readList(this.btn, CmdParamType.class.getClassLoader());
            this.msg = in.readString();
            this.itemid = in.readString();
            this.stowed = in.readInt();
            this.openid = in.readString();
            this.isvcode = in.readString();
            this.is_self = in.readInt();
            this.productid = in.readLong();
            this.prodtype = in.readString();
            this.ios = in.readString();
            this.android = in.readString();
            this.target = in.readString();
            this.workno = in.readString();
            this.workmusic = in.readString();
            this.recordurl = in.readString();
            this.maxcount = in.readInt();
            this.allowcount = in.readInt();
            this.sharepic = in.readString();
            this.coverpic = in.readString();
            this.canclose = in.readByte() != 0;
            this.current = in.readString();
            this.mode = in.readString();
            // createStringArrayList builds a new list from the stored strings for urls and
            // urls_mark.
            this.urls = in.createStringArrayList();
            this.urls_mark = in.createStringArrayList();
            this.commentid = in.readLong();
            this.replyid = in.readLong();
            this.msgtype = in.readInt();
            this.isdel = in.readInt();
            this.paymode = in.readString();
            this.prodid = in.readLong();
            this.orderno = in.readString();
            this.notice = in.readString();
            this.memberurl = in.readString();
            this.member_maxcount = in.readInt();
            this.fullsreen = in.readInt();
            this.titlebar = in.readInt();
            this.gototpl = in.readInt();
            this.sku_id = in.readLong();
            this.pv = in.readString();
            this.cur = in.readInt();
            this.total = in.readInt();
            this.openuid = in.readString();
            this.values = new ArrayList<>();
            in.readTypedList(this.values, VCard.VCardBean.CREATOR);
            this.avatar = in.readString();
            this.phone = in.readString();
            this.txt = in.readString();
            this.type= in.readString();
            this.appType= in.readString();
            this.appId= in.readString();
            this.path= in.readString();
            this.templateName= in.readString();
            this.isLike = in.readInt();
            this.memberLevel = in.readInt();
            this.copyType = in.readInt();
            this.lat = in.readDouble();
            this.lng = in.readDouble();
            this.name = in.readString();
            this.address = in.readString();
            this.fullscreen = in.readInt();
            this.templateId = in.readString();
            this.picMini = in.readString();
        }

        public static final Parcelable.Creator<CmdParam> CREATOR = new Parcelable.Creator<CmdParam>() {
            @Override
            public CmdParam createFromParcel(Parcel source) {
                return new CmdParam(source);
            }

            @Override
            public CmdParam[] newArray(int size) {
                return new CmdParam[size];
            }
        };
    }

    /**
     * Wrapper for one button entry; only its "type" string is read, by showbtn and previewImage.
     */
    public static class CmdParamType implements BaseBean,Serializable {
        @SerializedName("type")
        public String type;
    }

    /**
     * 参数不是json对象时返回null
     */
    public static class CmdParamDeserializer<T> implements JsonDeserializer<T> {

        /**
         * Registered for CmdParam, so it runs on the "param" value. A JSON object is parsed by a
         * new plain Gson, which has no adapter registered and so cannot call back into this
         * deserializer. Any other value, such as a string, number or array, gives null instead of
         * throwing, and the command still dispatches with a null param.
         */
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            boolean isJsonObject = json.isJsonObject();
            if (isJsonObject) {
                Gson gson = new Gson();
                return gson.fromJson(json, typeOfT);
            }

            return null;
        }
    }

    /**
     * Callback for receiving a whole parsed command; nothing shown here calls it.
     */
    public interface CmdCallback {

        /**
         * 处理H5传递的指令
         * @param cmdDetail 指令及数据
         */
        void onCmd(CmdDetail cmdDetail);
    }

    /**
     * Reads only "txldata" and "avatar", the same keys CmdParam maps to values and avatar, using a
     * plain Gson. Malformed JSON makes parse throw Gson's syntax exception.
     */
    public static class CmdPayload {
        @SerializedName("txldata")
        public List<VCard.VCardBean> values;

        @SerializedName("avatar")
        public String avatar;

        public static CmdPayload parse(String json) {
            return new Gson().fromJson(json, CmdPayload.class);
        }
    }

    /**
     * Sends messages from the app to the loaded page by running JavaScript through
     * WebView.loadUrl. Except for sendBack, each sender does nothing when the WebView is null or
     * its current URL fails AppUtils.isAppUrl. The payload senders serialize a small object with
     * Gson and pass it inside app2js('...').
     */
    public static class App2Js {

        /**
         * Checks only for a null WebView and then calls the page's back function, without the
         * isAppUrl check the other senders use.
         */
        public static void sendBack(WebView webView) {
            if (webView == null) {
                return;
            }

            webView.loadUrl("javascript:KY.ine.goBack()");
        }

        /**
         * 暂停音乐
         */
        public static void pauseMusic(WebView webView) {
            // Runs only when the current page URL passes AppUtils.isAppUrl; otherwise the call
            // does nothing. playMusic and sendTouchPlay below follow the same rule.
            if (webView != null && AppUtils.isAppUrl(webView.getUrl())) {
                webView.loadUrl("javascript:pause_music()");
            }
        }

        /**
         * 播放音乐
         */
        public static void playMusic(WebView webView) {
            if (webView != null && AppUtils.isAppUrl(webView.getUrl())) {
                webView.loadUrl("javascript:play_music()");
            }
        }

        /**
         * 通知页面触屏后继续播放
         */
        public static void sendTouchPlay(WebView webView) {
            if (webView != null && AppUtils.isAppUrl(webView.getUrl())) {
                webView.loadUrl("javascript:touchplay()");
            }
        }


        /**
         * 通知h5预览
         */
        public static void sendPhotoView(WebView webView) {
            // Reads the URL once, null-safely, then sends {"action":"photoview"}. Gson writes only
            // the action field here, so the page receives app2js('{"action":"photoview"}').
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                ActionModel actionModel = new ActionModel("photoview");
                Gson gson = new Gson();
                String save = gson.toJson(actionModel);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知h5新增相册照片
         */
        public static void sendAddPhoto(WebView webView, long oid, String pic) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // Sends action "addalbumphoto" with the photo id, picture address, client type 1
                // and the app version code taken from BApp.
                SendAddPhoto send = new SendAddPhoto(oid, pic);
                Gson gson = new Gson();
                String save = gson.toJson(send);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 向h5发送用户信息
         */
        public static void sendUserInfo(WebView webView,String act) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                String userid = Account.getUserId();
                String openuid = Account.getOpenUid();
                String session = Account.getUserId();
                // A null user id or open id is sent as an empty string, and an empty act becomes
                // "userinfo". For example, sendUserInfo(view, null) sends action "userinfo".
                SendUserModel info = new SendUserModel(userid == null ? "" : userid,
                        TextUtils.isEmpty(act)?"userinfo":act,
                        openuid == null ? "" : openuid,
                        session);
                Gson gson = new Gson();
                String save = gson.toJson(info);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 向h5发送客户端信息
         */
        public static void sendClientInfo(WebView webView,String act) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // Gson leaves out null fields by default, so with a null action the JSON carries
                // only clienttype and clientversion.
                ClientInfo clientInfo = new ClientInfo(act);

                Gson gson = new Gson();
                String save = gson.toJson(clientInfo);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 选择产品后 通知h5选择结果
         */
        public static void sendSku(WebView webView, String pvstr,boolean in_sale,int show_sku) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // A null pvstr becomes "", and SendSku then removes double quotes from any
                // non-empty value.
                SendSku send = new SendSku(pvstr == null ? "" : pvstr,in_sale,show_sku);

                Gson gson = new Gson();
                String save = gson.toJson(send);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知H5页面关闭
         */
        public static void sendClose(WebView webView) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                ActionModel actionModel = new ActionModel("close");
                Gson gson = new Gson();
                String save = gson.toJson(actionModel);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知H5刷新
         */
        public static void sendReloadPage(WebView webView) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                ActionModel actionModel = new ActionModel("reloadpage");
                Gson gson = new Gson();
                String save = gson.toJson(actionModel);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知H5分享
         */
        public static void sendShare(WebView webView) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                ActionModel actionModel = new ActionModel("share");
                Gson gson = new Gson();
                String save = gson.toJson(actionModel);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知H5执行作品操作（操作 moreaction、换模板 changetemplate）
         */
        public static void sendWorksAction(WebView webView, MoreActionDialog.Action action) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // Serializes the given action object as it is, with no wrapper; a null WebView or
                // a URL outside the app sends nothing.
                webView.loadUrl("javascript:app2js('" + new Gson().toJson(action) + "')");
            }
        }

        /**
         * 通知H5支付成功
         */
        public static void sendPaySuccess(WebView webView) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                ActionModel actionModel = new ActionModel("paysuccess");
                Gson gson = new Gson();
                String save = gson.toJson(actionModel);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知H5使用广告模板
         */
        public static void sendAdTemplate(WebView webView, String action,boolean flag) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // The boolean flag is sent as 1 or 0, together with the caller's action.
                UseAdTemplate isuse = new UseAdTemplate(action,flag);
                Gson gson = new Gson();
                String save = gson.toJson(isuse);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知H5当前屏蔽状态
         */
        public static void sendMaskState(WebView webView, boolean isuse) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // Always sends action "maskstate" with maskstate 1 or 0.
                MaskState sendend = new MaskState(isuse);
                Gson gson = new Gson();
                String save = gson.toJson(sendend);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知h5录屏功能是否可用
         */
        public static void sendRecFeatureState(WebView webView,String action) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // Echoes the requesting action with usable fixed at 1; onScreenRecUsable calls
                // this directly.
                RecFeatureState state = new RecFeatureState(action);
                Gson gson = new Gson();
                String save = gson.toJson(state);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 通知h5评论数量改变
         *
         * @param commentno 评论数量
         */
        public static void sendCommentCount(WebView webView, int commentno) {
            String url = webView == null ? null : webView.getUrl();
            if (webView != null && AppUtils.isAppUrl(url)) {
                // Sends action "commentcount" with the given number unchanged.
                SendCommentCount sendend = new SendCommentCount(commentno);
                Gson gson = new Gson();
                String save = gson.toJson(sendend);
                webView.loadUrl("javascript:app2js('" + save + "')");
            }
        }

        /**
         * 发送给H5动作值
         */
        private static class ActionModel implements BaseBean {
            /**
             * Payload holding only an action string, shared by the photoview, close, reloadpage,
             * share and paysuccess senders.
             */
            final String action;

            ActionModel(String action) {
                this.action = action;
            }
        }

        /**
         * 发送给H5录屏功能是否可用
         */
        private static class RecFeatureState implements BaseBean {

            final String action;

            /**
             * 功能是否可用
             */
            final int usable;

            RecFeatureState(String action) {
                // usable is always 1 because the constructor sets no other value.
                usable = 1;
                this.action = action;
            }
        }

        /**
         * 发送给H5广告模板使用状态
         */
        private static class UseAdTemplate implements BaseBean {

            final String action;

            /**
             * 使用状态
             */
            final int flag;

            UseAdTemplate(String action, boolean flag) {
                this.action = action;
                // Stored as an int so the page receives 1 or 0 rather than a JSON boolean.
                this.flag = flag ? 1 :0;
            }
        }

        /**
         * 发送给H5当前屏蔽状态
         */
        private static class MaskState implements BaseBean {
            final String action;

            /**
             * 是否屏蔽0vs1
             */
            final int maskstate;

            MaskState(boolean maskstate) {
                action = "maskstate";
                // The action is fixed, so callers supply only the state.
                this.maskstate = maskstate ? 1 : 0;
            }
        }

        /**
         * 发送给H5当前评论数量
         */
        private static class SendCommentCount implements BaseBean {
            final String action;

            /**
             * 评论数量
             */
            int count;

            /**
             * Plain numeric payload; no range check is applied to the count.
             */
            public SendCommentCount(int commentno) {
                action = "commentcount";
                count = commentno;
            }
        }

        /**
         * 新增相册照片后发给H5的图片ID和地址
         */
        private static class SendAddPhoto implements BaseBean {

            /**
             * 固定发送动作值 addalbumphoto
             */
            final String action;

            /**
             * 图片ID
             */
            long photoid;

            /**
             * 图片地址
             */
            String pic;

            /**
             * android设备 为 1
             */
            int clienttype;

            /**
             * 版本号
             */
            int clientversion;

            /**
             * clienttype is always 1 and clientversion comes from BApp.getAppVersionCode at
             * construction time.
             */
            SendAddPhoto(long oid, String image) {
                this.action = "addalbumphoto";
                this.photoid = oid;
                this.pic = image;
                this.clienttype = 1;
                this.clientversion = BApp.getAppVersionCode();
            }
        }

        /**
         * 选择产品规格后通知H5
         */
        private static class SendSku implements BaseBean {

            /**
             * 固定发送动作值 updatesku
             */
            final String action;

            /**
             * 产品选择字符串
             */
            String pvstr;

            /**
             * 是否可售卖
             */
            boolean in_sale;

            /**
             * 是否显示属性
             */
            int show_sku;

            /**
             * android设备 为 1
             */
            int clienttype;

            /**
             * 版本号
             */
            int clientversion;

            SendSku(String pvstr, boolean in_sale,int show_sku) {
                this.action = "updatesku";
                // pvstr is cleaned before it is serialized; the other fields are copied as they
                // are.
                this.pvstr =  stripQuotes(pvstr);
                this.in_sale = in_sale;
                this.show_sku = show_sku;
                this.clienttype = 1;
                this.clientversion = BApp.getAppVersionCode();
            }

            /**
             * Removes every double quote and leaves other characters alone. For example
             * "color":"red" becomes color:red, and null or empty text is returned unchanged.
             */
            private String stripQuotes(String text) {
                if (TextUtils.isEmpty(text)) return text;
                return text.replace("\"", "");
            }
        }

        /**
         * 发送给H5的用户信息
         */
        private static class SendUserModel implements BaseBean {
            /**
             * 用户ID
             */
            String userid;

            /**
             * 公开信息ID
             */
            String openuid;

            String session;

            String action;

            int clienttype;

            int clientversion;

            /**
             * The caller has already replaced null ids with "" and a missing act with "userinfo";
             * clienttype is fixed at 1.
             */
            SendUserModel(String userid,String act,String openuid,String session) {
                this.userid = userid;
                this.openuid = openuid;
                this.session = session;
                this.action = act;
                this.clienttype = 1;
                this.clientversion = BApp.getAppVersionCode();
            }
        }

        /**
         * 发送给H5的客户端信息
         */
        private static class ClientInfo implements BaseBean {
            /**
             * android设备 为 1
             */
            final int clienttype;

            /**
             * 版本号
             */
            final int clientversion;

            final String action;

            /**
             * clientversion is read when the object is built, so each reply carries the current
             * version code.
             */
            ClientInfo(String action) {
                this.clienttype = 1;
                this.clientversion = BApp.getAppVersionCode();
                this.action = action;
            }
        }
    }

    /**
     * 命令处理器
     */
    public static class CmdActionHandler implements CmdListener {
        /**
         * prefs and webView are optional and set through chained setters. Callbacks that need them
         * return early or skip work while they are null.
         */
        private SharedPreferences prefs;
        private WebView webView;
        private Context context;
        /**
         * Stays 0 unless the two-argument constructor sets it. It is passed on to many started
         * screens, and a non-zero value also lets onUnknownCmd restart MainActivity.
         */
        private int sourceType = 0;

        public CmdActionHandler(Context context) {
            this.context = context;
        }

        public CmdActionHandler(Context context,int source) {
            this.context = context;
            this.sourceType = source;
        }

        public CmdActionHandler setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public CmdActionHandler setPrefs(SharedPreferences prefs) {
            this.prefs = prefs;
            return this;
        }

        /**
         * Clears all three references. Commands already posted still reach this object afterwards,
         * and most callbacks then return early on the null context.
         */
        public void onDestroy() {
            this.context = null;
            this.webView = null;
            this.prefs = null;
        }

        @Override
        public void onMsgList(int msgType) {
            // msgType is passed for both message type arguments of showMessages.
            MessagesActivity.showMessages(context, msgType, msgType, sourceType);
        }

        @Override
        public void onPermission() {

        }

        @Override
        public void onOpenProduct(String prodType, long productId, boolean gotoTemplate, long skuId, String pv) {
            if (context == null) return;

            // Known product types store a positive productId in the matching AppConstants field
            // before opening their screen. 0 or a negative id keeps the stored value. Unknown
            // types open product detail only when productId is positive.
            switch (prodType == null ? "" : prodType) {
                case "textalbum":
                    if (productId > 0) {
                        AppConstants.textAlbumProductId = productId;
                    }
                    AlbumWorksActivity.start(context, prodType, gotoTemplate);
                    break;
                case "photobook":
                    if (productId > 0) {
                        AppConstants.photoBookProductId = productId;
                    }
                    TemplatesActivity.startCreateMode(context, gotoTemplate, skuId, pv, sourceType);
                    break;
                case "pailide":
                    if (productId > 0) {
                        AppConstants.pailideProductId = productId;
                    }
                    BApp.currentProduct = null;
                    LomoActivity.start(context, prodType, sourceType);
                    break;
                case "musicalbum":
                    if (productId > 0) {
                        AppConstants.musicAlbumProductId = productId;
                    }
                    AlbumWorksActivity.start(context, prodType, gotoTemplate);
                    break;
                case "book":
                    if (productId > 0) {
                        AppConstants.bookProductId = productId;
                    }
                    break;
                case "pintu":
                    if (productId > 0) {
                        AppConstants.pintuProductId = productId;
                    }
                    BApp.currentProduct = null;
                    LomoActivity.start(context, prodType, sourceType);
                    break;
                case "tuwen":
                    if (productId > 0) {
                        AppConstants.tuwenProductId = productId;
                    }
                    ArticlesActivity.startFrom(context, sourceType);
                    break;
                case "mvalbum":
                    if (productId > 0) {
                        AppConstants.mvAlbumProductId = productId;
                    }
                    AlbumWorksActivity.start(context, "mvalbum", false);
                    break;
                case "chongyin":
                    if (productId > 0) {
                        AppConstants.printProductId = productId;
                    }
                    BApp.currentProduct = null;
                    ProductDetailActivity.start(context, prodType, productId, AppConstants.printProductSpec, "照片冲印",
                            null, sourceType);
                    break;
                case "namecard":
                    if (productId > 0) {
                        AppConstants.nameCardProductId = productId;
                    }
                    CardsActivity.start(context, prodType, sourceType);
                    break;
                default:
                    if (productId > 0) {
                        ProductDetailActivity.start(context, prodType, productId, null, "商品详情", null, sourceType);
                    }
                    break;
            }
        }

        @Override
        public void onAccount() {
            if(context == null) return;

            if(TextUtils.isEmpty(Account.getUserId())){
                launchLogin();
                return;
            }

            AccountActivity.launch(context, 0);
        }

        @Override
        public void onCommentApp(long productId) {
            CommentsActivity.start(context, productId, false);
        }

        @Override
        public void onPreviewImage(String current, ArrayList<String> urls, ArrayList<String> urlsMark, boolean canShare, boolean canDownload) {
            // Needs a FragmentActivity to host the dialog, plus a non-empty current URL and a
            // non-empty url list; otherwise nothing is shown.
            if (context == null || !(context instanceof FragmentActivity) || TextUtils.isEmpty(current) || urls == null || urls.isEmpty()) {
                return;
            }

            // A BaseActivity that reports it is not active for UI is skipped, so no dialog is
            // shown on an activity that cannot display it.
            if (context instanceof BaseActivity && !((BaseActivity) context).isActiveForUi()) {
                return;
            }

            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            DialogFragment newFragment = PhotoDetailFragment.newInstance(urls, urlsMark, current, canShare, canDownload);
            // The photo dialog uses a normal style with a full-screen theme and is tagged with the
            // fragment's class name.
            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
            newFragment.show(fm, PhotoDetailFragment.class.getName());
        }

        @Override
        public void onScene(int state, int cur, int total, String title, String templateName) {

        }

        @Override
        public void onOpenUrl(String url, int target, boolean fullscreen, boolean showTitleBar, String type) {
            if (TextUtils.isEmpty(url)) return;

            // Trace: target 1 opens a new web screen, and target 2 hands the URL to any app that
            // can view it. target 0 loads the URL into the attached WebView, or opens a new web
            // screen when no WebView was set.
            if (target == 1) {
                if (context == null) return;
                WebViewActivity.openWebChecked(context, url, "详情", fullscreen, showTitleBar, sourceType, type);
            } else if (target == 2) {
                if (context == null) return;
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context. The
                    // catch covers URLs that no installed app can open.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (webView == null) {
                    if (context == null) return;
                    WebViewActivity.openWebChecked(context, url, "详情", fullscreen, showTitleBar, sourceType, type);
                } else {
                    AppUtils.loadUrl(webView, url);
                }
            }
        }

        @Override
        public void onCouponList() {
            if(context == null) return;

            if(TextUtils.isEmpty(Account.getUserId())){
                launchLogin();
                return;
            }

            CouponsActivity.start(context, null, 1, 0.0);
        }

        @Override
        public void onWorkLikes(String workNo) {
            if(context == null) return;
            if(TextUtils.isEmpty(workNo)) return;

            // E-card work numbers open the users list with type 12; any other work number opens
            // the likes list.
            if(WorksItem.isEcardNo(workNo)){
                UsersActivity.startWithEcard(context,12,workNo);
            }else{
                LikesActivity.start(context, workNo, null, -1);
            }
        }

        @Override
        public void onWorkComments(String workNo) {
            if(context == null) return;
            if(TextUtils.isEmpty(workNo)) return;

            CommentActivity.startForWork(context, workNo, null, null, false, true, -1);
        }

        @Override
        public void onBindTel() {
            if(context == null) return;

            // Asks LoginActivity to launch from this context; the context is not checked to be an
            // Activity here.
            LoginActivity.launchIfActivity(context);
        }

        @Override
        public void onScreenRecord(String recordUrl, String workMusic) {

        }

        @Override
        public void onHotProducts() {
            if(context == null) return;

            BaseFragmentActivity.startHot(context, sourceType);
        }

        @Override
        public void onWorkDeleted(boolean isDel) {

        }

        @Override
        public void onGotoComment(String workNo, long commentId, long replyId) {
            if(context == null) return;

            CommentActivity.startForComment(context, workNo, commentId, replyId, false);
        }

        @Override
        public void onScreenRecUsable(String action) {
            if(webView == null) return;

            // Replies straight away with usable fixed at 1, echoing the requesting action.
            App2Js.sendRecFeatureState(webView, action);
        }

        @Override
        public void onSaveToContacts(List<VCard.VCardBean> values,String avatar) {

        }

        /**
         * 选择SKU
         */
        @Override
        public void onSelectSku(long sku) {

        }

        @Override
        public void onShareApp() {
            TabMoreFragment.shareApp(context);
        }

        @Override
        public void onStowChange(String itemid,  int stowed) {
            // An empty itemid changes nothing. Otherwise both BApp flags are set even when stowed
            // is 0, and the "mylike_alter" preference is written only when prefs is set and stowed
            // is above 0.
            if(TextUtils.isEmpty(itemid))return;

            BApp.stowChanged = true;
            BApp.stowListChanged = true;
            if(prefs == null) return;

            if(stowed > 0) {
                prefs.edit().putBoolean("mylike_alter", true).apply();
            }
        }

        @Override
        public void onSetAlbumInfo(String title, String coverPic, String sharePic) {

        }

        @Override
        public void onUnknownCmd(CmdDetail cmdDetail) {
            // Only a handler built with a non-zero sourceType reacts. It starts MainActivity when
            // a context exists and BApp reports the main activity is not alive; otherwise unknown
            // commands are ignored.
            if (sourceType != 0) {
                if (context != null && !BApp.mainActivityAlive) {
                    MainActivity.start(context);
                }
            }
        }

        @Override
        public void onSelfProduct(int isSelf, long productId) {

        }

        @Override
        public void onOpenLocation(double lat, double lng, String name, String address) {

        }

        @Override
        public void onTouchPlay() {
            if(webView == null) return;

            // Tells the page to continue playback after a touch; nothing happens without a
            // WebView.
            App2Js.sendTouchPlay(webView);
        }

        @Override
        public void onReplacePic(String workNo) {

        }

        @Override
        public void onGotoMarket(String packageName) {
            if(!TextUtils.isEmpty(packageName) && context != null){
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=".concat(packageName)));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGotoSocialWork(String workNo,String jumpUrl, String openUid) {
            if(context == null) return;
            if(TextUtils.isEmpty(workNo)) return;

            // Plain and website e-card numbers open the jump URL in a web screen; other works open
            // the social detail screen with the work number.
            if(WorksItem.isEcardNo(workNo) || WorksItem.isEcardWebsiteNo(workNo)){
                WebViewActivity.openDetail(context,jumpUrl);
            }else{
                WorksDetailActivity.launchWithSocialUrl(context,workNo,jumpUrl,sourceType);
            }

        }

        @Override
        public void onShowAd(@NonNull String prodType, @NonNull String templateNo, String action) {

        }

        @Override
        public void onSubmitWork(String workNo) {

        }

        @Override
        public void onStowList() {
            if(context == null) return;

            if(TextUtils.isEmpty(Account.getUserId())){
                launchLogin();
                return;
            }

            UserFavoriteActivity.startPage(context);
        }

        @Override
        public void onCallPhone(String phone) {
            if(context == null) return;

            AppUtils.callPhone(context,phone);
        }

        @Override
        public void onOrderList() {
            if(context == null) return;

            if(TextUtils.isEmpty(Account.getUserId())){
                launchLogin();
                return;
            }

            OrdersActivity.start(context, 0, sourceType);
        }

        @Override
        public void onAddPic(String workNo, int maxCount, int allowCount, String memberUrl, int memberMaxCount) {

        }

        @Override
        public void onShowAlert(String toast) {
            if(TextUtils.isEmpty(toast))return;
            if(context == null) return;

            // The toast is shown only when the context is a BaseActivity; other contexts ignore
            // the alert.
            if(context instanceof BaseActivity){
                ((BaseActivity)context).showToast(toast);
            }
        }

        @Override
        public void onWorkStows(String workNo) {
            if(context == null || TextUtils.isEmpty(workNo)) return;
            // A logged-out user is sent to login; otherwise the users list opens with type 13 for
            // this work.
            if(TextUtils.isEmpty(Account.getUserId())){
               launchLogin();
                return;
            }
            UsersActivity.startWithEcard(context,13,workNo);
        }

        @Override
        public void onGotoTemplate(@NonNull String prodType, String jumpUrl, String templateNo, int memberLevel) {
            if(context == null) return;
            WebViewMouldActivity.startTemplate(context,prodType,jumpUrl,templateNo,memberLevel);
        }

        @Override
        public void onContact() {
            ServiceActivity.start(context);
        }

        @Override
        public void onGetClient(String action) {
            if(webView == null) return;

            App2Js.sendClientInfo(webView, action);
        }

        @Override
        public void onAddLike(@NonNull String workNo, long commentId, long replyId, boolean isLike) {

        }

        @Override
        public void onGotoAuthor(String openUid) {
            if(context == null) return;
            if(TextUtils.isEmpty(openUid)) return;

            UserActivity.start(context, openUid, 0, sourceType);
        }

        @Override
        public void onCopyWork(@NonNull String workNo, int copyType) {

        }

        @Override
        public void onFullscreenChange(int fullscreen) {

        }

        @Override
        public void onShare(String url, String pic, String title, String desc, String action, String workNo, String picMini) {
            // A null context also fails the instanceof test, so no separate null check is needed
            // here.
            if (! (context instanceof FragmentActivity)) {
                return;
            }

            if (context instanceof BaseActivity && !((BaseActivity)context).isActiveForUi()) {
                return;
            }

            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            // Bundles desc, pic, title, url, workNo and picMini into one web share content, shown
            // in a bottom-styled dialog that can be cancelled.
            DialogFragment newFragment = ShareDialogFragment.newInstance(0, null, new ShareHelper.WebContent(desc,pic,title,url,workNo,picMini),true);
            newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
            newFragment.setCancelable(true);
            newFragment.show(fm, ShareDialogFragment.class.getName());
        }

        @Override
        public void onToBeMember(String notice, @NonNull String memberUrl) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showMembershipDialog(notice, memberUrl);
            }
        }

        @Override
        public void onGotoWork(String workNo, String jumpUrl) {
            if(context == null) return;
            if(TextUtils.isEmpty(workNo)) return;

            // Plain e-card numbers preview with mode 1 using the number and URL. Website e-card
            // numbers preview with mode 3 and pass null for both, and other works open the works
            // web screen.
            if(WorksItem.isEcardNo(workNo)){
                ECardPreviewActivity.startPreviewByNo(context,workNo,jumpUrl,1);
            }else if(WorksItem.isEcardWebsiteNo(workNo)){
                ECardPreviewActivity.startPreviewByNo(context,null,null,3);
            }
            else {
                WebViewWorksActivity.startWithAction(context,workNo,jumpUrl,sourceType,null);
            }
        }

        @Override
        public void onCopyText(String copyTxt) {
            if(context == null) return;

            if(TextUtils.isEmpty(copyTxt))return;
            // The text is copied only when the clipboard service exists, and only a BaseActivity
            // context shows the success toast.
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cmb != null) {
                cmb.setPrimaryClip(ClipData.newPlainText("复制", copyTxt));

                if(context instanceof BaseActivity) {
                    ((BaseActivity) context).showToast("复制成功");
                }
            }
        }

        /**
         * Public so callers outside the handler can start login; it does nothing once the context
         * has been cleared.
         */
        public void launchLogin() {
            if(context == null) return;

            LoginActivity.start(context);
        }

        @Override
        public void onTaobao(String openid,String isvCode) {

        }

        @Override
        public void onNotice() {
            // Builds a fixed help page URL and passes it both as the page to open and as the share
            // link.
            String url = "https://www.sample-shop.example/".concat("public/help");
            WebViewActivity.openWebWithShare(context,url,"冲印须知",0,null,url);
        }

        @Override
        public void onGotoMini(String miniType, String appId, String path) {
            if(TextUtils.isEmpty(appId))return;

            // appId must be non-empty; miniType is ignored and only appId and path are forwarded.
            ShareHelper.launchMiniProgram(context,appId,path);
        }

        @Override
        public void onBackEvent(boolean interceptBack) {

        }

        @Override
        public void onUserFans() {
            if(context == null) return;
            // Opens the users list with type 2, unlike the work-based lists, which use 11, 12 and
            // 13.
            UsersActivity.startWithType(context,2,sourceType);
        }

        @Override
        public void onWorkVisitors(String workNo) {
            if(context == null) return;
            if(TextUtils.isEmpty(workNo)) return;

            if(TextUtils.isEmpty(Account.getUserId())){
                launchLogin();
                return;
            }
            // Only a logged-in user reaches the visitor list, which opens with type 11.
            UsersActivity.startWithEcard(context,11,workNo);
        }

        @Override
        public void onEditWork(String workNo) {

        }

        @Override
        public void onLogin() {
            // Login starts only when prefs has been set, a context exists and no user id is
            // stored. A handler built without setPrefs never opens login from this command.
            if (prefs != null && context != null && TextUtils.isEmpty(Account.getUserId())) {
                try {
                    LoginActivity.start(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGetUser(String action) {
            if(webView == null) return;

            App2Js.sendUserInfo(webView, action);
        }

        @Override
        public void onDeleteWork() {

        }

        @Override
        public void onShowButtons(List<String> showBtns) {

        }

        @Override
        public void onAddress() {
            if(context == null)return;
            if(TextUtils.isEmpty(Account.getUserId())){
                launchLogin();
                return;
            }

            // Requires a logged-in user, like coupons, orders and favourites; otherwise login is
            // started first.
            AddrListActivity.start(context,0,null);
        }

        @Override
        public void onMoreComment(long productId,boolean isTemplate) {
            if(context == null) return;
            // isTemplate comes from executeCmd's product type check and is passed straight to the
            // comments screen.
            CommentsActivity.start(context,productId,isTemplate);
        }

        @Override
        public void onPay(String payMode, long prodId, String orderNo) {

        }

        @Override
        public void onRefresh() {
            // Posts the "ECardStateUpdate" action through EventMessage; the handler itself does
            // nothing else on refresh.
            EventMessage.postAction("ECardStateUpdate");
        }
    }

}
