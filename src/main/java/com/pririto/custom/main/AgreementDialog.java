/*
 * Shows the consent dialog for the user agreement and the privacy policy, with clickable links to
 * each document and agree/decline buttons. `show` adds at most one instance, under its class name
 * as tag, and never after the fragment manager has saved its state. A host implementing
 * `AgreementListener` is captured in `onAttach` and told when the dialog starts, is dismissed, or
 * is declined. Agreeing stores the consent, reports it to the UMeng SDK, attaches the account
 * manager and posts "AgreeComplete". Declining dismisses the dialog and either informs the
 * listener or finishes the host's task.
 */
package com.pririto.custom.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pririto.custom.account.AccountManager;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.photoprint.R;
import com.umeng.commonsdk.UMConfigure;

/**
 * 用户协议与隐私政策: shown on the first start, and again after the consent was revoked in the
 * settings. Agreeing stores the consent and lets the app go on ("AgreeComplete"); declining
 * leaves the app.
 */
public class AgreementDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument key under which `show` stores the revoked flag.
     */
    private static final String REVOKED_KEY = "ARG_REVOKED";

    /**
     * Implemented by a host that follows the dialog; a host without it is closed on decline.
     */
    public interface AgreementListener {
        void onDialogShown();

        void onDialogDismissed();

        void onAgreeDeclined();
    }

    private AgreementListener listener;

    /**
     * @param revoked true when shown again after the user revoked the consent
     */
    public static void show(FragmentManager fm, boolean revoked) {
        // Returns instead of committing a fragment transaction after the state was saved, which
        // `FragmentManager` rejects.
        if (null == fm || fm.isStateSaved()) return;
        String tag = AgreementDialog.class.getName();
        // The class name is the tag, so a second `show` while one dialog is present does nothing.
        if (null != fm.findFragmentByTag(tag)) return;
        AgreementDialog dialog = new AgreementDialog();
        Bundle args = new Bundle(1);
        args.putBoolean(REVOKED_KEY, revoked);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
        // Together with `setCanceledOnTouchOutside(false)` in `onCreateDialog`, neither Back nor
        // an outside tap closes the dialog; only the two buttons do.
        dialog.setCancelable(false);
        dialog.show(fm, tag);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Reset to null when the new host does not implement the interface, so no earlier host is
        // kept.
        listener = context instanceof AgreementListener ? (AgreementListener) context : null;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        TextView contentView = view.findViewById(R.id.txt_agreement_content);
        contentView.setText(buildContent());
        // Without `LinkMovementMethod` the `TextView` does not pass taps to the `ClickableSpan`s,
        // and the links would not open.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.btn_agreement_agree).setOnClickListener(this);
        view.findViewById(R.id.btn_agreement_decline).setOnClickListener(this);
        return view;
    }

    private CharSequence buildContent() {
        SpannableStringBuilder text = new SpannableStringBuilder(
                "欢迎使用！我们非常重视您的个人信息和隐私保护。在使用前，请您仔细阅读");
        appendLink(text, "《用户协议》", true);
        text.append("和");
        appendLink(text, "《隐私政策》", false);
        text.append("。您同意后，我们才会收集和使用您的信息并为您提供服务。");
        return text;
    }

    private void appendLink(SpannableStringBuilder text, String label, final boolean userAgreement) {
        // The span covers exactly the label just appended. If the text is 10 chars long and the
        // label is 6, the span runs from 10 to 16. `SPAN_EXCLUSIVE_EXCLUSIVE` keeps the text
        // appended afterwards out of the link.
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (userAgreement) {
                    WebViewActivity.openUserAgreement(widget.getContext());
                } else {
                    WebViewActivity.openPrivacyPolicy(widget.getContext());
                }
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // `onStart` runs each time the dialog becomes visible again, so a host may receive
        // `onDialogShown` more than once.
        if (null != listener) {
            listener.onDialogShown();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Also reached through `dismissAllowingStateLoss` in `accept` and `decline`, while the
        // listener is still attached.
        super.onDismiss(dialog);
        if (null != listener) {
            listener.onDialogDismissed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_agreement_agree) {
            accept();
        } else if (id == R.id.btn_agreement_decline) {
            decline();
        }
    }

    private void accept() {
        // The application context is used for the SDK and account calls, which should not hold on
        // to this dialog's activity.
        Context context = requireContext().getApplicationContext();
        // Consent is written to preferences and to the static flag before the account is attached
        // and before "AgreeComplete" is posted, so whatever reacts to either already sees it as
        // accepted.
        TipPreferences.getInstance().setAppAgreement(true);
        BaseActivity.sAgreementAccepted = true;
        UMConfigure.submitPolicyGrantResult(context, true);
        BApp app = BApp.getInstance();
        if (null != app) {
            // The stored account is read only once the agreement is accepted.
            AccountManager.getInstance().attachApp(app);
        }
        // Allows state loss so an agree tap arriving after the host saved its state does not
        // throw.
        dismissAllowingStateLoss();
        EventMessage.postAction("AgreeComplete");
    }

    private void decline() {
        // Listener and activity are captured before dismissing, because dismissal can detach the
        // fragment, which clears `listener` and makes `getActivity` return null.
        AgreementListener l = listener;
        Activity activity = getActivity();
        dismissAllowingStateLoss();
        if (null != l) {
            l.onAgreeDeclined();
        } else if (null != activity) {
            // With no listener, `finishAffinity` closes this activity and the ones below it in the
            // task that share its affinity.
            activity.finishAffinity();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside taps are ignored so the choice has to be made with the buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
