package com.pririto.custom.feed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pririto.custom.account.Account;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.social.AuthorBean;
import com.pririto.photoprint.R;

/**
 * The reply panel at the bottom of a comment screen: an input addressed to a work's author, a
 * comment or a reply, and for a comment or reply the actions copy, report and (for one's own)
 * delete. The hosting activity implements ReplyListener and does the network work.
 */
public class ReplyFragment extends Fragment {

    public interface ReplyListener {
        void onPanelClosed();

        /**
         * comment and reply are null for a comment on the work itself.
         */
        void onSendComment(String workNo, FeedComment comment, FeedComment.Reply reply, String content);

        void copyComment(FeedComment comment, FeedComment.Reply reply);

        void reportComment(FeedComment comment, FeedComment.Reply reply);

        void onDeleteComment(FeedComment comment, FeedComment.Reply reply);
    }

    private static final String ARG_USER_KEY = "ARG_USER_KEY";
    private static final String ARG_USER_TOKEN = "ARG_USER_TOKEN";
    private static final String ARG_WORK_NO = "ARG_WORK_NO";
    private static final String ARG_PRE_HINT = "ARG_PRE_HINT";
    private static final String ARG_COMMENT = "ARG_COMMENT";
    private static final String ARG_REPLY = "ARG_REPLY";
    private static final String ARG_SHOW_INPUT = "ARG_SHOW_INPUT";

    private String userKey;
    private String userToken;
    private String workNo;
    private String preHint;
    private FeedComment comment;
    private FeedComment.Reply reply;
    private boolean showInput;

    private EditText inputView;
    private View actionsLayout;
    private View deleteView;

    public static ReplyFragment newInstance(String userKey, String userToken, String workNo, String preHint,
                                            FeedComment comment, FeedComment.Reply reply, boolean showInput) {
        ReplyFragment fragment = new ReplyFragment();
        Bundle args = new Bundle(7);
        args.putString(ARG_USER_KEY, userKey);
        args.putString(ARG_USER_TOKEN, userToken);
        args.putString(ARG_WORK_NO, workNo);
        args.putString(ARG_PRE_HINT, preHint);
        args.putParcelable(ARG_COMMENT, comment);
        args.putParcelable(ARG_REPLY, reply);
        args.putBoolean(ARG_SHOW_INPUT, showInput);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Points the panel, already added, at a new target. A new target starts with an empty input.
     */
    public void update(String userKey, String userToken, String workNo, String preHint,
                       FeedComment comment, FeedComment.Reply reply, boolean showInput) {
        boolean sameTarget = TextUtils.equals(this.workNo, workNo)
                && idOf(this.comment) == idOf(comment) && idOf(this.reply) == idOf(reply);
        this.userKey = userKey;
        this.userToken = userToken;
        this.workNo = workNo;
        this.preHint = preHint;
        this.comment = comment;
        this.reply = reply;
        this.showInput = showInput;
        if (inputView != null && !sameTarget) {
            inputView.setText("");
        }
        bindTarget();
    }

    private static long idOf(FeedComment comment) {
        return comment == null ? 0 : comment.getId();
    }

    private static long idOf(FeedComment.Reply reply) {
        return reply == null ? 0 : reply.getId();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userKey = args.getString(ARG_USER_KEY);
            userToken = args.getString(ARG_USER_TOKEN);
            workNo = args.getString(ARG_WORK_NO);
            preHint = args.getString(ARG_PRE_HINT);
            comment = args.getParcelable(ARG_COMMENT);
            reply = args.getParcelable(ARG_REPLY);
            showInput = args.getBoolean(ARG_SHOW_INPUT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reply, container, false);
        inputView = root.findViewById(R.id.edit_reply);
        actionsLayout = root.findViewById(R.id.layout_reply_actions);
        deleteView = root.findViewById(R.id.txt_reply_delete);
        root.findViewById(R.id.layout_reply_root).setOnClickListener(v -> close());
        root.findViewById(R.id.btn_send).setOnClickListener(v -> send());
        root.findViewById(R.id.txt_reply_copy).setOnClickListener(v -> {
            ReplyListener l = listener();
            if (l != null) {
                l.copyComment(comment, reply);
            }
        });
        root.findViewById(R.id.txt_reply_report).setOnClickListener(v -> {
            ReplyListener l = listener();
            if (l != null) {
                l.reportComment(comment, reply);
            }
        });
        deleteView.setOnClickListener(v -> {
            ReplyListener l = listener();
            if (l != null) {
                l.onDeleteComment(comment, reply);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindTarget();
    }

    @Override
    public void onDestroyView() {
        inputView = null;
        actionsLayout = null;
        deleteView = null;
        super.onDestroyView();
    }

    private ReplyListener listener() {
        return getActivity() instanceof ReplyListener ? (ReplyListener) getActivity() : null;
    }

    private void bindTarget() {
        if (inputView == null) {
            return;
        }
        AuthorBean target = reply != null ? reply.getAuthor() : (comment != null ? comment.getAuthor() : null);
        String name = !TextUtils.isEmpty(preHint) ? preHint : (target != null ? target.getNickname() : null);
        inputView.setHint(TextUtils.isEmpty(name) ? "写评论..." : "回复" + name + ":");

        boolean hasTarget = comment != null || reply != null;
        actionsLayout.setVisibility(hasTarget && !showInput ? View.VISIBLE : View.GONE);
        String selfUid = Account.getOpenUid();
        boolean own = target != null && !TextUtils.isEmpty(selfUid) && selfUid.equals(target.getOpenUid());
        deleteView.setVisibility(own ? View.VISIBLE : View.GONE);

        if (showInput || !hasTarget) {
            inputView.requestFocus();
            BaseActivity.showKeyboard(inputView.getContext(), inputView);
        }
    }

    private void send() {
        if (inputView == null) {
            return;
        }
        String content = inputView.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(inputView.getContext(), "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        ReplyListener l = listener();
        if (l != null) {
            l.onSendComment(workNo, comment, reply, content);
        }
    }

    private void close() {
        if (inputView != null) {
            BaseActivity.hideKeyboard(inputView.getContext(), inputView);
        }
        ReplyListener l = listener();
        if (l != null) {
            l.onPanelClosed();
        }
    }
}
