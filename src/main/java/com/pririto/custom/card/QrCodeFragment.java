/*
 * Full-screen page with a title bar that shows a fixed title, and a back button that removes this
 * fragment through its FragmentManager. The root consumes every touch, so views underneath never
 * receive one.
 */
package com.pririto.custom.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.pririto.custom.bean.BaseFragment;
import com.pririto.photoprint.R;

public class QrCodeFragment extends BaseFragment {

    TextView titleView;

    private void initViews(View view) {
        titleView = view.findViewById(R.id.tv_titlebar_title);

        view.findViewById(R.id.btn_titlebar_back).setOnClickListener(QrCodeFragment.this::onBackClick);
    }

    /**
     * Returning true claims every touch on the root.
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {

        return true;
    }

    public static QrCodeFragment newInstance() {
        QrCodeFragment fragment = new QrCodeFragment();
        return fragment;
    }

    private void onBackClick(View view) {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }

        // When isFastClick reports a rapid repeat, the tap is ignored.
        if (isFastClick()) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // Removes the fragment only while it is added and visible; the commit is applied
        // asynchronously.
        if (isVisible()) {
            fm.beginTransaction()
                    .remove(QrCodeFragment.this)
                    .commit();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_qr, container, false);

        initViews(view);

        titleView.setText("微信保存二维码");
        view.setOnTouchListener(QrCodeFragment::consumeTouch);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
