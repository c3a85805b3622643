package com.pririto.custom.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.AlbumTemplatesActivity;
import com.pririto.custom.card.CardEditActivity;
import com.pririto.custom.card.CardPreviewActivity;
import com.pririto.custom.card.CardsActivity;
import com.pririto.custom.making.MakingTest;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 29: a name card, from "my cards" through a template, the required fields and each page's editor to the submitted work. */
public class NameCardTest extends MakingTest {
    private static final String EXTRA_WORK_NO = "EXTRA_WORK_NO";

    @Test
    public void requiredFieldsThenEachPageThenSubmitMakesTheCard() throws Exception {
        String userId = signIn("13800000029");
        app.tap("#start_3");
        assertEquals(CardsActivity.class, app.activity().getClass());
        assertEquals(0, cards());
        app.tap("#cardCreateView");
        app.settle(2000);
        app.tap("商务名片");
        app.tap("立即制作");
        app.settle(1000);
        assertTrue(toast(), app.screen().contains("是否下载此模板"));
        app.tap("下载");
        app.settle(3000);
        assertEquals(CardPreviewActivity.class, app.activity().getClass());

        // The required fields of the basic information are refused while empty.
        app.tap("下一步");
        assertEquals("请填写:姓名", toast());
        List<EditText> fields = new ArrayList<>();
        fields(app.activity().getWindow().getDecorView(), fields);
        for (int i = 0; i < fields.size(); i++) fields.get(i).setText(i % 2 == 0 ? "张三" : "13912345678");
        app.settle(300);
        app.tap("下一步");

        // Each page must be opened in the editor before the card is submitted.
        app.tap("下一步");
        assertTrue(app.screen(), app.screen().contains("请选择要填写的页面"));
        for (String page : new String[]{"正面", "背面"}) {
            if (!page.equals("正面")) app.tap("下一步");
            app.tap(page);
            app.settle(1000);
            assertEquals(CardEditActivity.class, app.activity().getClass());
            app.tap("#btn_save_collage");
            app.settle(1000);
            assertEquals("已保存", toast());
        }
        app.tap("下一步");
        app.tap("确认提交");
        for (int i = 0; i < 40 && !(app.activity() instanceof WebViewWorksActivity); i++) app.settle(500);

        // The pages are uploaded, and the upload screen hands over to the card's own page.
        assertEquals(WebViewWorksActivity.class, app.activity().getClass());
        // The card is made on the server, with the values typed.
        JsonObject work = server.work(app.activity().getIntent().getStringExtra(EXTRA_WORK_NO));
        assertEquals(userId, work.get("_user").getAsString());
        assertEquals("NC1001", work.get("templateno").getAsString());
        assertTrue(String.valueOf(work), String.valueOf(work.get("contentlist")).contains("13912345678"));

        // Back through the template list to my cards, which lists it; a card is deleted there after the confirmation.
        app.back();
        assertEquals(AlbumTemplatesActivity.class, app.activity().getClass());
        app.back();
        assertEquals(CardsActivity.class, app.activity().getClass());
        assertEquals(1, cards());
        app.tap("#delete");
        app.tap("删除");
        app.settle(1000);
        assertEquals("作品删除成功", toast());
        assertEquals(1, server.work(work.get("workno").getAsString()).get("isdel").getAsInt());
        assertEquals(0, cards());
    }

    /** The cards that my cards lists. */
    private int cards() throws Exception {
        return ((PullLoadMoreRecyclerView) app.find("#data_list_layout", false)).getRecyclerView().getAdapter().getItemCount();
    }

    private static void fields(View view, List<EditText> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
