/*
 * Shows an untitled, frameless dialog with four option views, each mapped to one PrintModeListener
 * callback: clip all, space all, set date all and unset date all. The host Activity becomes the
 * listener in onAttach, but only if it implements the interface, and the listener is dropped in
 * onDetach. A click forwards to the matching callback, if a listener is held, and then dismisses
 * the dialog.
 */
package com.pririto.custom.edit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

public class PrintModeDialog extends DialogFragment implements View.OnClickListener {

    private PrintModeDialog.PrintModeListener listener;

    public static PrintModeDialog newInstance() {
        return new PrintModeDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, clicks still dismiss the dialog but notify
        // no one.
        if (context instanceof PrintModeListener) {
            listener = (PrintModeListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title, no-frame look comes from this style, and the content comes from
        // onCreateView.
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print_mode, container, false);
        View itemView = view.findViewById(R.id.mode_all_clip_view);
        itemView.setOnClickListener(this);

        itemView = view.findViewById(R.id.mode_all_space_view);
        itemView.setOnClickListener(this);

        itemView = view.findViewById(R.id.mode_all_set_date_view);
        itemView.setOnClickListener(this);

        itemView = view.findViewById(R.id.mode_all_unset_date_view);
        itemView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        // A view id other than the four option views matches no branch and leaves the dialog open.
        if(v == null){
            return;
        }
        int id = v.getId();

        if(id == R.id.mode_all_clip_view){
            if(listener != null){
                listener.onClipAll();
            }
            dismiss();
        }else if(id == R.id.mode_all_space_view){
            if(listener != null){
                listener.onSpaceAll();
            }
            dismiss();
        }else if(id == R.id.mode_all_set_date_view){
            if(listener != null){
                listener.onSetDateAll();
            }
            dismiss();
        }else if(id == R.id.mode_all_unset_date_view){
            if(listener != null){
                listener.onUnsetDateAll();
            }
            dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached dialog keeps no reference to the Activity.
        listener = null;
    }

    public interface PrintModeListener {
        void onClipAll();

        void onSpaceAll();

        void onSetDateAll();

        void onUnsetDateAll();
    }
}
