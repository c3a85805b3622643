/*
 * Exercises the address manager against the server. The list is opened in manage mode, and each
 * required field is checked by tapping save after filling one more field, so every save fails on
 * the next toast. After a valid save it checks the combined address line and the account's
 * _addresses array. It then edits the detail and deletes the address, checking the server after
 * each step.
 */
package com.pririto.custom.shop;

import static com.pririto.custom.shop.ShopPath.text;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.Account;
import com.pririto.custom.address.AddrListActivity;

import org.junit.Test;

/** Job 20: the address list: add with its required fields checked, edit, delete. */
public class AddressTest extends JobTest {

    @Test
    public void addEditAndDeleteAnAddress() throws Exception {
        ShopPath.startSignedIn(app, server, "13800000020");
        // The "我的" tab's address entry.
        AddrListActivity.start(app.activity(), AddrListActivity.MODE_MANAGE, null);
        app.settle(1000);
        app.find("还没有收货地址", false);

        app.tap("新增收货地址");
        // Fields are checked in this order: recipient, phone format, region, detail. Each save
        // reports only the first one that fails.
        app.tap("保存");
        assertEquals("请填写收货人", ShopPath.toast());
        app.type("收货人", "张三");
        // A seven-digit number fails the format check; the eleven-digit one below passes.
        app.type("手机号码", "1380000");
        app.tap("保存");
        assertEquals("手机号码格式不正确", ShopPath.toast());
        app.type("手机号码", "13800000020");
        app.tap("保存");
        assertEquals("请填写所在地区", ShopPath.toast());
        app.type("省份", "浙江");
        app.type("城市", "杭州");
        app.tap("保存");
        assertEquals("请填写详细地址", ShopPath.toast());
        app.type("详细地址", "西湖路1号");
        app.tap("保存");
        app.settle(1000);
        // The shown line joins province, city and detail with no separators.
        assertEquals("浙江杭州西湖路1号", text(app, "#txt_addr_detail"));
        JsonArray saved = server.account(Account.getUserId()).getAsJsonArray("_addresses");
        assertEquals(1, saved.size());

        app.tap("编辑");
        app.type("详细地址", "湖滨路2号");
        app.tap("保存");
        app.settle(1000);
        assertEquals("浙江杭州湖滨路2号", text(app, "#txt_addr_detail"));
        assertEquals("湖滨路2号", server.account(Account.getUserId()).getAsJsonArray("_addresses")
                .get(0).getAsJsonObject().get("address").getAsString());

        app.tap("删除");
        // The first 删除 is the row's button; the second confirms the dialog.
        app.tap("删除");
        app.settle(1000);
        app.find("还没有收货地址", false);
        assertEquals(0, server.account(Account.getUserId()).getAsJsonArray("_addresses").size());
    }
}
