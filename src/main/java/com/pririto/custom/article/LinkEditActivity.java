/*
 * Lets the user edit a link's name and address and hands them back to the caller through
 * setResult. startWithWork picks the work's share address, or its work address when that is empty,
 * and passes it with the work's title to startWithLink, which packs everything as extras beside
 * the deletable flag. onCreate shows the delete button only for that flag and fills the two fields
 * from the extras. confirm returns the trimmed name and address; deleteLink returns only the
 * delete flag; both use RESULT_OK and close the screen.
 */
package com.pririto.custom.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.WorksItem;
import com.pririto.photoprint.R;

/**
 * Edits the name and address of a link in a text: a new link to a chosen work, or an existing link,
 * which can also be deleted. The result carries EXTRA_LINK_URL and EXTRA_LINK_NAME, or
 * EXTRA_LINK_DELETE = 1.
 */
public class LinkEditActivity extends BaseActivity {
    public static final String EXTRA_LINK_URL = "EXTRA_LINK_URL";
    public static final String EXTRA_LINK_NAME = "EXTRA_LINK_NAME";
    public static final String EXTRA_LINK_DELETE = "EXTRA_LINK_DELETE";
    private static final String EXTRA_DELETABLE = "EXTRA_DELETABLE";
    private static final String KEY_WORK_NO = "KEY_WORK_NO";

    private EditText nameEdit;
    private EditText urlEdit;

    /**
     * An existing link; deletable shows the delete button.
     */
    public static void startWithLink(Activity activity, int requestCode, boolean deletable, String workNo, String url, String name) {
        // With no activity there is nothing to start from, so the call quietly does nothing.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, LinkEditActivity.class);
        intent.putExtra(EXTRA_DELETABLE, deletable);
        intent.putExtra(KEY_WORK_NO, workNo);
        intent.putExtra(EXTRA_LINK_URL, url);
        intent.putExtra(EXTRA_LINK_NAME, name);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A new link to the work, named by its title.
     */
    public static void startWithWork(Activity activity, int requestCode, boolean deletable, String workNo, WorksItem work) {
        if (activity == null || work == null) {
            return;
        }
        // A work whose share address is null or empty links to its work address instead; for
        // example an empty share address with work address "w" gives "w".
        String url = TextUtils.isEmpty(work.getShareurl()) ? work.getWorkurl() : work.getShareurl();
        startWithLink(activity, requestCode, deletable, workNo, url, work.getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_edit);
        Intent intent = getIntent();
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("编辑链接");
        TextView done = findViewById(R.id.btn_titlebar_next);
        done.setText("完成");
        done.setOnClickListener(v -> confirm());
        nameEdit = findViewById(R.id.edit_link_name);
        urlEdit = findViewById(R.id.edit_link_url);
        View delete = findViewById(R.id.btn_delete_link);
        // A missing extra reads as false, so the button stays hidden unless the caller asked for
        // it.
        delete.setVisibility(intent.getBooleanExtra(EXTRA_DELETABLE, false) ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> deleteLink());
        // Fields are filled only on first creation, so a recreation keeps what the user typed
        // instead of putting back the original extras.
        if (savedInstanceState == null) {
            nameEdit.setText(intent.getStringExtra(EXTRA_LINK_NAME));
            urlEdit.setText(intent.getStringExtra(EXTRA_LINK_URL));
            // Puts the cursor after the last character of the name.
            nameEdit.setSelection(nameEdit.getText().length());
        }
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    private void confirm() {
        // Both values are trimmed, so a name of only spaces counts as empty and is refused.
        String name = nameEdit.getText().toString().trim();
        String url = urlEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入链接名称");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            showToast("请输入链接地址");
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_LINK_NAME, name);
        data.putExtra(EXTRA_LINK_URL, url);
        // The caller tells the two results apart by EXTRA_LINK_DELETE, since both come back as
        // RESULT_OK.
        setResult(RESULT_OK, data);
        finish();
    }

    private void deleteLink() {
        Intent data = new Intent();
        // This result carries no name or address, only the flag set to 1.
        data.putExtra(EXTRA_LINK_DELETE, 1);
        setResult(RESULT_OK, data);
        finish();
    }
}
