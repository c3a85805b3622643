/*
 * Edits one piece of text in an Android screen and returns the result to the calling activity; the
 * text is either rich HTML in an AREditText editor or plain text. Callers launch the screen
 * through one of three static start methods, which pack a mode, length limit and options into
 * extras. onCreate restores those values, then builds the title bar, finds the views and
 * configures the editor, in that order. Clicking a link shows a floating panel; its buttons and a
 * chain of result-returning activities add, change or remove link spans. Done compares the content
 * with the original and reports through the EditCallback field, while back asks for confirmation
 * only when the content differs.
 */
package com.pririto.custom.article;

import com.pririto.custom.config.FeatureFlags;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chinalwb.are.AREditText;
import com.chinalwb.are.spans.AreUrlSpan;
import com.chinalwb.are.styles.ARE_Helper;
import com.chinalwb.are.styles.toolbar.IARE_Toolbar;
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Abstract;
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Alignment;
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_FontColor;
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_FontSize;
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Link;
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_List;
import com.chinalwb.are.styles.toolitems.ARE_ToolItem_Style;
import com.chinalwb.are.styles.toolitems.IARE_ToolItem;
import com.chinalwb.are.styles.toolitems.IARE_ToolItem_Updater;
import com.gyf.immersionbar.ImmersionBar;
import com.pririto.custom.account.Account;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.common.KeyboardWatcher;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 富文本编辑器
 */
public class RichTextEditActivity extends BaseActivity {
    /**
     * 回调，结果
     */
    public static final String RESULT_SECTION_KEY = "EXTRA_EDIT_RESULT_SECTION";
    /**
     * 返回的字符串
     */
    public static final String RESULT_STRING_KEY = "EXTRA_EDIT_RESULT_STRING";
    /**
     * 在指定页面编辑，当前页面的索引值
     */
    public static final String RESULT_INDEX_KEY = "EXTRA_EDIT_RESULT_INDEX";
    //编辑模式：新增页面
    private static final int MODE_NEW_SECTION = 0;
    //普通编辑文本模式
    private static final int MODE_TEXT = MODE_NEW_SECTION + 1;
    //编辑已有页面模式
    private static final int MODE_EDIT_SECTION = MODE_TEXT + 1;
    /**
     * Shown as the title when no title extra was given or the stored title is null.
     */
    private static final String DEFAULT_TITLE = "编辑";
    /**
     * Extra keys shared by the start methods, restoreState and onSaveInstanceState, so the same
     * key must be used in all three places for a value to survive.
     */
    private static final String SECTION_MODEL_KEY = "EXTRA_SECTION_MODEL";
    private static final String TEXT_KEY = "EXTRA_TEXT";
    private static final String MAX_COUNT_KEY = "EXTRA_MAX_COUNT";
    private static final String MODE_KEY = "EXTRA_MODE";
    private static final String POSITION_KEY = "EXTRA_POSITION";
    private static final String ACCEPT_ENTER_KEY = "EXTRA_ACCEPT_ENTER";
    private static final String TITLE_NAME_KEY = "EXTRA_TITLE_NAME";
    private static final String TEXT_EDIT_STYLE_KEY = "EXTRA_TEXT_EDIT_STYLE";
    /**
     * Request codes dispatched in onActivityResult: 1 returns a chosen work, 2 returns a new link
     * to insert, and 3 returns an update or deletion for the selected link.
     */
    private static final int REQUEST_CHOOSE_WORK = 1;
    private static final int REQUEST_EDIT_LINK = 2;
    private static final int REQUEST_UPDATE_LINK = 3;
    private static final String TAG = ArticleTextEditFragment.class.getSimpleName();
    /**
     * Used to post the work chooser so it starts after the editor's insert-link callback has
     * returned.
     */
    private final WeakMessageHandler messageHandler = new WeakMessageHandler(this);
    //关联的作品编号
    private String workNo;
    /**
     * originalSection holds the section as received, with newlines already turned into <br>.
     * editedSection is a copy that receives the editor content when saving or exiting, and the two
     * are compared with isSameContent.
     */
    private SectionModel originalSection;
    private SectionModel editedSection;
    /**
     * Starting text in MODE_TEXT; it is compared with the trimmed editor content to decide whether
     * anything changed.
     */
    private String originalText;
    /**
     * Index of the section being edited; it is only put in the extras by startForEditSection and
     * is echoed back under RESULT_INDEX_KEY.
     */
    private int position;
    //控件
    private AREditText editText;
    private View bottomBar;
    private EditToolbar toolbar;
    private View linkPanel;
    private View editLinkButton;
    private View deleteLinkButton;
    //标题控件
    private TextView titleView;
    //当前选中链接Span
    private AreUrlSpan currentLinkSpan;
    /**
     * Captured together with currentLinkSpan when the link panel opens; editLink refuses to run if
     * either is empty.
     */
    private String currentLinkUrl;
    private String currentLinkName;
    //编辑模式
    private int mode = MODE_NEW_SECTION;
    //最大文本长度
    private int maxCount = 1000;
    //能否输入回车
    private boolean acceptEnter = true;
    //标题名称
    private String titleName = DEFAULT_TITLE;
    //回调结果
    private EditCallback resultListener = new EditCallback() {
        // Finishes without setResult, so the caller receives the default RESULT_CANCELED with no
        // data.
        @Override
        public void onCancelled() {
            finish();
        }

        @Override
        public void onNoChanges() {
            //没有改变
            finish();
        }

        // Returns the edited section under RESULT_SECTION_KEY with RESULT_OK; this is used for a
        // new section.
        @Override
        public void onSectionResult(SectionModel section) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_SECTION_KEY, section);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onNoChangesAt(int i) {
            //没有改变，索引值
            finish();
        }

        // Same as onSectionResult, but also returns the section index so the caller knows which
        // existing section to replace.
        @Override
        public void onSectionResultAt(SectionModel section, int i) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_SECTION_KEY, section);
            intent.putExtra(RESULT_INDEX_KEY, i);
            setResult(RESULT_OK, intent);
            finish();
        }

        // Returns the plain or HTML string under RESULT_STRING_KEY; this is used in MODE_TEXT.
        @Override
        public void onTextResult(String text) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_STRING_KEY, text);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    /**
     * Chooses the delay before scrolling back to the top: 150 ms on the first cursor placement and
     * 50 ms after that.
     */
    private boolean firstFocus = true;
    /**
     * 编辑模式
     */
    @TextEditStyle
    private int textEditStyle = TextEditStyle.HTML_STYLE;
    /**
     * restoreState must run before setContentView and the init calls, because initTitleBar and
     * initEditor read titleName, textEditStyle, mode and maxCount. Saved state takes priority over
     * the launching intent's extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //restore state
        restoreState(null == savedInstanceState ? getIntent().getExtras() : savedInstanceState);
        //init
        setContentView(R.layout.activity_rich_text_edit);
        initTitleBar();
        findViews();
        initEditor();
    }

    /**
     * Each time the screen resumes, focus returns to the editor and the keyboard opens.
     */
    @Override
    public void onResume() {
        AppConstants.logError(TAG, "onResume");
        super.onResume();
        if (null != editText) {
            editText.requestFocus();
            showKeyboard(RichTextEditActivity.this, editText);
        }
    }

    @Override
    public void onPause() {
        AppConstants.logError(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        AppConstants.logError(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppConstants.logError(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Writes the same keys that restoreState reads, including the literal "KEY_WORK_NO". The
     * original section and text are stored, not the current editor content.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        AppConstants.logError(TAG, "onSaveInstanceState");
        outState.putParcelable(SECTION_MODEL_KEY, originalSection);
        outState.putString(TEXT_KEY, originalText);
        outState.putInt(MODE_KEY, mode);
        outState.putInt(MAX_COUNT_KEY, maxCount);
        outState.putInt(POSITION_KEY, position);
        outState.putBoolean(ACCEPT_ENTER_KEY, acceptEnter);
        outState.putString(TITLE_NAME_KEY, titleName);
        outState.putInt(TEXT_EDIT_STYLE_KEY, textEditStyle);
        outState.putString("KEY_WORK_NO", workNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    /**
     * Does nothing in plain style, because no toolbar is created there.
     */
    private void refreshToolbarState() {
        if (null != toolbar) {
            toolbar.updateButtons();
        }
    }

    /**
     * Sends a logged-out user to login instead. Otherwise the chosen work comes back under
     * REQUEST_CHOOSE_WORK and leads on to the link editor.
     */
    private void chooseWork() {
        if (TextUtils.isEmpty(Account.getUserId())) {
            goLogin();
            return;
        }
        //先选择作品
        WorkChooseActivity.start(this, REQUEST_CHOOSE_WORK, workNo);
    }

    /**
     * 删除链接
     */
    private void removeLink() {
        // Depends on the span captured by showLinkPanel; it is cleared afterwards so a later edit
        // or delete cannot reuse the removed span.
        if (null == currentLinkSpan) {
            showToast("链接数据错误!");
            return;
        }
        //edit text 删除
        if (null != editText) {
            editText.removeLink(currentLinkSpan);
        }
        currentLinkSpan = null;
    }

    /**
     * 编辑链接
     */
    private void editLink() {
        // Opens the link editor prefilled with the selected link; its result is handled under
        // REQUEST_UPDATE_LINK.
        if (null == currentLinkSpan || TextUtils.isEmpty(currentLinkName) || TextUtils.isEmpty(currentLinkUrl)) {
            showToast("链接数据错误!");
            return;
        }
        LinkEditActivity.startWithLink(this, REQUEST_UPDATE_LINK, true, workNo, currentLinkUrl, currentLinkName);
    }

    private void hideLinkPanel() {
        // Uses INVISIBLE rather than GONE so the panel stays laid out, and getWidth and getHeight
        // in showLinkPanel still report its size.
        if (View.INVISIBLE != linkPanel.getVisibility()) {
            linkPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Places the panel so its bottom-right corner sits at the link's top-right corner, clamped at
     * 0. For example, rect.right 300 and panel width 200 give leftMargin 100; rect.top 50 plus a
     * 120px title bar minus a panel height of 80 gives topMargin 90. If rect.right is 150, the
     * margin would be -50 and is clamped to 0.
     */
    private void showLinkPanel(AreUrlSpan span, Rect rect, int start, int end, String name, String url) {
        if (null == span) {
            return;
        }
        this.currentLinkSpan = span;
        this.currentLinkUrl = url;
        this.currentLinkName = name;
        //宽度
        int panelWidth = linkPanel.getWidth();
        //高度
        int panelHeight = linkPanel.getHeight();

        int rectRight = rect.right;
        //链接区域顶部，加上标题栏高度
        int rectTop = (rect.top + getResources().getDimensionPixelOffset(R.dimen.title_bar_height));

        // The panel is positioned and shown only when its parent uses FrameLayout params; with any
        // other params it stays hidden.
        ViewGroup.LayoutParams layoutParams = linkPanel.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
            //根据父view的宽高,调整相对位置
            lp.leftMargin = Math.max(0, (rectRight - panelWidth));
            lp.topMargin = Math.max(0, rectTop - panelHeight);
            linkPanel.setLayoutParams(lp);
            linkPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives null when there is neither saved state nor any intent extras, and the field
     * defaults then stay in place.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            return;
        }
        // Newlines are normalized before the copy is made, so the original and the edited section
        // start from the same text.
        originalSection = savedInstanceState.getParcelable(SECTION_MODEL_KEY);
        //统一\n 为<br>
        normalizeNewlines();
        //复制一份...
        editedSection = new SectionModel(originalSection);
        // Bundle.getInt returns 0 for a missing key, so mode falls back to MODE_NEW_SECTION, and
        // maxCount or position to 0.
        originalText = savedInstanceState.getString(TEXT_KEY);
        mode = savedInstanceState.getInt(MODE_KEY);
        maxCount = savedInstanceState.getInt(MAX_COUNT_KEY);
        position = savedInstanceState.getInt(POSITION_KEY);
        // Only startForText puts these two extras, so the section modes rely on the defaults true
        // and DEFAULT_TITLE.
        acceptEnter = savedInstanceState.getBoolean(ACCEPT_ENTER_KEY, true);
        titleName = savedInstanceState.getString(TITLE_NAME_KEY, DEFAULT_TITLE);
        textEditStyle = savedInstanceState.getInt(TEXT_EDIT_STYLE_KEY, TextEditStyle.HTML_STYLE);
        workNo = savedInstanceState.getString("KEY_WORK_NO");
    }

    /**
     * Back goes through confirmExit and "完成" goes through saveAndReturn.
     */
    private void initTitleBar() {
        View backButton = findViewById(R.id.edit_btn_titlebar_back);
        titleView = findViewById(R.id.edit_tv_titlebar_title);
        updateTitle();

        final TextView completeButton = findViewById(R.id.edit_btn_titlebar_next);
        completeButton.setText("完成");
        completeButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener((View v) -> RichTextEditActivity.this.onBackClick(v));
        completeButton.setOnClickListener((View v) -> RichTextEditActivity.this.onDoneClick(v));
    }

    private void findViews() {
        editText = findViewById(R.id.edit_view_are);
        bottomBar = findViewById(R.id.bottom_bar);
        linkPanel = findViewById(R.id.linkPanelLayout);
        editLinkButton = findViewById(R.id.txt_lint_edit);
        deleteLinkButton = findViewById(R.id.txt_lint_delete);
    }

    /**
     * In HTML style a formatting toolbar is created and attached to the editor. In plain style the
     * bottom bar is hidden and toolbar stays null, which every toolbar call checks for.
     */
    private void initEditor() {
        if (TextEditStyle.HTML_STYLE == textEditStyle) {
            toolbar = new EditToolbar(bottomBar, this);
            editText.setToolbar(toolbar);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        // Bridges editor events to the activity: a link click shows the panel, leaving a link
        // hides it, and a state change refreshes undo and redo.
        editText.setEditListener(new AREditText.EditListener() {
            @Override
            public void onLinkClick(AreUrlSpan span, Rect rect, int start, int end, String name, String url) {
                RichTextEditActivity.this.showLinkPanel(span, rect, start, end, name, url);
            }

            @Override
            public boolean onInsertLinkRequested() {
                // Posting defers chooseWork until after this callback; the method returns true to
                // AREditText.
                RichTextEditActivity.this.messageHandler.post(this::openChooseWork);
                return true;
            }

            @Override
            public void onLinkLeft() {
                RichTextEditActivity.this.hideLinkPanel();
            }

            private void openChooseWork() {
                RichTextEditActivity.this.chooseWork();
            }

            @Override
            public void onStateChanged() {
                RichTextEditActivity.this.refreshToolbarState();
            }
        });

        editLinkButton.setOnClickListener((View view) -> RichTextEditActivity.this.onLinkEditClick(view));
        deleteLinkButton.setOnClickListener((View view) -> RichTextEditActivity.this.onLinkDeleteClick(view));
        setupEditorInput();
        //设置文本
        if (MODE_TEXT == mode) {
            // Text mode loads originalText; both section modes load the section's text. A null
            // value becomes an empty editor.
            setEditorText(null == originalText ? "" : originalText);
        } else if (MODE_NEW_SECTION == mode || MODE_EDIT_SECTION == mode) {
            setEditorText(null == originalSection || null == originalSection.getText() ? "" : originalSection.getText());
        }
        //光标在末端
        placeCursorAtEnd();
    }

    /**
     * The panel is hidden before acting, so it does not stay on top of the link editor or a
     * deleted span.
     */
    private void onLinkEditClick(View v) {
        linkPanel.setVisibility(View.INVISIBLE);
        editLink();
    }

    private void onLinkDeleteClick(View v) {
        linkPanel.setVisibility(View.INVISIBLE);//隐藏
        removeLink();
    }

    private void onBackClick(View v) {
        confirmExit();
    }

    private void onDoneClick(View v) {
        saveAndReturn();
    }

    /**
     * 把\n 换成 <br>
     */
    private void normalizeNewlines() {
        // Turns raw newlines into <br>, so line breaks survive when the text is parsed as HTML.
        // For example, "a\nb" becomes "a<br>b".
        if (null == originalSection || null == originalSection.getText()) {
            return;
        }
        String content = originalSection.getText().replace("\n", "<br>");
        originalSection.setText(content);
    }

    /**
     * 返回文本内容
     *
     * @return 文本内容字符串
     */
    @NonNull
    private String getContent() {
        // Reads getString in plain style and getHtml otherwise, and never returns null, so callers
        // can trim and compare the result directly.
        if (null == editText) {
            return "";
        }
        String html;
        if (TextEditStyle.PLAIN_STYLE == textEditStyle) {
            html = editText.getString();
        } else {
            html = editText.getHtml();
        }
        AppLogger.logInfo(TAG, "Html:" + html);
        return null == html ? "" : html;
    }

    /**
     * Returns 0 when there is no editor or no text; placeCursorAtEnd uses it as the selection
     * index.
     */
    private int getTextLength() {
        if (null == editText) {
            return 0;
        }
        if (null == editText.getText()) {
            return 0;
        }
        return editText.length();
    }

    private void scrollToTop() {
        editText.scrollTo(0, 0);
    }

    /**
     * Returning true consumes the event, so Enter is swallowed only when acceptEnter is false and
     * a key event is present.
     */
    private boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
        return !acceptEnter && null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * 键盘高度改变时，改变编辑框底部的内边距
     *
     * @param defaultSize 默认内边距
     * @param shown       是否已显示
     * @param height      高度
     */
    private void updatePadding(int defaultSize, boolean shown, int height) {
        // Adds the keyboard height to the bottom padding so the end of the text stays above the
        // keyboard. For example, defaultSize 10 and height 300 give bottom padding 310.
        if (shown) {
            editText.setPadding(defaultSize, defaultSize, defaultSize, defaultSize + height);
        } else {
            editText.setPadding(defaultSize, defaultSize, defaultSize, defaultSize);
        }
    }

    /**
     * Each branch ends in an EditCallback method, and each of those calls finish.
     */
    private void saveAndReturn() {
        if (mode == MODE_NEW_SECTION) {
            //新页面
            editedSection.setText(getContent());
            if (null != resultListener) {
                // An unchanged new section is reported as cancelled, so the caller gets no data
                // and adds no section.
                if (editedSection.isSameContent(originalSection)) {
                    resultListener.onCancelled();
                } else {
                    resultListener.onSectionResult(editedSection);
                }
            }
        } else if (mode == MODE_EDIT_SECTION) {
            //编辑本页
            editedSection.setText(getContent());
            if (null != resultListener) {
                if (editedSection.isSameContent(originalSection)) {
                    resultListener.onNoChangesAt(position);
                } else {
                    resultListener.onSectionResultAt(editedSection, position);
                }
            }
        } else {
            //一般文本编辑
            if (null != resultListener) {
                // Trailing and leading whitespace is dropped before comparing and returning. For
                // example, "abc " against an original "abc" counts as unchanged.
                String text = getContent().trim();
                if (text.equals(originalText)) {
                    resultListener.onNoChanges();
                } else {
                    resultListener.onTextResult(text);
                }
            }
        }
        // Runs after the callback has already called finish.
        hideKeyboardFromFocus();
    }

    /**
     * Chooses the no-change callback that matches the mode, so an edited section still reports its
     * position.
     */
    private void cancelEditing() {
        if (null != resultListener) {
            if (mode == MODE_NEW_SECTION) {
                resultListener.onCancelled();
            } else if (MODE_EDIT_SECTION == mode) {
                resultListener.onNoChangesAt(position);
            } else {
                resultListener.onNoChanges();
            }
        }
        hideKeyboardFromFocus();
        finish();
    }

    /**
     * The cursor goes to the end of the text. Any exception from setSelection is printed and
     * ignored, so the scroll below is still scheduled.
     */
    private void placeCursorAtEnd() {
        if (null == editText) {
            return;
        }
        try {
            editText.setSelection(getTextLength());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scrolls back to the top after the delay, so the view shows the start of the text while
        // the cursor sits at the end.
        editText.postDelayed(this::scrollToTop, firstFocus ? 150 : 50);
        firstFocus = false;
    }

    /**
     * Replaces the editor's input filters with a single length cap. For example, maxCount 1000
     * limits input to 1000 characters and shows the hint "不超过1000字".
     */
    private void setupEditorInput() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxCount);
        editText.setFilters(filters);
        editText.setHint("不超过" + maxCount + "字");
        editText.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * Plain style sets the text as is; HTML style parses it, so plain text containing tags would
     * be rendered as formatting there.
     */
    private void setEditorText(String text) {
        if (null == text) {
            text = "";
        }
        if (TextEditStyle.PLAIN_STYLE == textEditStyle) {
            editText.setText(text);
        } else {
            editText.fromHtml(text);
        }
    }

    /**
     * Pads the editor by the space_10 dimension and grows the bottom padding while the keyboard is
     * shown.
     */
    private void observeKeyboard() {
        //padding
        int size = getResources().getDimensionPixelSize(R.dimen.space_10);
        KeyboardWatcher.with(this).setListener((shown, height) ->
                RichTextEditActivity.this.updatePadding(size, shown, height));
    }

    /**
     * The link editor for the chosen work returns under REQUEST_EDIT_LINK, where a new link is
     * inserted at the editor's position.
     */
    private void openLinkEditForWork(@NonNull WorksItem work) {
        LinkEditActivity.startWithWork(this, REQUEST_EDIT_LINK, false, workNo, work);
    }

    private void previewContent() {
        CustomDialogFragment.showSimpleMessage(getSupportFragmentManager(), getContent());
    }

    /**
     * Results other than RESULT_OK, null data and unknown request codes are all ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CHOOSE_WORK == requestCode) {
            if (Activity.RESULT_OK == resultCode && null != data) {
                //choose work done, 请求编辑url
                WorksItem item = data.getParcelableExtra("KEY_WORK_DETAIL");
                if (null != item) {
                    openLinkEditForWork(item);
                }
            }
        } else if (REQUEST_EDIT_LINK == requestCode) {
            if (Activity.RESULT_OK == resultCode && null != data) {
                // A positive EXTRA_LINK_DELETE means the user deleted the link; when inserting,
                // that leaves nothing to insert.
                int deleteAction = data.getIntExtra("EXTRA_LINK_DELETE", 0);
                if (deleteAction > 0) {
                    return;
                }
                String linkUrl = data.getStringExtra("EXTRA_LINK_URL");
                String linkName = data.getStringExtra("EXTRA_LINK_NAME");
                // The link is inserted only when both the URL and the name are non-empty.
                if (TextUtils.isEmpty(linkUrl) || TextUtils.isEmpty(linkName)) {
                    return;
                }
                if (null != editText) {
                    editText.insertLink(linkUrl, linkName);
                }
            }
        } else if (REQUEST_UPDATE_LINK == requestCode) {
            if (Activity.RESULT_OK == resultCode && null != data) {
                // When updating, a delete result removes the selected span from the editor.
                int deleteAction = data.getIntExtra("EXTRA_LINK_DELETE", 0);
                if (deleteAction > 0) {
                    removeLink();
                    return;
                }
                String linkUrl = data.getStringExtra("EXTRA_LINK_URL");
                String linkName = data.getStringExtra("EXTRA_LINK_NAME");
                if (TextUtils.isEmpty(linkUrl) || TextUtils.isEmpty(linkName)) {
                    return;
                }
                // The captured span is required to know which link to replace.
                if (null == currentLinkSpan) {
                    showToast("链接数据错误!");
                    return;
                }
                if (null != editText) {
                    editText.updateLink(currentLinkSpan, linkUrl, linkName);
                }
            }
        }
    }

    /**
     * onConfirm leaves through cancelEditing without returning any data; onCancel keeps the user
     * in the editor.
     */
    private void showDiscardDialog() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                cancelEditing();
            }

            @Override
            public void onCancel() {
            }
        };
        ConfirmDialog dialog = new ConfirmDialog(RichTextEditActivity.this, "放弃编辑?", "取消", "放弃", listener);
        dialog.show();
    }

    /**
     * 新增页面编辑
     */
    public static void startForNewSection(Activity activity, int requestCode, String workNo, SectionModel section, int maxCount, @TextEditStyle int textEditStyle) {
        // A null activity makes this a no-op, and nothing is launched.
        if (null == activity) {
            return;
        }
        Intent intent = new Intent(activity, RichTextEditActivity.class);
        // The capacity of 5 matches the five extras put below; it is only the bundle's starting
        // size.
        Bundle bundle = new Bundle(5);
        bundle.putParcelable(SECTION_MODEL_KEY, section);
        bundle.putInt(MAX_COUNT_KEY, maxCount);
        bundle.putInt(MODE_KEY, MODE_NEW_SECTION);
        bundle.putInt(TEXT_EDIT_STYLE_KEY, textEditStyle);
        bundle.putString("KEY_WORK_NO", workNo);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 编辑已有页面
     */
    public static void startForEditSection(Activity activity, int requestCode, String workNo, SectionModel section, int maxCount, int position, @TextEditStyle int textEditStyle) {
        if (null == activity) {
            return;
        }
        Intent intent = new Intent(activity, RichTextEditActivity.class);
        // Six extras, including the position that is echoed back in the result.
        Bundle bundle = new Bundle(6);
        bundle.putParcelable(SECTION_MODEL_KEY, section);
        bundle.putInt(MAX_COUNT_KEY, maxCount);
        bundle.putInt(MODE_KEY, MODE_EDIT_SECTION);
        bundle.putInt(POSITION_KEY, position);
        bundle.putInt(TEXT_EDIT_STYLE_KEY, textEditStyle);
        bundle.putString("KEY_WORK_NO", workNo);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 普通文本编辑
     */
    public static void startForText(Activity activity, int requestCode, String workNo, String text, int maxCount, boolean acceptEnter, String titleName, @TextEditStyle int textEditStyle) {
        if (null == activity) {
            return;
        }
        Intent intent = new Intent(activity, RichTextEditActivity.class);
        // The only launcher that sets acceptEnter and a custom title.
        Bundle bundle = new Bundle(7);
        bundle.putString(TEXT_KEY, text);
        bundle.putInt(MAX_COUNT_KEY, maxCount);
        bundle.putInt(MODE_KEY, MODE_TEXT);
        bundle.putBoolean(ACCEPT_ENTER_KEY, acceptEnter);
        bundle.putString(TITLE_NAME_KEY, titleName);
        bundle.putInt(TEXT_EDIT_STYLE_KEY, textEditStyle);
        bundle.putString("KEY_WORK_NO", workNo);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Does nothing before initTitleBar has found the title view.
     */
    private void updateTitle() {
        if (null == titleView) {
            return;
        }
        titleView.setText(null == titleName ? DEFAULT_TITLE : titleName);
    }

    /**
     * White status bar with dark icons. ImmersionBar's keyboardEnable is turned on so the layout
     * responds to the soft keyboard.
     */
    @Override
    public void setupImmersiveBar() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .keyboardEnable(true, 20)
                .fitsSystemWindows(true)
                .init();
    }

    /**
     * Leaves without asking when nothing changed. In the section modes a null original also counts
     * as unchanged; in text mode the trimmed content is compared with originalText. Any difference
     * opens the discard dialog.
     */
    public void confirmExit() {
        if (mode == MODE_NEW_SECTION || MODE_EDIT_SECTION == mode) {
            // The editor content is written into editedSection even on exit, but it is returned
            // only through saveAndReturn.
            editedSection.setText(getContent());
            if ((null == originalSection) || originalSection.isSameContent(editedSection)) {
                cancelEditing();
                return;
            }
        } else {
            if (getContent().trim().equals(originalText)) {
                cancelEditing();
                return;
            }
        }
        showDiscardDialog();
    }

    /**
     * 富文本编辑返回结果接口
     */
    public interface EditCallback {
        /**
         * 取消编辑
         */
        void onCancelled();

        /**
         * 无变化
         */
        void onNoChanges();

        /**
         * 编辑结果(新增页使用）
         *
         * @param sectionModel 编辑结果
         */
        void onSectionResult(SectionModel sectionModel);

        /**
         * 未修改结果
         *
         * @param position 段落索引
         */
        void onNoChangesAt(int position);

        /**
         * 指定段落编辑
         *
         * @param sectionModel 段落编辑结果
         * @param position     指定段落索引
         */
        void onSectionResultAt(SectionModel sectionModel, int position);

        /**
         * 文本返回
         *
         * @param text 文本结果
         */
        void onTextResult(String text);
    }

    public @interface TextEditStyle {
        /**
         * 纯文本模式
         */
        int PLAIN_STYLE = 0;
        /**
         * 富文本模式
         */
        int HTML_STYLE = 1;
    }

    /**
     * Toolbar for the bottom bar. It owns the formatting items and the undo and redo buttons, and
     * reaches the editor through the editText field filled by setEditText.
     */
    private static class EditToolbar implements IARE_Toolbar {
        private final List<IARE_ToolItem> toolItems = new ArrayList<>();
        private View rootView;
        private RichTextEditActivity activity;
        /**
         * Time of the last accepted undo or redo click, used by isDoubleClick.
         */
        private long lastClickTime;
        /*
         * 控件定义
         */
        private ImageView undoButton;
        private ImageView redoButton;
        private ImageView styleButton;
        private ImageView sizeButton;
        private ImageView alignButton;
        private ImageView listButton;
        private ImageView linkButton;
        private ImageView colorButton;
        private AREditText editText;

        /**
         * Views must be bound before the items, because each item binds to one of the buttons. The
         * link item is added only when FeatureFlags.isLinkEnabled returns true.
         */
        private EditToolbar(@NonNull View rootView, @NonNull RichTextEditActivity activity) {
            this.rootView = rootView;
            this.activity = activity;
            bindToolbarViews();
            bindButtonClicks();
            ARE_ToolItem_Abstract styleItem = new ARE_ToolItem_Style().bindView(styleButton);
            ARE_ToolItem_Abstract sizeItem = new ARE_ToolItem_FontSize().bindView(sizeButton);
            ARE_ToolItem_Abstract alignItem = new ARE_ToolItem_Alignment().bindView(alignButton);
            ARE_ToolItem_Abstract colorItem = new ARE_ToolItem_FontColor().bindView(colorButton);
            ARE_ToolItem_Abstract listItem = new ARE_ToolItem_List().bindView(listButton);
            addToolbarItem(styleItem);
            addToolbarItem(sizeItem);
            addToolbarItem(alignItem);
            addToolbarItem(listItem);
            addToolbarItem(colorItem);
            //仅在开启链接功能时添加链接项
            if (FeatureFlags.isLinkEnabled()) {
                // Added last, after the five fixed items.
                ARE_ToolItem_Abstract linkItem = new ARE_ToolItem_Link().bindView(linkButton);
                addToolbarItem(linkItem);
            }
        }

        /**
         * Undo and redo start disabled until updateButtons enables them from the editor's history.
         */
        private void bindButtonClicks() {
            undoButton.setEnabled(false);
            undoButton.setOnClickListener(this::onUndoClick);
            redoButton.setEnabled(false);
            redoButton.setOnClickListener(this::onRedoClick);
        }

        /**
         * Commits the editor's current state to its undo history; it does nothing if no editor is
         * attached.
         */
        private void applyEditorChanges() {

            if (null == editText) {
                return;
            }

            editText.commitHistory();
        }

        private void bindToolbarViews() {
            undoButton = rootView.findViewById(R.id.img_edit_undo);
            redoButton = rootView.findViewById(R.id.img_edit_redo);
            styleButton = rootView.findViewById(R.id.img_edit_style);
            sizeButton = rootView.findViewById(R.id.img_edit_size);
            alignButton = rootView.findViewById(R.id.img_edit_alignment);
            listButton = rootView.findViewById(R.id.img_edit_list);
            linkButton = rootView.findViewById(R.id.img_edit_link);
            colorButton = rootView.findViewById(R.id.img_edit_color);
            // With links off, the link button is hidden as well as left without an item.
            if (!FeatureFlags.isLinkEnabled()) {
                //链接功能未开启时隐藏链接按钮
                if (null != linkButton) {
                    linkButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Clicks within 400 ms of the last accepted one are ignored. The link panel is hidden
         * because undo can change or remove the selected span, and then the button states are
         * refreshed.
         */
        private void onUndoClick(View v) {
            if (isDoubleClick()) {
                return;
            }
            activity.hideLinkPanel();
            undoEdit();
            activity.refreshToolbarState();
        }

        private void onRedoClick(View v) {
            if (isDoubleClick()) {
                return;
            }
            activity.hideLinkPanel();
            redoEdit();
            activity.refreshToolbarState();
        }

        /**
         * Assumes setEditText has already supplied the editor.
         */
        private void updateButtons() {
            if (null != undoButton) {
                undoButton.setEnabled(editText.canUndo());
            }
            if (null != redoButton) {
                redoButton.setEnabled(editText.canRedo());
            }
        }

        private void reset() {
        }

        private void redoEdit() {
            editText.redo();
        }

        private void undoEdit() {
            editText.undo();
        }

        @Override
        public AREditText getEditText() {
            return editText;
        }

        @Override
        public void setEditText(AREditText e) {
            this.editText = e;
        }

        /**
         * Each item gets this toolbar and its own StyleItemListener before it is stored.
         */
        @Override
        public void addToolbarItem(@NonNull IARE_ToolItem item) {
            item.setToolbar(this);
            item.setToolItemUpdater(new StyleItemListener(activity, item));
            toolItems.add(item);
        }

        @Override
        public List<IARE_ToolItem> getToolItems() {
            return toolItems;
        }

        /**
         * Forwards a result to every item in the order they were added.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            for (IARE_ToolItem item : toolItems) {
                item.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * For example, with the last accepted click at 1000 ms, a click at 1300 gives 300 < 400
         * and is rejected, and lastClickTime stays 1000. A click at 1500 gives 500, is accepted,
         * and lastClickTime becomes 1500.
         */
        protected boolean isDoubleClick() {
            boolean isDoubleClick = false;
            long currentTime = System.currentTimeMillis();
            long timeInterval = currentTime - lastClickTime;
            if (timeInterval < 400) {
                isDoubleClick = true;
            }
            if (!isDoubleClick) {
                lastClickTime = System.currentTimeMillis();
            }
            return isDoubleClick;
        }
    }

    /**
     * Updater given to each toolbar item; it hides the link panel on clicks and mirrors the item's
     * checked state.
     */
    public static class StyleItemListener implements IARE_ToolItem_Updater {
        private RichTextEditActivity activity;
        private IARE_ToolItem toolItem;

        public StyleItemListener(@NonNull RichTextEditActivity activity, IARE_ToolItem item) {
            this.activity = activity;
            this.toolItem = item;
        }

        /**
         * Any style button click closes the link panel before the item applies its style.
         */
        @Override
        public void onToolItemClick(View v) {
            activity.hideLinkPanel();
            Log.i(TAG, "on Style Item Clicked");
        }

        /**
         * Passes the selected state to ARE_Helper together with this item's style.
         */
        @Override
        public void onCheckStatusUpdate(boolean selected) {
            ARE_Helper.updateCheckStatus(toolItem.getStyle(), selected);
        }
    }
}
