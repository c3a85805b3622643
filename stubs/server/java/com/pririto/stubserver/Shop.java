/*
 * Stub server (see StubServer): the account, address, wallet, VIP, catalogue, cart, order and
 * payment endpoints of the app's back end, answered from the server's in-memory state.
 */
package com.pririto.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import static com.pririto.stubserver.StubServer.*;

final class Shop {
    private static final String[] STATUS_INFO = {"已取消", "待付款", "待发货", "已发货", "待评价", "已完成"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private final StubServer s;

    Shop(StubServer s) {
        this.s = s;
    }

    void register() {
        // service.ashx: sign-in and addresses
        s.action("tellogin", this::telLogin);
        s.action("bindtel", this::bindTel);
        s.action("partnerlogin", this::partnerLogin);
        s.action("setpwd", this::setPassword);
        s.action("getaddress", r -> withUser(r, u -> list(arr(u, "_addresses").deepCopy())));
        s.action("addaddress", r -> withUser(r, u -> saveAddress(r, u, null)));
        s.action("modifyaddress", r -> withUser(r, u -> {
            JsonObject a = find(arr(u, "_addresses"), "addrid", r.lng("addrid"));
            return a == null ? err(1, "地址不存在") : saveAddress(r, u, a);
        }));
        s.action("deladdress", r -> withUser(r, u -> removeWhere(arr(u, "_addresses"), "addrid", r.lng("addrid"))
                ? ok() : err(1, "地址不存在")));

        // account
        api("userinfo", r -> withUser(r, u -> data(accountOut(u))));
        api("accountconfig", r -> data(s.seedObj("accountconfig")));
        api("sendverifycode", this::sendCode);
        api("bindaccount", this::bindAccount);
        api("unbindaccount", r -> withUser(r, u -> {
            String type = r.str("bindtype");
            if (!bound(u, type)) return err(1, "未绑定该账号");
            setPartner(u, type, "", "");
            return ok();
        }));
        api("updateuserinfo", r -> withUser(r, u -> {
            if (r.has("nickname")) {
                String name = r.str("nickname").trim();
                if (name.isEmpty() || name.length() > 12) return err(1, "昵称长度为1-12个字");
                u.addProperty("niname", name);
            }
            if (r.has("usersign")) {
                if (r.str("usersign").length() > 30) return err(1, "签名不能超过30个字");
                u.addProperty("usersign", r.str("usersign"));
            }
            return ok();
        }));
        api("uploadavatar", r -> withUser(r, u -> {
            Part image = r.file();
            if (image == null || image.bytes.length == 0) return err(1, "没有图片");
            if (!r.str("hash").isEmpty() && !r.str("hash").equalsIgnoreCase(md5(image.bytes))) return err(1, "图片校验失败");
            String url = s.url("files/" + save(image).getFileName());
            u.addProperty("face", url);
            return data(obj("bigfacepic", url));
        }));
        api("walletinfo", r -> withUser(r, u -> {
            double income = 0;
            int unread = 0;
            for (JsonElement e : arr(u, "_income")) {
                income += dbl(e.getAsJsonObject(), "real_money");
                if (num(e.getAsJsonObject(), "_read") == 0) unread++;
            }
            return data(obj("balance", money(income - dbl(u, "_withdrawn")), "withdraw", dbl(u, "_withdrawn"),
                    "income", money(income), "rewardwords", str(u, "_rewardwords"), "reward_unread_count", unread));
        }));
        api("rewardwords", r -> withUser(r, u -> {
            if (r.str("words").length() > 120) return err(1, "不能超过120个字");
            u.addProperty("_rewardwords", r.str("words"));
            return ok();
        }));
        api("incomerecords", r -> withUser(r, u -> {
            for (JsonElement e : arr(u, "_income")) e.getAsJsonObject().addProperty("_read", 1);
            return list(page(objects(arr(u, "_income")), "sortkey", r.lng("key"), r.lng("count")));
        }));
        api("expenserecords", r -> withUser(r, u -> list(page(objects(arr(u, "_expense")), "sortkey", r.lng("key"), r.lng("count")))));
        api("bindpush", r -> {
            JsonObject u = s.user(r);
            if (r.str("regid").isEmpty()) return err(1, "regid为空");
            for (JsonObject x : s.users.values()) {
                if (str(x, "_regid").equals(r.str("oldregid")) || str(x, "_regid").equals(r.str("regid"))) x.remove("_regid");
            }
            if (u != null) {
                u.addProperty("_regid", r.str("regid"));
                u.addProperty("_devicetype", r.str("devicetype"));
            }
            return ok();
        });
        api("push", r -> withUser(r, u -> {
            JsonObject to = r.has("ta_openuid") ? s.byOpenUid(r.str("ta_openuid")) : u;
            if (to == null) return err(1, "用户不存在");
            Works.message(s, to, 3, u, r.text("content"), null, 0, 0);
            return ok();
        }));
        api("usefreealbum", r -> withUser(r, u -> {
            if (num(u, "freealbumcount") <= 0) return err(1, "免费次数已用完");
            u.addProperty("freealbumcount", num(u, "freealbumcount") - 1);
            return ok();
        }));
        api("reportrecord", r -> withUser(r, u -> {
            if (u.get("isvip").getAsBoolean()) return ok();
            if (num(u, "freecount") <= 0) return err(1, "免费次数已用完");
            u.addProperty("freecount", num(u, "freecount") - 1);
            return ok();
        }));
        api("recordinfo", r -> {
            JsonObject log = obj("userid", r.str("userid"), "strdata", r.str("strdata"), "createtime", now());
            if (r.file() != null) log.addProperty("image", s.url("files/" + save(r.file()).getFileName()));
            s.logs.add(log);
            return ok();
        });
        api("reportlog", r -> {
            JsonObject log = new JsonObject();
            for (Map.Entry<String, String> e : r.fields.entrySet()) log.addProperty(e.getKey(), e.getValue());
            log.addProperty("createtime", now());
            s.logs.add(log);
            return ok();
        });
        api("createviporder", r -> withUser(r, u -> {
            JsonObject goods = find(s.seedList("vipgoods"), "goodsid", r.lng("goodsid"));
            if (goods == null) return err(1, "商品不存在");
            String no = "V" + day() + s.next();
            JsonObject o = obj("orderno", no, "createtime", now(), "successtime", "", "price", dbl(goods, "price"),
                    "status", 0, "product", obj("appstoreid", str(goods, "appstoreid"), "duration", num(goods, "duration"),
                            "duration_unit", num(goods, "duration_unit"), "productid", num(goods, "goodsid"),
                            "title", str(goods, "title"), "prodtype", "vip", "price", dbl(goods, "price")),
                    "_user", str(u, "userid"), "_viprank", num(goods, "viprank"));
            s.vipOrders.put(no, o);
            return data(o);
        }));
        api("viporder", r -> withUser(r, u -> {
            JsonObject o = s.vipOrders.get(r.str("orderno"));
            return o == null || !str(o, "_user").equals(str(u, "userid")) ? err(1, "订单不存在") : data(o);
        }));

        // catalogue and home
        Function<Req, Object> product = r -> {
            JsonObject p = findProduct(r);
            return p == null ? err(1, "商品不存在") : data(productOut(p));
        };
        api("product", product);
        api("mallfirstpage", r -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : s.seedList("products")) {
                JsonObject p = e.getAsJsonObject();
                if (num(p, "hot") == 0) continue;
                items.add(obj("productid", num(p, "productid"), "itemid", num(p, "productid"), "productkey", str(p, "key"),
                        "title", str(p, "title"), "price", String.format(Locale.US, "%.2f", dbl(p, "price")),
                        "likecount", num(p, "likecount"), "imageurl", str(p, "coverpic")));
            }
            JsonObject mall = s.seedObj("mall");
            return data(obj("banners", mall.get("banners"), "subbanners", mall.get("subbanners"),
                    "items", page(items, "itemid", r.lng("key"), r.lng("count"))));
        });
        api("firstpage", r -> data(Works.homePage(s)));
        api("banners", r -> list(s.seedObj("home").getAsJsonArray("banners")));
        api("promotion", r -> list(s.seedList("promotions")));
        api("version", r -> data(s.version != null ? s.version : s.seedObj("version")));
        api("thirdad", r -> list(s.seedList("thirdads")));
        api("couponlist", r -> withUser(r, u -> {
            long type = r.lng("type");
            JsonArray out = new JsonArray();
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            for (JsonObject c : objects(arr(u, "_coupons"))) {
                boolean used = num(c, "_used") != 0, expired = str(c, "endtime").compareTo(today) < 0;
                if (type == 0 || (type == 1 && !used && !expired) || (type == 2 && used) || (type == 3 && !used && expired)) out.add(c);
            }
            return list(out);
        }));

        // cart
        api("usercart", r -> withUser(r, u -> data(cart(u))));
        api("addtocart", r -> withUser(r, u -> {
            JsonObject p = product(r.lng("productid"));
            JsonObject sku = p == null ? null : sku(p, r.lng("skuid"), r.str("pvmap"));
            long n = r.lng("number");
            if (p == null || num(p, "insale") == 0 && p.has("insale")) return err(1, "商品已下架");
            if (sku == null) return err(1, "请选择商品规格");
            if (n < 1) return err(1, "数量错误");
            if (num(sku, "stock") < n) return err(1, "库存不足");
            boolean custom = isCustom(p, num(sku, "skuid"));
            JsonObject line = null;
            for (JsonObject l : objects(arr(u, "_cart"))) {
                if (!custom && num(l, "prodid") == num(p, "productid") && num(l, "skuid") == num(sku, "skuid")) line = l;
            }
            if (line == null) {
                line = newLine(p, sku, 0, custom);
                arr(u, "_cart").add(line);
            }
            setNumber(line, num(line, "number") + n);
            return data(obj("cartid", num(line, "cartid"), "count", arr(u, "_cart").size()));
        }));
        api("editcart", r -> withUser(r, u -> {
            JsonObject line = find(arr(u, "_cart"), "cartid", r.lng("cartid"));
            if (line == null) return err(1, "购物车中没有此商品");
            if (r.lng("number") < 1) return err(1, "数量错误");
            setNumber(line, r.lng("number"));
            return ok();
        }));
        api("removefromcart", r -> withUser(r, u -> {
            int removed = 0;
            for (String id : r.str("cartids").split(",")) if (removeWhere(arr(u, "_cart"), "cartid", parse(id))) removed++;
            return removed > 0 ? ok() : err(1, "购物车中没有此商品");
        }));
        api("clearinvalidcart", r -> withUser(r, u -> {
            for (String id : r.str("cartids").split(",")) {
                JsonObject line = find(arr(u, "_cart"), "cartid", parse(id));
                if (line != null && !inSale(line)) removeWhere(arr(u, "_cart"), "cartid", parse(id));
            }
            return ok();
        }));

        // orders and payment
        api("submitorder", r -> withUser(r, u -> {
            List<JsonObject> lines = new ArrayList<>();
            for (String id : r.str("cartids").split(",")) {
                JsonObject line = find(arr(u, "_cart"), "cartid", parse(id));
                if (line == null) return err(1, "购物车中没有此商品");
                if (!inSale(line)) return err(1, str(line, "title") + " 已下架");
                if (num(line, "uploadstatus") != 2) return err(1, "有作品正在上传，请稍后结算");
                lines.add(line);
            }
            if (lines.isEmpty()) return err(1, "请选择要结算的商品");
            JsonObject order = newOrder(u, lines);
            for (JsonObject l : lines) removeWhere(arr(u, "_cart"), "cartid", num(l, "cartid"));
            return data(order);
        }));
        api("makeorder", r -> withUser(r, u -> {
            JsonObject p = product(r.lng("productid"));
            JsonObject sku = p == null ? null : sku(p, r.lng("skuid"), r.str("pvmap"));
            if (p == null || sku == null) return err(1, "请选择商品规格");
            if (r.lng("number") < 1 || num(sku, "stock") < r.lng("number")) return err(1, "库存不足");
            JsonObject line = newLine(p, sku, r.lng("number"), false);
            List<JsonObject> lines = new ArrayList<>();
            lines.add(line);
            return data(newOrder(u, lines));
        }));
        api("orderinfo", r -> withOrder(r, (u, o) -> data(o)));
        api("paycheck", r -> withOrder(r, (u, o) -> data(o)));
        api("userorders", r -> withUser(r, u -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject o : s.orders.values()) {
                if (str(o, "_user").equals(str(u, "userid")) && (r.lng("state") == 0 || num(o, "status") == r.lng("state"))) mine.add(o);
            }
            return list(page(mine, "orderid", r.lng("key"), r.lng("count")));
        }));
        api("editorder", r -> withOrder(r, (u, o) -> {
            if (num(o, "status") != 1) return err(1, "订单已付款，不能修改");
            JsonObject a = find(arr(u, "_addresses"), "addrid", r.lng("addrid"));
            if (a == null) return err(1, "地址不存在");
            setAddress(o, a);
            return data(obj("orderid", num(o, "orderid"), "addrid", num(a, "addrid"), "postprice", dbl(o, "postprice"),
                    "totalprice", dbl(o, "totalprice")));
        }));
        api("ordernotice", r -> withOrder(r, (u, o) -> data(s.seedObj("ordernotice"))));
        api("saleinfo", r -> withOrder(r, (u, o) -> num(o, "status") < 2 ? err(1, "订单未付款") : data(s.seedObj("saleinfo"))));
        api("AlipayOrder", r -> payOrder(r, true));
        api("Unifiedorder", r -> payOrder(r, false));
        api("getorderstatuscount", r -> withUser(r, u -> {
            int[] n = new int[6];
            for (JsonObject o : s.orders.values()) if (str(o, "_user").equals(str(u, "userid"))) n[(int) num(o, "status")]++;
            return data(obj("waitpay", n[1], "waitsend", n[2], "sent", n[3], "waitcomment", n[4]));
        }));

        // uploads of print tasks
        api("uploadorderimage", r -> withUser(r, u -> {
            Part image = r.file();
            if (image == null) return err(1, "没有图片");
            JsonObject line = r.lng("cartid") > 0 ? find(arr(u, "_cart"), "cartid", r.lng("cartid")) : null;
            if (r.lng("cartid") > 0 && line == null) return err(37, "订单已被删除");
            String app = r.str("appid");
            if (line == null && !app.equals("0") && !app.isEmpty() && s.orderByNo(app) == null && !s.works.containsKey(app)) {
                return err(37, "订单已被删除");
            }
            JsonObject photo = s.newPhoto(save(image), u, app);
            photo.addProperty("_imageuid", r.str("imageuid"));
            JsonObject work = line == null ? s.works.get(app) : null;
            if (work != null) arr(work, "_photos").add(num(photo, "photoid"));
            if (line != null) {
                JsonArray ids = arr(line, "_images");
                StubServer.toggle(ids, r.str("imageuid").isEmpty() ? photo.get("photoid").getAsString() : r.str("imageuid"), true);
                line.addProperty("photocount", ids.size());
                if (line.get("coverpic").getAsString().isEmpty()) line.addProperty("coverpic", str(photo, "smallpic"));
            }
            return data(obj("pic", str(photo, "pic"), "smallpic", str(photo, "smallpic"), "photoid", str(photo, "photoid")));
        }));
        api("finishupload", r -> withUser(r, u -> {
            JsonObject w = s.works.get(r.str("appid"));
            if (w != null) {
                if (num(w, "isdel") != 0) return err(37, "作品已被删除");
                w.addProperty("status", 8); // uploaded: done, as the book and card lists read it
            }
            return ok();
        }));
        api("createorder", r -> withUser(r, u -> {
            if (r.lng("cartid") > 0) {
                JsonObject line = find(arr(u, "_cart"), "cartid", r.lng("cartid"));
                if (line == null) return obj("result", "37", "resultdesc", "订单已被删除");
                line.addProperty("uploadstatus", 2);
                line.addProperty("workurl", "/page/cart/" + num(line, "cartid"));
            } else {
                // A print work whose photos are all uploaded becomes an order waiting for payment.
                JsonObject w = s.works.get(r.str("appid"));
                if (w == null || num(w, "isdel") != 0 || !str(w, "_user").equals(str(u, "userid"))) {
                    return obj("result", "37", "resultdesc", "订单已被删除");
                }
                JsonObject p = product(num(w, "productid"));
                JsonObject sku = p == null ? null : num(w, "skuid") > 0 ? sku(p, num(w, "skuid"), "")
                        : arr(p, "skus").size() > 0 ? arr(p, "skus").get(0).getAsJsonObject() : null;
                if (sku == null) return obj("result", "1", "resultdesc", "请选择商品规格");
                if (num(w, "status") == 0) {
                    JsonObject line = newLine(p, sku, Math.max(1, arr(w, "_photos").size()), false);
                    line.addProperty("workno", str(w, "workno"));
                    line.addProperty("photocount", arr(w, "_photos").size());
                    w.addProperty("_orderno", str(newOrder(u, List.of(line)), "orderno"));
                    w.addProperty("status", 1);
                }
            }
            return obj("result", "0", "resultdesc", "成功");
        }));
        api("comment", r -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject c : s.reviews.values()) if (num(c, "_productid") == r.lng("prodid")) mine.add(c);
            return list(page(mine, "id", r.lng("cid"), r.lng("count")));
        });
        api("addcomment", r -> withUser(r, u -> {
            JsonObject o = null;
            for (JsonObject x : s.orders.values()) {
                if (str(x, "orderno").equals(r.str("orderid")) || String.valueOf(num(x, "orderid")).equals(r.str("orderid"))) o = x;
            }
            if (o == null || !str(o, "_user").equals(str(u, "userid"))) return err(1, "订单不存在");
            if (num(o, "status") != 4) return err(1, "订单不能评价");
            long star = Math.max(1, Math.min(5, r.lng("star")));
            JsonArray images = new JsonArray();
            for (Part p : r.files.values()) {
                JsonObject photo = s.newPhoto(save(p), u, null);
                images.add(obj("id", num(photo, "photoid"), "pic", str(photo, "pic"), "smallpic", str(photo, "smallpic"),
                        "width", num(photo, "width"), "height", num(photo, "height")));
            }
            long id = s.next();
            s.reviews.put(id, obj("id", id, "content", r.str("content"), "created", now(), "goodsname", r.str("goodsname"),
                    "images", images, "star", star, "userface", str(u, "face"), "username", str(u, "niname"),
                    "_productid", r.lng("productid")));
            setStatus(o, 5);
            return ok();
        }));
    }

    private void api(String name, Function<Req, Object> h) {
        s.route("api/service/" + name, h);
    }

    // ---- accounts ----

    private Object withUser(Req r, Function<JsonObject, Object> f) {
        JsonObject u = s.user(r);
        return u == null ? needLogin() : f.apply(u);
    }

    private JsonObject newUser(String tel) {
        JsonObject cfg = s.seedObj("newuser");
        String id = "u" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + s.next();
        String name = tel.length() >= 4 ? "用户" + tel.substring(tel.length() - 4) : "用户" + s.seq;
        JsonObject u = obj("userid", id, "openuid", "o" + s.next(), "niname", name, "face", str(cfg, "face"), "email", "",
                "tel", tel, "xmid", "", "company", "", "jobtitle", "", "usersign", "", "partnertype", "", "partnerunionid", "",
                "partneruid", "", "isvip", false, "viprank", 0, "vipurl", "/page/vip", "freecount", num(cfg, "freecount"),
                "freealbumcount", num(cfg, "freealbumcount"), "followcount", 0, "fanscount", 0, "wx_openid", "",
                "wxbind", false, "qqbind", 0, "weibobind", 0, "haspwd", false, "isreg", false, "_created", now(), "_key", s.next());
        for (JsonElement e : s.seedList("newuser_coupons")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("id", s.next());
            arr(u, "_coupons").add(c);
        }
        s.users.put(id, u);
        Works.message(s, u, 3, null, str(cfg, "welcome"), null, 0, 0);
        return u;
    }

    /** The account as the app reads it (Account): counts and VIP state are worked out now. */
    JsonObject accountOut(JsonObject u) {
        JsonObject a = u.deepCopy();
        a.addProperty("followcount", arr(u, "_follows").size());
        a.addProperty("fanscount", Works.fans(s, u).size());
        a.addProperty("haspwd", !str(u, "_pwd").isEmpty());
        return a;
    }

    private Object telLogin(Req r) {
        String tel = r.str("tel");
        if (!tel.matches("1[0-9]{10}")) return err(1, "手机号码错误");
        if (r.str("code").isEmpty() || !smsVerified(r.str("smsresult"))) return err(1, "验证码错误");
        JsonObject u = null;
        for (JsonObject x : s.users.values()) if (str(x, "tel").equals(tel)) u = x;
        boolean created = u == null;
        if (created) u = newUser(tel);
        JsonObject a = accountOut(u);
        a.addProperty("isreg", created);
        return data(a);
    }

    /** The SMS service's answer that the app passes on: {"success":true,"data":{"verifyStatus":true}}. */
    private static boolean smsVerified(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.get("success").getAsBoolean() && o.getAsJsonObject("data").get("verifyStatus").getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Object bindTel(Req r) {
        JsonObject u = s.user(r);
        if (u == null) return needLogin();
        String tel = r.str("tel");
        if (!tel.matches("1[0-9]{10}")) return err(1, "手机号码错误");
        if (r.str("code").isEmpty() || !smsVerified(r.str("smsresult"))) return err(1, "验证码错误");
        for (JsonObject x : s.users.values()) {
            if (x != u && str(x, "tel").equals(tel)) return err(1, "该手机号已绑定其他账号");
        }
        u.addProperty("tel", tel);
        return data(accountOut(u));
    }

    private Object partnerLogin(Req r) {
        String type = r.str("bindtype");
        String id = "qq".equals(type) ? r.str("qq_id") : "weibo".equals(type) ? r.str("weibo_id") : r.str("wx_unionid");
        if (id.isEmpty()) return err(1, "授权信息错误");
        JsonObject u = partnerOwner(type, id);
        boolean created = u == null;
        if (created) {
            u = newUser("");
            if (!r.str("niname").isEmpty()) u.addProperty("niname", r.str("niname"));
            setPartner(u, type, id, r.str("wx_openid"));
        }
        JsonObject a = accountOut(u);
        a.addProperty("isreg", created);
        return data(a);
    }

    private Object setPassword(Req r) {
        JsonObject u = s.user(r);
        if (u == null) return needLogin();
        if (str(u, "tel").isEmpty() || !str(u, "tel").equals(r.str("tel"))) return err(51, "请先绑定手机号");
        String code = s.codes.get(r.str("tel"));
        if (code == null || !code.equals(r.str("code"))) return err(1, "验证码错误");
        if (r.str("pwd").length() < 6) return err(1, "密码至少6位");
        s.codes.remove(r.str("tel"));
        u.addProperty("_pwd", md5(r.str("pwd").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return ok();
    }

    private Object sendCode(Req r) {
        String tel = r.str("tel");
        if (!tel.matches("1[0-9]{10}")) return err(1, "手机号码错误");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        s.codes.put(tel, code);
        System.out.println("stub server: SMS to " + tel + ": verification code " + code);
        return data(obj("tel", tel, "expires", 300));
    }

    private JsonObject partnerOwner(String type, String id) {
        for (JsonObject x : s.users.values()) if (!id.isEmpty() && id.equals(str(x, "_" + type))) return x;
        return null;
    }

    private static boolean bound(JsonObject u, String type) {
        return !str(u, "_" + type).isEmpty();
    }

    private static void setPartner(JsonObject u, String type, String id, String openId) {
        u.addProperty("_" + type, id);
        boolean on = !id.isEmpty();
        if ("qq".equals(type)) {
            u.addProperty("qqbind", on ? 1 : 0);
        } else if ("weibo".equals(type)) {
            u.addProperty("weibobind", on ? 1 : 0);
        } else {
            u.addProperty("wxbind", on);
            u.addProperty("wx_openid", openId);
            u.addProperty("partnertype", on ? type : "");
            u.addProperty("partnerunionid", id);
            u.addProperty("partneruid", openId);
        }
    }

    /**
     * Binds a third-party account. When it belongs to another user the reply names that user and
     * a ticket; sent back with the ticket, the binding moves to the signed-in user.
     */
    private Object bindAccount(Req r) {
        JsonObject u = s.user(r);
        if (u == null) return needLogin();
        String type = r.str("bindtype");
        String id = "qq".equals(type) ? r.str("qq_id") : "weibo".equals(type) ? r.str("weibo_id") : r.str("wx_unionid");
        if (id.isEmpty()) return err(1, "授权信息错误");
        JsonObject owner = partnerOwner(type, id);
        if (owner != null && owner != u) {
            JsonObject t = s.tickets.remove(r.str("ticket"));
            if (t == null || !str(t, "id").equals(id) || !str(t, "type").equals(type)) {
                String ticket = "t" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
                s.tickets.put(ticket, obj("id", id, "type", type));
                return data(obj("binduserid", str(owner, "openuid"), "ticket", ticket, "bindnickname", str(owner, "niname"),
                        "bindface", str(owner, "face")));
            }
            setPartner(owner, type, "", "");
        }
        setPartner(u, type, id, r.str("wx_openid"));
        return data(obj("binduserid", "", "ticket", "", "bindnickname", "", "bindface", ""));
    }

    private Object saveAddress(Req r, JsonObject u, JsonObject a) {
        for (String k : new String[]{"name", "phone", "province", "city", "address"}) {
            if (r.str(k).trim().isEmpty()) return err(1, "请填写完整的收货地址");
        }
        if (a == null) {
            a = obj("addrid", s.next());
            arr(u, "_addresses").add(a);
        }
        for (String k : new String[]{"name", "phone", "province", "city", "district", "address"}) a.addProperty(k, r.str(k).trim());
        return data(a);
    }

    // ---- catalogue ----

    JsonObject product(long id) {
        return find(s.seedList("products"), "productid", id);
    }

    private JsonObject findProduct(Req r) {
        if (r.lng("productid") > 0) return product(r.lng("productid"));
        for (JsonElement e : s.seedList("products")) {
            JsonObject p = e.getAsJsonObject();
            if (!r.str("key").isEmpty() && r.str("key").equals(str(p, "key"))) return p;
        }
        if (!r.str("templateno").isEmpty()) {
            JsonObject t = find(s.seedList("templates"), "templateno", r.str("templateno"));
            if (t != null) return product(num(t, "productid"));
        }
        if (!r.str("prodtype").isEmpty()) return find(s.seedList("products"), "prodtype", r.str("prodtype"));
        return null;
    }

    /** ProductDetail: the seed's product with each SKU's spec text. */
    private JsonObject productOut(JsonObject p) {
        JsonObject o = p.deepCopy();
        for (JsonElement e : arr(o, "skus")) e.getAsJsonObject().addProperty("pvstr", pvstr(p, e.getAsJsonObject()));
        return o;
    }

    private static JsonObject sku(JsonObject p, long skuId, String pvmap) {
        for (JsonElement e : arr(p, "skus")) {
            JsonObject k = e.getAsJsonObject();
            if (skuId > 0 ? num(k, "skuid") == skuId : samePairs(str(k, "pvmap"), pvmap)) return k;
        }
        return null;
    }

    private static boolean samePairs(String a, String b) {
        List<String> x = new ArrayList<>(List.of(a.split(";"))), y = new ArrayList<>(List.of(b.split(";")));
        return !b.isEmpty() && x.size() == y.size() && x.containsAll(y);
    }

    private static String pvstr(JsonObject p, JsonObject sku) {
        StringBuilder t = new StringBuilder();
        for (String pv : str(sku, "pvmap").split(";")) {
            String[] kv = pv.split(":");
            for (JsonElement e : arr(p, "props")) {
                JsonObject prop = e.getAsJsonObject();
                if (kv.length == 2 && str(prop, "pid").equals(kv[0])) {
                    JsonObject v = find(arr(prop, "values"), "vid", kv[1]);
                    if (v != null) t.append(t.length() > 0 ? " " : "").append(str(v, "name"));
                }
            }
        }
        return t.toString();
    }

    private static boolean isCustom(JsonObject p, long skuId) {
        JsonObject c = find(arr(p, "customprops"), "skuid", skuId);
        return c != null && num(c, "imagecustomize") != 0;
    }

    // ---- cart ----

    private JsonObject newLine(JsonObject p, JsonObject sku, long number, boolean custom) {
        double price = dbl(sku, "price");
        JsonObject line = obj("cartid", s.next(), "prodid", num(p, "productid"), "skuid", num(sku, "skuid"),
                "pvmap", str(sku, "pvmap"), "pvstr", pvstr(p, sku), "prod_detail", pvstr(p, sku), "title", str(p, "title"),
                "coverpic", custom ? "" : str(p, "coverpic"), "createtime", now(), "in_sale", true, "is_custom", custom,
                "photocount", 0, "prodtype", str(p, "prodtype"), "uploadstatus", custom ? 0 : 2, "workurl", "",
                "eachprice", price, "singleprice", price, "_seller", num(p, "sellerid"));
        setNumber(line, number);
        return line;
    }

    private static void setNumber(JsonObject line, long n) {
        line.addProperty("number", n);
        line.addProperty("quantity", n);
        line.addProperty("price", money(dbl(line, "eachprice") * n));
    }

    private boolean inSale(JsonObject line) {
        JsonObject p = product(num(line, "prodid"));
        return p != null && (!p.has("insale") || num(p, "insale") != 0);
    }

    /** CartModel: valid lines grouped by seller with their prices, and the lines no longer on sale. */
    private JsonObject cart(JsonObject u) {
        Map<Long, JsonObject> groups = new LinkedHashMap<>();
        JsonArray invalid = new JsonArray();
        for (JsonObject l : objects(arr(u, "_cart"))) {
            l.addProperty("in_sale", inSale(l));
            if (!inSale(l)) {
                invalid.add(l);
                continue;
            }
            long seller = num(l, "_seller");
            JsonObject g = groups.get(seller);
            if (g == null) {
                JsonObject sel = find(s.seedList("sellers"), "id", seller);
                g = obj("seller", sel == null ? obj("id", seller, "name", "") : sel, "products", new JsonArray(),
                        "couponmoney", 0, "desc", "", "iscommented", 0, "status", 0, "statusinfo", "");
                groups.put(seller, g);
            }
            arr(g, "products").add(l);
        }
        JsonArray cartlist = new JsonArray();
        for (JsonObject g : groups.values()) {
            double prod = 0;
            for (JsonElement e : arr(g, "products")) prod += dbl(e.getAsJsonObject(), "price");
            g.addProperty("prodprice", money(prod));
            g.addProperty("postprice", postage(prod));
            g.addProperty("totalprice", money(prod + postage(prod)));
            cartlist.add(g);
        }
        return obj("cartlist", cartlist, "invalidlist", invalid);
    }

    private double postage(double prodPrice) {
        JsonObject rule = s.seedObj("postage");
        return prodPrice >= dbl(rule, "freeover") ? 0 : dbl(rule, "price");
    }

    // ---- orders ----

    private JsonObject newOrder(JsonObject u, List<JsonObject> lines) {
        long id = s.next();
        double prod = 0;
        JsonArray products = new JsonArray();
        for (JsonObject l : lines) {
            prod += dbl(l, "price");
            products.add(l.deepCopy());
        }
        JsonObject o = obj("orderid", id, "orderno", "P" + day() + id, "status", 1, "statusinfo", STATUS_INFO[1],
                "createtime", now(), "prodprice", money(prod), "postprice", postage(prod), "couponmoney", 0,
                "totalprice", money(prod + postage(prod)), "addrid", 0, "receiver", "", "phone", "", "address", "",
                "postcompany", "", "postno", "", "products", products, "_user", str(u, "userid"));
        JsonArray addrs = arr(u, "_addresses");
        if (addrs.size() > 0) setAddress(o, addrs.get(0).getAsJsonObject());
        s.orders.put(id, o);
        return o;
    }

    private static void setAddress(JsonObject o, JsonObject a) {
        o.addProperty("addrid", num(a, "addrid"));
        o.addProperty("receiver", str(a, "name"));
        o.addProperty("phone", str(a, "phone"));
        o.addProperty("address", str(a, "province") + str(a, "city") + str(a, "district") + str(a, "address"));
    }

    static void setStatus(JsonObject o, int status) {
        o.addProperty("status", status);
        o.addProperty("statusinfo", STATUS_INFO[status]);
    }

    private interface OrderFn {
        Object apply(JsonObject u, JsonObject o);
    }

    private Object withOrder(Req r, OrderFn f) {
        JsonObject u = s.user(r);
        if (u == null) return needLogin();
        JsonObject o = s.orders.get(r.lng("orderid"));
        return o == null || !str(o, "_user").equals(str(u, "userid")) ? err(1, "订单不存在") : f.apply(u, o);
    }

    /** The payment order of a shop or VIP order not yet paid; the pay app's answer never marks it paid. */
    private Object payOrder(Req r, boolean alipay) {
        JsonObject u = s.user(r);
        if (u == null) return needLogin();
        String no = r.str("payno");
        JsonObject o = s.orderByNo(no);
        boolean unpaid = o != null && num(o, "status") == 1;
        if (o == null) {
            o = s.vipOrders.get(no);
            unpaid = o != null && num(o, "status") == 0;
        }
        if (o == null || !str(o, "_user").equals(str(u, "userid"))) return err(1, "订单不存在");
        if (!unpaid) return err(1, "订单已支付");
        double total = o.has("totalprice") ? dbl(o, "totalprice") : dbl(o, "price");
        String nonce = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        if (alipay) {
            // The string uses the field names of Alipay's app-pay order string, but app_id is the
            // fixed "stub" and sign is only an MD5 of the order number and nonce. Alipay verifies
            // an RSA signature made with the merchant's key, so a real Alipay client cannot
            // complete this payment. markPaid is the hook that moves the order on.
            String signed = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + no + "&total_amount="
                    + String.format(Locale.US, "%.2f", total) + "&nonce=" + nonce + "&sign=" + md5((no + nonce).getBytes());
            return data(obj("payno", signed, "prepaydata", ""));
        }
        // WeChat Pay's APP payment needs a prepayid issued by WeChat's unified-order API and a
        // sign computed over all request fields with the merchant key. Here appid and partnerid
        // are fixed strings, prepayid is just "wx" plus the order number, and sign is an MD5 of
        // the order number and nonce, so the WeChat client would refuse the request.
        JsonObject prepay = obj("appid", "stubapp", "partnerid", "stubpartner", "prepayid", "wx" + no, "package", "Sign=WXPay",
                "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", md5((no + nonce).getBytes()));
        return data(obj("payno", no, "prepaydata", GSON.toJson(prepay)));
    }

    /** Test hook: a shop order now waits to be sent; a VIP order makes its user a member. */
    static boolean markPaid(StubServer s, String no) {
        JsonObject o = s.orderByNo(no);
        if (o != null && num(o, "status") == 1) {
            setStatus(o, 2);
            expense(s, s.users.get(str(o, "_user")), dbl(o, "totalprice"), "订单 " + no);
            return true;
        }
        JsonObject v = s.vipOrders.get(no);
        if (v != null && num(v, "status") == 0) {
            v.addProperty("status", 1);
            v.addProperty("successtime", now());
            JsonObject u = s.users.get(str(v, "_user"));
            if (u != null) {
                u.addProperty("isvip", true);
                u.addProperty("viprank", Math.max(1, num(v, "_viprank")));
                expense(s, u, dbl(v, "price"), v.getAsJsonObject("product").get("title").getAsString());
            }
            return true;
        }
        return false;
    }

    private static void expense(StubServer s, JsonObject u, double money, String title) {
        if (u != null) arr(u, "_expense").add(obj("money", money, "sortkey", s.next(), "createtime", now(), "title", title));
    }

    // ---- small helpers ----

    private Path save(Part p) {
        try {
            return s.saveFile(p.bytes, p.filename);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JsonObject find(JsonArray a, String field, Object value) {
        for (JsonElement e : a) {
            if (e.isJsonObject() && str(e.getAsJsonObject(), field).equals(value instanceof Number
                    ? String.valueOf(((Number) value).longValue()) : String.valueOf(value))) {
                return e.getAsJsonObject();
            }
            if (e.isJsonObject() && value instanceof Number && num(e.getAsJsonObject(), field) == ((Number) value).longValue()
                    && e.getAsJsonObject().has(field)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean removeWhere(JsonArray a, String field, long value) {
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).isJsonObject() && num(a.get(i).getAsJsonObject(), field) == value) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String day() {
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }
}
