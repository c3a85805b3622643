/*
 * Shows a frameless tip dialog about the photo size icon, with two buttons that both close it. The
 * "no show" button first stores false under the default shared-preferences key first_alter_photo,
 * so the choice persists after the app restarts.
 */
package com.pririto.custom.picker;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

/**
 * 照片尺寸图标的提示对话框，可选择不再显示
 */
public class PhotoTipDialog extends DialogFragment {

    private void bindViews(View root){
        root.findViewById(R.id.photoTipNoShow).setOnClickListener(this::onClick);
        root.findViewById(R.id.photoTipOK).setOnClickListener(this::onClick);
    }

    public static PhotoTipDialog newInstance() {
        return new PhotoTipDialog();
    }

    private void onClick(View v){
        if(v.getId() == R.id.photoTipNoShow){
            SharedPreferences defaultSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            // apply writes to disk in the background, so the dialog closes without waiting for
            // storage.
            edit.putBoolean("first_alter_photo", false);

            edit.apply();

            dismiss();
        }
        else if(v.getId() == R.id.photoTipOK){
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is a plain Dialog with a no-title, no-frame style. Its content comes from
        // onCreateView, which DialogFragment places into this dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_size_icon_tip, container, false);

        bindViews(view);

        return view;
    }
}
