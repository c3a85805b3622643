/*
 * Shows a frameless dialog with three controls: confirm, don't show again, and close. The listener
 * comes either from setListener or, when the host Context implements QuickCreateListener, from
 * onAttach, and onDetach clears it. Button taps go through onClick, which calls the matching
 * callback if a listener is present and then dismisses the dialog.
 */
package com.pririto.custom.book;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pririto.photoprint.R;

/**
 * 快速创建的提示框
 */
public class QuickCreateDialogFragment extends DialogFragment {
	
	/**
	 * A listener passed to setListener before attach is replaced in onAttach if the host
	 * implements the interface.
	 */
	private QuickCreateListener listener;

	private void bindButtons(View view) {
		view.findViewById(R.id.button_ok).setOnClickListener(v -> onClick(v));


		view.findViewById(R.id.button_not_show).setOnClickListener(v -> onClick(v));


		view.findViewById(R.id.img_cancel).setOnClickListener(v -> onClick(v));
	}


	/**
	 * 入口
	 */
	public static QuickCreateDialogFragment newInstance() {
		QuickCreateDialogFragment f = new QuickCreateDialogFragment();

		Bundle args = new Bundle();
		f.setArguments(args);
		
		return f;
	}

	private void onClick(View v) {

		int vid = v.getId();
		// The OK and don't-show-again buttons notify the listener before dismissing; the close
		// icon dismisses without any callback.
		if (vid == R.id.button_ok) {
			if (null != listener) {
				listener.onOk();
			}
			dismiss();

		} else if (vid == R.id.button_not_show) {
			if (null != listener) {
				listener.onNotShowAgain();
			}
			dismiss();

		} else if (vid == R.id.img_cancel) {
			dismiss();

		}
	}
	
	public void setListener(QuickCreateListener l) {
		this.listener = l;
	}


	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		if (context instanceof QuickCreateListener) {
			listener = (QuickCreateListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds a bare Dialog with a style that has no title and no frame; its content comes from
		// onCreateView.
		Dialog dialog = new Dialog(getActivity(),R.style.dialogNoTitleNoFrame);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layoutView = inflater.inflate(R.layout.fragment_quick_create, container,
				false);


		bindButtons(layoutView);

		return layoutView;
	}
	

	@Override
	public void onDetach() {
		super.onDetach();

		// Cleared so that a detached fragment holds no reference to its former host.
		listener = null;
	}


	/**
	 * 监听回调
	 */
	public interface QuickCreateListener {

		/**
		 * 确定按钮点击回调
		 */
		public void onOk();


		public void onNotShowAgain();
	}
}
