/*
 * DialogFragment that shows a title, message, progress bar and an optional cancel button. show
 * builds it through newInstance, and onCreate copies the arguments bundle into fields.
 * onCreateView then finds the views and updateViews pushes the fields into them. setProgress and
 * setCancelVisible may be called at any time; they only store values until the views exist. Back,
 * outside touch (onCancel) or the cancel button (onClick) passes the extraBundle string to the
 * listener, which comes from show or from a host Activity implementing CancelListener.
 */
package com.pririto.custom.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pririto.photoprint.R;

public class CustomProgressDialog extends DialogFragment implements View.OnClickListener{
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_CANCEL_TEXT = "ARG_CANCEL_TEXT";
    private static final String ARG_MAX_PROGRESS = "ARG_MAX_PROGRESS";
    private static final String ARG_EXTRA_BUNDLE = "ARG_EXTRA_BUNDLE";

    private TextView titleView;
    private TextView messageView;
    private View spaceLine;
    private CustomProgressView progressView;
    private TextView cancelButton;
    private String message;
    private String title;
    private String cancelText;
    /**
     * Opaque string that is passed back unchanged to onCancelled so the caller can tell dialogs
     * apart.
     */
    private String extraBundle;
    /**
     * Zero or negative values are replaced with 100 in updateViews.
     */
    private int maxProgress;
    private int progress;

    private boolean cancelVisible = true;
    private CancelListener listener;

    /**
     * Runs via view.post from setProgress, so it shows whatever message holds when the runnable
     * executes; null shows as empty text.
     */
    private void updateMessage(){
        if(message == null){
            messageView.setText("");
        }else{
            messageView.setText(message);
        }
    }

    public CustomProgressDialog(){
    }

    /**
     * Values go into the arguments bundle rather than fields, so they survive the fragment being
     * recreated and are read back in onCreate.
     */
    public static CustomProgressDialog newInstance(int maxProgress, String title, String message, String cancelText, String extraBundle) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CANCEL_TEXT, cancelText);
        args.putInt(ARG_MAX_PROGRESS, maxProgress);
        args.putString(ARG_EXTRA_BUNDLE, extraBundle);

        CustomProgressDialog fragment = new CustomProgressDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener lives only in this field and not in the arguments, so a recreated fragment gets
     * one only through onAttach.
     */
    private void setListener(CancelListener listener){
        this.listener = listener;
    }

    /**
     * 传入当前Activity的FragmentManager, 显示自定义的进度条对话框，用于显示下载进度等
     * @param fragmentManager 传入当前Activity的FragmentManager
     * @param maxProgress 最大进度
     * @param title 标题，如"提示"
     * @param message 当前提示信息，如下载进度，"正在上传:12%"等
     * @param cancelText 取消按钮的文本，为空时显示"取消"
     * @param extraBundle 此字段值在点击取消按钮或返回退出时将一同传递给取消回调，可以由开发者自行定义，用于区分是哪个对话框
     * @param listener 取消回调
     * @return 未能显示对话框时返回false
     */
    public static boolean show(@NonNull FragmentManager fragmentManager, int maxProgress, String title, String message, String cancelText, String extraBundle, CancelListener listener){
        // DialogFragment.show commits a transaction, which throws once the state is saved;
        // returning false lets the caller skip showing instead.
        if(fragmentManager.isStateSaved()){
            return false;
        }
        CustomProgressDialog dialog =CustomProgressDialog.newInstance(maxProgress,title,message,cancelText,extraBundle);
        dialog.setListener(listener);
        dialog.setStyle(STYLE_NO_TITLE,R.style.Dialog_NoTitleNoFramePadding);
        dialog.show(fragmentManager,CustomProgressDialog.class.getName());
        return true;
    }
    /**
     * Uses max 100, no title and the default cancel label; extraBundle is null, so the listener
     * receives null.
     */
    public static boolean show(@NonNull FragmentManager fragmentManager,String message, CancelListener listener){
        return CustomProgressDialog.show(fragmentManager,100,null,message,null,null,listener);
    }

    /**
     * Before onCreateView this does nothing; the stored max and progress are applied later by
     * updateViews.
     */
    private void updateProgress(){
        if(progressView ==null){
            return;
        }
        progressView.setMax(maxProgress);
        progressView.setProgress(progress);
    }

    private void updateViews() {
        // Returns early when called before the views exist; onCreateView calls it again once they
        // are found.
        if (messageView == null) return;

        if(!TextUtils.isEmpty(title)){
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }else{
            titleView.setText("");
            titleView.setVisibility(View.GONE);
        }

        // An absent argument reads as 0 and becomes 100 here. With max 100, a stored progress of
        // 150 is clamped to 100.
        if(maxProgress <=0){
            maxProgress =100;
        }
        if(progress >maxProgress){
            progress = maxProgress;
        }
        updateProgress();


        if(TextUtils.isEmpty(message)){
            messageView.setText("");
        }else{
            messageView.setText(message);
        }

        if(!TextUtils.isEmpty(cancelText)){
            cancelButton.setText(cancelText);
        }else{
            // An empty or null cancelText falls back to the built-in label.
            cancelButton.setText("取消");
        }

        if(cancelVisible){
            spaceLine.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }else{
            spaceLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    public boolean isCancelVisible() {
        return cancelVisible;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs after show has set the listener, so a host Activity that implements
        // CancelListener replaces the one passed to show.
        if(context instanceof CancelListener){
            this.listener = (CancelListener) context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener !=null){
            listener.onCancelled(extraBundle);
        }
    }

    @Override
    public void onClick(View v) {
        // Only a click on the cancel button id reports to the listener, but dismiss runs for any
        // click, with or without a listener.
        if (listener != null) {
            int id = v.getId();
            if (R.id.custom_btn_cancel == id) {
                listener.onCancelled(extraBundle);
            }
        }
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // getInt returns 0 when the key is missing, which updateViews turns into 100.
            maxProgress = bundle.getInt(ARG_MAX_PROGRESS);
            title = bundle.getString(ARG_TITLE);
            message = bundle.getString(ARG_MESSAGE);
            cancelText = bundle.getString(ARG_CANCEL_TEXT);
            extraBundle = bundle.getString(ARG_EXTRA_BUNDLE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Supplies its own dialog theme.
        return new Dialog(getContext(),R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_progress_dialog, container, false);
        titleView = (TextView)view.findViewById(R.id.custom_dialog_title);
        messageView = (TextView)view.findViewById(R.id.custom_dialog_text);
        spaceLine = view.findViewById(R.id.custom_space_line);
        cancelButton = (TextView)view.findViewById(R.id.custom_btn_cancel);

        cancelButton.setOnClickListener(this);
        progressView = (CustomProgressView)view.findViewById(R.id.custom_dialog_progress);
        // Must follow every findViewById, because updateViews dereferences all of these views.
        updateViews();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here means cancel events after detach reach no host.
        this.listener = null;
    }

    public void setCancelVisible(boolean visible) {
        this.cancelVisible = visible;
        // Before the view exists, only the flag is kept; updateViews applies it on creation.
        if (cancelButton == null) return;
        if(cancelVisible){
            spaceLine.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }else{
            spaceLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Example: a second setProgress(40, "12%") returns at once. Because the check needs a non-null
     * message, the first call always goes through. Before the view exists, progress is stored
     * unclamped and clamped later by updateViews. Once it exists, the bar updates immediately,
     * while the text is queued with view.post.
     */
    public void setProgress(int progress, String text) {
        //和现有相同则不做任何操作
        if(this.message != null && this.progress == progress &&  this.message.equals(text)){
            return;
        }

        this.progress = progress;
        this.message = text;
        if(this.messageView ==null){
            return;
        }

        if(progress >maxProgress){
            this.progress = maxProgress;
        }
        updateProgress();
        View view = this.messageView;
		if(view == null){
			return;
		}
        view.post(this::updateMessage);
    }

    /**
     * 取消回调接口
     */
    public interface CancelListener{
        /**
         * 对话框在点击取消或返回键时回调
         * @param extraBundleData 显示对话框时传进来的附加信息
         */
        public void onCancelled(String extraBundleData);
    }
}
