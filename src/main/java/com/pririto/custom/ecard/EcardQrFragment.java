/*
 * Builds a business-card poster bitmap from the current card, its downloaded QR and avatar images
 * and bundled icons, shows it, saves it as a JPEG to the public Pictures folder and opens a share
 * dialog. The card comes from ECardManager's cache or an asynchronous load, and loadCardImages
 * starts the two image downloads. Every download completion, plus onActivityCreated and
 * loadCardImages itself, posts MSG_RENDER, which redraws the whole poster from whatever bitmaps
 * are present at that moment. The first share press saves the poster. Once the media scan
 * finishes, sharedToMoments flips and later presses only reopen the dialog. The saved path and
 * that flag survive recreation through the instance state.
 */
package com.pririto.custom.ecard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.ShareDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.server.ResponseCallback;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class EcardQrFragment extends BaseFragment {
    private static final String TAG = "l0";
    private static final String EXTRA_SAVE_FILE_KEY = "EXTRA_SAVE_FILE";
    private static final String EXTRA_SAVE_STATE_KEY = "EXTRA_SAVE_STATE";

    /**
     * Message code handled by onMessageReceived; each message sent triggers a full re-render of
     * the poster.
     */
    private final int MSG_RENDER = 1;
    /**
     * Carries MSG_RENDER messages, and also receives the post-scan UI update from onMediaScanned.
     */
    private final WeakMessageHandler handler = new WeakMessageHandler(this);

    private String userId;
    private ECard cardInfo;
    /**
     * Becomes true after a saved poster has been scanned. It switches the button label and makes
     * the share button reopen the dialog instead of saving again.
     */
    private boolean sharedToMoments;
    /**
     * Absolute path of the last saved JPEG, restored from state so the share dialog can still find
     * the file after recreation.
     */
    private String savedFilePath;

    /**
     * Avatar and QR bitmaps are set by image-loader callbacks; either may still be null when a
     * render runs.
     */
    private Bitmap avatarBitmap;
    private Bitmap qrBitmap;
    /**
     * The three icons are decoded in onCreateView and recycled in onDestroyView, so they exist
     * only while the view does.
     */
    private Bitmap phoneIconBitmap;
    private Bitmap weixinIconBitmap;
    private Bitmap addressIconBitmap;
    /**
     * Latest rendered poster; this is the bitmap saveCardToGallery compresses.
     */
    private Bitmap cardBitmap;

    private ImageView qrImageView;
    private TextView shareTextView;

    private CardQrHost hostCallback;

    public EcardQrFragment() {

    }

    public static EcardQrFragment newInstance() {
        return new EcardQrFragment();
    }

    @Override
    public void refreshData() {
        // Only the user id is refreshed; the card and images loaded in onCreate stay as they are.
        userId = Account.getUserId();
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }

        if (msg.what == MSG_RENDER) {
            updateCardPreview();
        }
    }

    /**
     * Needs both the view and the card. Missing images just leave their areas blank, so this can
     * run before the downloads finish and again after each one.
     */
    private void updateCardPreview() {
        if (qrImageView == null) {
            return;
        }
        if (cardInfo == null) {
            return;
        }


        // Each call allocates a new 1162x1242 ARGB_8888 bitmap, about 1162*1242*4 = 5,772,816
        // bytes.
        cardBitmap = renderCard(cardInfo, avatarBitmap, qrBitmap, phoneIconBitmap, weixinIconBitmap, addressIconBitmap);

        if (cardBitmap == null) {
            return;
        }

        if (cardBitmap.isRecycled()) {
            return;
        }

        qrImageView.setImageBitmap(cardBitmap);
    }

    /**
     * 画名片界面
     *
     * @return 图片
     */
    private static Bitmap renderCard(ECard card, final Bitmap headImage, final Bitmap qrImage, final Bitmap phoneIcon, final Bitmap weixinIcon, final Bitmap addrIcon) {

        // Every position is a fixed pixel coordinate on this canvas: a 700 px top band holds the
        // avatar, name, job, company and contact rows, and below it sit the QR code on the left
        // and two prompt lines on the right.
        Bitmap bmp = Bitmap.createBitmap(1162, 1242, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        String name = card.getContent("name");
        String job = card.getContent("jobtitle");
        String corpname = card.getContent("company");
        String phone = card.getContent("phone");
        String weixin = card.getContent("weixin");
        String addr = card.getContent("addr");

        canvas.drawColor(Color.parseColor("#ffffff"));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        Paint framePaint = new Paint();
        framePaint.setColor(Color.RED);
        framePaint.setStyle(Paint.Style.STROKE);

        Rect srcRect = new Rect();
        Rect dstRect = new Rect();
        // Metrics for sizes 80, 50 and 48 are read ahead of time so each baseline can be set to
        // top minus ascent. Ascent is negative, so the name drawn with top 34 puts its baseline at
        // 34 + |ascent| and its glyph tops near y = 34.
        textPaint.setTextSize(80);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textPaint.setTextSize(50);
        Paint.FontMetrics fontMetrics1 = textPaint.getFontMetrics();
        textPaint.setTextSize(48);
        Paint.FontMetrics fontMetrics2 = textPaint.getFontMetrics();

        textPaint.setColor(Color.WHITE);

        // textPaint is reused to paint the white top band with a faint black shadow, then the
        // shadow is cleared so no text drawn later gets one.
        textPaint.setShadowLayer(10, 0, 0, Color.parseColor("#18" + "000000"));
        dstRect.set(0, 0, 1162, 700);
        canvas.drawRect(dstRect, textPaint);
        textPaint.clearShadowLayer();


        if (headImage != null && !headImage.isRecycled()) {
            srcRect.set(0, 0, headImage.getWidth(), headImage.getHeight());
            // The whole source image is scaled into a 260x260 square, so a non-square avatar is
            // stretched.
            dstRect.set(34, 34, 294, 294);
            canvas.drawBitmap(headImage, srcRect, dstRect, paint);
        }

        if (qrImage != null && !qrImage.isRecycled()) {
            srcRect.set(0, 0, qrImage.getWidth(), qrImage.getHeight());
            // QR code is drawn at 300x300 in the lower left, beside the two prompt lines.
            dstRect.set(44, 795, 344, 1095);
            canvas.drawBitmap(qrImage, srcRect, dstRect, paint);
        }

        if (phoneIcon != null && !phoneIcon.isRecycled()) {
            srcRect.set(0, 0, phoneIcon.getWidth(), phoneIcon.getHeight());
            // Icons are 60x60 at x = 44, with tops 350, 450 and 550 matching the tops of the
            // phone, weixin and address text rows.
            dstRect.set(44, 350, 104, 410);
            canvas.drawBitmap(phoneIcon, srcRect, dstRect, paint);
        }


        if (weixinIcon != null && !weixinIcon.isRecycled()) {
            srcRect.set(0, 0, weixinIcon.getWidth(), weixinIcon.getHeight());
            dstRect.set(44, 450, 104, 510);
            canvas.drawBitmap(weixinIcon, srcRect, dstRect, paint);
        }

        if (addrIcon != null && !addrIcon.isRecycled()) {
            srcRect.set(0, 0, addrIcon.getWidth(), addrIcon.getHeight());
            dstRect.set(44, 550, 104, 610);
            canvas.drawBitmap(addrIcon, srcRect, dstRect, paint);
        }

        // breakText counts how many leading characters fit in the given width, and only those are
        // drawn, with no ellipsis. Name, job and company get 800 px from x = 328, and the contact
        // rows get 990 px from x = 137.
        float[] measuredWidth = new float[1];
        if (!TextUtils.isEmpty(name)) {
            textPaint.setColor(Color.parseColor("#232323"));
            textPaint.setTextSize(80);
            int charCnt = textPaint.breakText(name, 0, name.length(), true, 800, measuredWidth);
            canvas.drawText(name, 0, charCnt, 328, 34 - fontMetrics.ascent, textPaint);

        }

        if (!TextUtils.isEmpty(job)) {
            textPaint.setColor(Color.parseColor("#888888"));
            textPaint.setTextSize(50);
            int charCnt = textPaint.breakText(job, 0, job.length(), true, 800, measuredWidth);
            canvas.drawText(job, 0, charCnt, 328, 150 - fontMetrics1.ascent, textPaint);
        }


        if (!TextUtils.isEmpty(corpname)) {
            textPaint.setColor(Color.parseColor("#333333"));
            textPaint.setTextSize(48);
            int charCnt = textPaint.breakText(corpname, 0, corpname.length(), true, 800, measuredWidth);
            canvas.drawText(corpname, 0, charCnt, 328, 247 - fontMetrics2.ascent, textPaint);
        }

        if (!TextUtils.isEmpty(phone)) {
            textPaint.setColor(Color.parseColor("#333333"));
            textPaint.setTextSize(48);
            int charCnt = textPaint.breakText(phone, 0, phone.length(), true, 600 + 390, measuredWidth);
            canvas.drawText(phone, 0, charCnt, 137, 350 - fontMetrics2.ascent, textPaint);
        }

        if (!TextUtils.isEmpty(weixin)) {
            textPaint.setColor(Color.parseColor("#333333"));
            textPaint.setTextSize(48);
            int charCnt = textPaint.breakText(weixin, 0, weixin.length(), true, 600 + 390, measuredWidth);
            canvas.drawText(weixin, 0, charCnt, 137, 450 - fontMetrics2.ascent, textPaint);
        }

        if (!TextUtils.isEmpty(addr)) {
            textPaint.setColor(Color.parseColor("#333333"));
            textPaint.setTextSize(48);
            int charCnt = textPaint.breakText(addr, 0, addr.length(), true, 600 + 390, measuredWidth);
            canvas.drawText(addr, 0, charCnt, 137, 550 - fontMetrics2.ascent, textPaint);
            // The address gets at most two lines, and anything that fits on neither is dropped.
            // For example, with 40 characters where 25 fit, charCnt is 25; if the remaining 15
            // fit, charCnt2 is 25 + 15 = 40 and characters 25 to 39 go on the line with top 600.
            if (charCnt != addr.length()) {
                // The rest of the address goes to a second line
                int charCnt2 = charCnt + textPaint.breakText(addr, charCnt, addr.length(), true, 600 + 390, measuredWidth);
                canvas.drawText(addr, charCnt, charCnt2, 137, 600 - fontMetrics2.ascent, textPaint);
            }
        }

        // Two fixed prompt lines sit to the right of the QR code at x = 388, with tops 877 and
        // 967.
        textPaint.setColor(Color.parseColor("#7B80E5"));
        textPaint.setTextSize(48);
        canvas.drawText("长按识别小程序码查看我的名片", 388, 877 - fontMetrics2.ascent, textPaint);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextSize(48);
        canvas.drawText("使用 “名片设计宝” 收藏名片", 388, 967 - fontMetrics2.ascent, textPaint);

        return bmp;
    }

    /**
     * Writes the current poster as a JPEG at quality 95 into Pictures/KDCY under a random unused
     * name. On success it records the path, starts a media scan and opens the share dialog without
     * waiting for the scan; any exception ends in a generic toast.
     */
    private void saveCardToGallery() {
        if (cardBitmap == null) {
            return;
        }
        if (cardBitmap.isRecycled()) {
            return;
        }

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (path == null) {
            showShortToast("无法保存!");
            return;
        }

        // Unmounted storage aborts only when it is removable; otherwise saving goes on, and a
        // write failure lands in the catch below.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (Environment.isExternalStorageRemovable()) {
                showShortToast("无法保存!");
                return;
            }
        }

        try {
            File dir = new File(path, "KDCY");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            Context context = getContext();
            if (context == null) {
                return;
            }

            File file;
            // New random names are drawn until one does not exist, so an existing poster is never
            // overwritten.
            do {
                String name = AppUtils.randomString(8) + ".jpg";
                file = new File(dir, name);
            } while (file.exists());

            boolean saved;
            // The stream is closed before the result is checked. If compress returns false,
            // savedFilePath keeps its previous value.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                saved = cardBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            }
            if (!saved) {
                showShortToast("保存失败!");
                return;
            }

            savedFilePath = file.getAbsolutePath();

            final String msg = "已保存至：" + file.getAbsolutePath();

            // The scan result is passed to onMediaScanned, which moves the UI work onto the
            // handler through post.
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            onMediaScanned(msg, path, uri);
                        }
                    });

            showShareDialog();

        } catch (Exception exception) {
            exception.printStackTrace();
            showShortToast("出错了");
        }
    }

    /**
     * Sets the flag before posting, so the posted label update already shows the re-share text
     * next to the long toast with the saved path.
     */
    private void onMediaScanned(String msg, String path, Uri uri) {
        sharedToMoments = true;

        handler.post(() -> onShareStarted(msg));
    }

    /**
     * Opens the dialog only if the recorded file still exists. The dialog is shown through the
     * child fragment manager with a bottom dialog style.
     */
    private void showShareDialog() {

        if (savedFilePath == null) {
            showShortToast("分享图片不存在!");
            return;
        }

        File file = new File(savedFilePath);
        if (!file.exists()) {
            showShortToast("分享图片不存在!");
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        DialogFragment dialogFragment = ShareDialogFragment.newWechatInstance(1, savedFilePath, true);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogStyleBottom);
        dialogFragment.setCancelable(true);

        dialogFragment.show(fragmentManager, ShareDialogFragment.class.getName());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posts a render so a card that was already cached in onCreate is drawn once the view
        // exists.
        handler.obtainMessage(MSG_RENDER).sendToTarget();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // hostCallback is set only when the activity implements CardQrHost. It is used only to
        // remove a cover when it is also a BaseActivity.
        if (context instanceof CardQrHost) {
            hostCallback = (CardQrHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is used when present, otherwise the arguments. newInstance sets no
        // arguments, so a fresh instance made through it starts with nothing restored.
        restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);

        userId = Account.getUserId();

        // A cached current card is used at once; otherwise it is loaded asynchronously. A list
        // result uses its first element, and an empty result does nothing, leaving the preview
        // blank.
        ECard data = ECardManager.getInstance().getCurrentCard();
        if (data == null) {

            ECardManager.getInstance().loadCard(userId, new ResponseCallback<ECard>() {
                @Override
                public void onListSuccess(List<ECard> list) {
                    if (list == null || list.isEmpty()) {
                        showShortToast("出错了!");
                        return;
                    }
                    loadCardImages(list.get(0));
                }

                @Override
                public void onError(int errorCode, String msg) {
                    showShortToast("出错了!");
                }

                @Override
                public void onSuccess(ECard data) {
                    // The host cover is removed only on the single-card success path.
                    if (hostCallback instanceof BaseActivity) {
                        ((BaseActivity) hostCallback).removeCoverOnUi();
                    }

                    if (data != null) {
                        loadCardImages(data);
                    } else {
                        showShortToast("出错了!");
                    }

                }

                @Override
                public void onEmpty() {

                }
            });
        } else {
            loadCardImages(data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ecard_qr, container, false);
        qrImageView = view.findViewById(R.id.imageView);

        shareTextView = view.findViewById(R.id.shareButtonView);
        shareTextView.setOnClickListener(this::onShareClick);
        updateShareLabel();
        // Icons are decoded for each new view and recycled in onDestroyView, so they are rebuilt
        // if the view is recreated.
        phoneIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tip_phone);
        weixinIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tip_weixin);
        addressIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tip_addr);

        return view;
    }

    private void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        sharedToMoments = savedInstanceState.getBoolean(EXTRA_SAVE_STATE_KEY);
        savedFilePath = savedInstanceState.getString(EXTRA_SAVE_FILE_KEY);
    }

    @Override
    public void onDestroyView() {
        // Clearing qrImageView makes any later render message or download callback stop early in
        // updateCardPreview.
        qrImageView = null;
        shareTextView = null;
        super.onDestroyView();
        if (phoneIconBitmap != null && !phoneIconBitmap.isRecycled()) {
            phoneIconBitmap.recycle();
            phoneIconBitmap = null;
        }

        if (weixinIconBitmap != null && !weixinIconBitmap.isRecycled()) {
            weixinIconBitmap.recycle();
            weixinIconBitmap = null;
        }

        if (addressIconBitmap != null && !addressIconBitmap.isRecycled()) {
            addressIconBitmap.recycle();
            addressIconBitmap = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Persists the saved path and the share flag that restoreState reads back in onCreate.
        outState.putString(EXTRA_SAVE_FILE_KEY, savedFilePath);
        outState.putBoolean(EXTRA_SAVE_STATE_KEY, sharedToMoments);

        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the card, starts both downloads and sends one render right away so the text appears
     * before the images. The downloads run asynchronously and may finish in either order, each
     * triggering another render.
     */
    private void loadCardImages(ECard data) {
        if (data == null) {
            return;
        }

        cardInfo = data;

        ImageLoadingListener qrListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                qrBitmap = loadedImage;

                handler.obtainMessage(MSG_RENDER).sendToTarget();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
        ImageLoader.getInstance().loadImage(cardInfo.getQrCodeUrl(), qrListener);

        ImageLoadingListener headlistener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                avatarBitmap = loadedImage;

                handler.obtainMessage(MSG_RENDER).sendToTarget();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
        ImageLoader.getInstance().loadImage(cardInfo.getFrontPic(), headlistener);

        handler.obtainMessage(MSG_RENDER).sendToTarget();
    }

    /**
     * Marker interface; an activity implementing it is kept as hostCallback.
     */
    public interface CardQrHost {

    }

    private void updateShareLabel() {
        TextView tv = shareTextView;
        if (tv == null) {
            return;
        }
        if (sharedToMoments) {
            tv.setText("分享至朋友圈");
        } else {
            tv.setText("保存名片海报分享至朋友圈");
        }
    }

    /**
     * Until the saved poster has been scanned, a press saves a new poster and opens the dialog;
     * after that it only reopens the dialog for the existing file.
     */
    private void onShareClick(View view) {
        if (sharedToMoments) {
            showShareDialog();
        } else {
            saveCardToGallery();
        }
    }

    private void onShareStarted(String msg) {
        updateShareLabel();

        showLongToast(msg);
    }
}
