/*
 * Stub server (see StubServer): templates, music, fonts, favourites, works and their photos and
 * uploads (the OSS credential and callback), the community (authors, follows, circles), comments,
 * likes and messages, answered from the server's in-memory state and the seed file.
 */
package com.pririto.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import static com.pririto.stubserver.Shop.find;
import static com.pririto.stubserver.Shop.objects;
import static com.pririto.stubserver.StubServer.*;

final class Works {
    /** Message types of msglist / msgcount (MessagesActivity). */
    static final int MSG_LIKE = 1, MSG_REPLY = 2, MSG_SYSTEM = 3, MSG_FANS = 4, MSG_INTERACT = 10, MSG_FAVORITE_SHARE = 16;
    /** A work's number starts with its kind's prefix, from which the app reads the kind (WorksItem.productTypeFromWorkno). */
    private static final Map<String, String> PREFIX = Map.of("musicalbum", "AM", "mvalbum", "MV", "textalbum", "TA", "tuwen", "TW",
            "photobook", "PB", "namecard", "NC", "ecard", "EC", "ecardwebsite", "EW");
    private final StubServer s;

    Works(StubServer s) {
        this.s = s;
    }

    void register() {
        loadSeed();

        // templates, music, fonts
        api("gettemplates", r -> {
            JsonArray tpls = new JsonArray();
            for (JsonObject t : templates(r.str("prodtype"), r.lng("productid"), r.lng("skuid"), r.lng("piccount"))) tpls.add(tplOut(t, s.user(r)));
            JsonArray cats = new JsonArray();
            for (JsonElement e : s.seedList("template_categories")) {
                JsonObject c = e.getAsJsonObject();
                if (!r.str("prodtype").isEmpty() && !str(c, "prodtype").equals(r.str("prodtype"))) continue;
                JsonArray nos = new JsonArray();
                for (JsonElement t : tpls) if (str(t.getAsJsonObject(), "catno").equals(str(c, "catno"))) nos.add(str(t.getAsJsonObject(), "templateno"));
                cats.add(obj("id", num(c, "id"), "title", str(c, "title"), "catno", str(c, "catno"), "tplno_list", nos));
            }
            JsonObject out = data(obj("categories", cats, "tpl_list", tpls));
            out.add("list", tpls);
            return out;
        });
        api("TemplateInfo", r -> {
            JsonObject t = find(s.seedList("templates"), "templateno", r.text("templateno"));
            return t == null ? err(1, "模板不存在") : data(tplOut(t, s.user(r)));
        });
        api("showmakeworktip", r -> {
            JsonObject p = find(s.seedList("products"), "prodtype", "photobook");
            if (p == null) return err(1, "商品不存在");
            JsonObject u = s.user(r);
            boolean none = u == null || mine(u, w -> "photobook".equals(str(w, "productType"))).isEmpty();
            JsonObject sku = arr(p, "skus").size() > 0 ? arr(p, "skus").get(0).getAsJsonObject() : new JsonObject();
            return data(obj("productid", num(p, "productid"), "pv", str(sku, "pvmap"), "sku_id", num(sku, "skuid"),
                    "showtip", none && num(s.seedObj("accountconfig"), "showtip_if_nopbwork") != 0 ? 1 : 0));
        });
        api("badwords", r -> data(s.seedObj("badwords")));
        api("recommendworks", r -> {
            String type = r.str("prodtype");
            JsonArray works = page(community(w -> type.isEmpty() || type.equals(str(w, "productType"))), "sortkey",
                    r.lng("sortkey") > 0 ? r.lng("sortkey") : r.lng("key"), r.lng("count"));
            JsonArray out = new JsonArray();
            for (JsonElement w : works) out.add(workOut(w.getAsJsonObject(), s.user(r)));
            JsonArray l = new JsonArray();
            l.add(obj("id", 1, "title", "推荐作品", "work_list", out));
            return list(l);
        });
        api("fontlist", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : s.seedList("fonts")) {
                JsonObject f = e.getAsJsonObject();
                byte[] zip = s.zips.get("font/" + str(f, "id") + ".zip");
                out.add(obj("id", str(f, "id"), "name", str(f, "name"), "icon", str(f, "icon"), "url", "/zip/font/" + str(f, "id") + ".zip",
                        "md5", md5(zip), "zipfilesize", zip.length));
            }
            return list(out);
        });
        api("EcardConfig", r -> data(s.seedObj("ecardconfig")));
        api("HotTags", r -> data(s.seedObj("hottags")));
        api("SearchTemplates", r -> {
            String k = r.text("tag");
            long size = r.lng("pagesize") > 0 ? r.lng("pagesize") : 20, skip = (Math.max(r.lng("page"), 1) - 1) * size, n = 0;
            JsonObject out = obj("tpls_musicalbum", new JsonArray(), "tpls_mvalbum", new JsonArray(), "tpls_tuwen", new JsonArray(),
                    "tpls_pb", new JsonArray(), "tpls_textalbum", new JsonArray(), "sortdef", new JsonArray());
            for (JsonObject t : templates("", 0, 0, 0)) {
                if (k.isEmpty() || !(str(t, "title") + " " + str(t, "tags")).contains(k)) continue;
                if (n++ < skip || n > skip + size) continue;
                String key = "photobook".equals(str(t, "prodtype")) ? "tpls_pb" : "tpls_" + str(t, "prodtype");
                if (out.has(key)) {
                    arr(out, key).add(tplOut(t, s.user(r)));
                    if (!StubServer.has(arr(out, "sortdef"), key)) arr(out, "sortdef").add(key);
                }
            }
            return data(out);
        });
        api("musiclist", r -> list(s.seedList("music")));
        api("MvMusicList", r -> list(s.seedList("mvmusic")));
        Function<Req, Object> search = r -> {
            String k = r.text("keyword");
            JsonArray out = new JsonArray();
            for (JsonObject m : songs()) if (!k.isEmpty() && (str(m, "title") + " " + str(m, "singer")).contains(k)) out.add(m);
            return list(out);
        };
        api("searchmusic", search);
        api("SearchMusic", search);
        api("SearchXmMusic", search);

        // favourites
        api("IsTemplateStow", r -> {
            JsonObject u = s.user(r);
            String no = r.text("templateno");
            return data(obj("stowstatus", u != null && stowed(u, "_stow_tpl", "templateno", no) ? 1 : 0,
                    "stowcount", stowCount("_stow_tpl", "templateno", no), "templateno", no));
        });
        api("IsMusicStow", r -> {
            JsonObject u = s.user(r);
            String id = r.str("xmsongid");
            return data(obj("stowstatus", u != null && stowed(u, "_stow_music", "xmsongid", id) ? 1 : 0,
                    "stowcount", stowCount("_stow_music", "xmsongid", id), "xmsongid", id));
        });
        api("AddTemplateStow", r -> withUser(r, u -> {
            // The app sends a template's number or, from a template list, its id.
            JsonObject t = find(s.seedList("templates"), "templateno", r.text("templateno"));
            if (t == null) t = find(s.seedList("templates"), "templateid", r.text("templateno"));
            if (t == null) return err(1, "模板不存在");
            stow(u, "_stow_tpl", "templateno", r.text("templateno"), r.lng("isstow") != 0, obj("prodtype", str(t, "prodtype")));
            return ok();
        }));
        api("AddMusicStow", r -> withUser(r, u -> {
            String id = r.str("xmsongid");
            if (id.isEmpty()) return err(1, "歌曲不存在");
            JsonObject m = null;
            for (JsonObject x : songs()) if (str(x, "xmsongid").equals(id)) m = x.deepCopy();
            if (m == null) m = obj("id", 0, "title", r.text("title"), "url", r.text("url"), "cover", r.text("cover"), "xmsongid", id);
            stow(u, "_stow_music", "xmsongid", id, r.lng("isstow") != 0, m);
            return ok();
        }));
        api("AddWorkStow", r -> withUser(r, u -> {
            JsonObject w = visible(r.text("workno"), u);
            if (w == null) return err(1, "作品不存在");
            boolean on = r.lng("isstow") != 0;
            stow(u, "_stow_work", "workno", str(w, "workno"), on, new JsonObject());
            if (toggle(arr(w, "_stows"), str(u, "userid"), on) && on) {
                message(s, owner(w), MSG_FAVORITE_SHARE, u, "收藏了你的作品", w, 0, 0);
            }
            return ok();
        }));
        api("addstow", r -> withUser(r, u -> {
            if (!"ecard".equals(r.str("type"))) return err(1, "不支持的收藏类型");
            JsonObject w = ecardById(r.lng("id"));
            if (w == null) return err(1, "名片不存在");
            boolean on = r.lng("state") != 0;
            stow(u, "_stow_ecard", "workno", str(w, "workno"), on, new JsonObject());
            if (toggle(arr(w, "_stows"), str(u, "userid"), on) && on) message(s, owner(w), MSG_FAVORITE_SHARE, u, "收藏了你的名片", w, 0, 0);
            return ok();
        }));
        api("userstows", r -> withUser(r, u -> {
            String cat = r.str("cattype");
            JsonArray out = new JsonArray();
            if (cat.startsWith("tpl_")) {
                for (JsonObject x : objects(arr(u, "_stow_tpl"))) if (str(x, "prodtype").equals(cat.substring(4))) out.add(str(x, "templateno"));
            } else if ("music".equals(cat)) {
                out = page(objects(arr(u, "_stow_music")), "favoriteid", r.lng("key"), r.lng("count"));
            } else if ("work".equals(cat) || "ecard".equals(cat)) {
                for (JsonElement e : page(objects(arr(u, "ecard".equals(cat) ? "_stow_ecard" : "_stow_work")), "favoriteid", r.lng("key"), r.lng("count"))) {
                    JsonObject w = s.works.get(str(e.getAsJsonObject(), "workno"));
                    if (w == null) continue;
                    JsonObject o = "ecard".equals(cat) ? folderCard(w, u, num(e.getAsJsonObject(), "favoriteid")) : socialOut(w, u);
                    o.addProperty("favoriteid", num(e.getAsJsonObject(), "favoriteid"));
                    out.add(o);
                }
            } else {
                return err(1, "未知的收藏类型");
            }
            return list(out);
        }));

        // works
        api("makework", this::makeWork);
        api("getworks", r -> withUser(r, u -> {
            String type = r.str("prodtype");
            // every user has one e-card: an empty one is made on the first ask
            if ("ecard".equals(type) && mine(u, w -> "ecard".equals(str(w, "productType"))).isEmpty()) {
                newWork(u, type, "", "").addProperty("_eweb", str(newWork(u, "ecardwebsite", "", ""), "workno"));
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : page(mine(u, w -> type.isEmpty() || type.equals(str(w, "productType"))), "sortkey", r.lng("key"), r.lng("count"))) {
                out.add(workOut(e.getAsJsonObject(), u));
            }
            return list(out);
        }));
        api("getworkinfo", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            return w == null ? notOwn(r) : data(workOut(w, u));
        }));
        api("delwork", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            w.addProperty("isdel", 1);
            return ok();
        }));
        api("modifywork", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            for (String k : new String[]{"title", "workdesc", "question", "answer", "sharetitle", "sharecontent"}) {
                if (r.has(k)) w.addProperty(k, r.text(k));
            }
            for (String k : new String[]{"permission", "width", "height", "photocount"}) if (r.has(k)) w.addProperty(k, r.lng(k));
            return ok();
        }));
        api("modifyworktpl", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            JsonObject t = find(s.seedList("templates"), "templateno", r.text("templateno"));
            if (w == null) return notOwn(r);
            if (t == null) return err(1, "模板不存在");
            if (num(t, "viplevel") > num(u, "viprank")) return err(1, "该模板为会员专享");
            w.addProperty("templateno", str(t, "templateno"));
            return ok();
        }));
        api("workcheck", r -> withUser(r, u -> own(r, u) == null ? notOwn(r) : ok()));
        api("getworkphotos", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            JsonArray out = new JsonArray();
            for (JsonObject p : pages(w)) {
                out.add(obj("photoid", str(p, "photoid"), "pic", str(p, "pic"), "smallpic", str(p, "smallpic"),
                        "width", num(p, "width"), "height", num(p, "height"), "pageindex", num(p, "pageindex")));
            }
            return list(out);
        }));
        Function<Req, Object> photo = r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            Part image = r.file();
            if (image == null || image.bytes.length == 0) return err(1, "没有图片");
            JsonObject p = addPhoto(w, u, save(image), r.has("pageindex") ? r.lng("pageindex") : -1);
            if (r.path.endsWith("uploadbookimage")) {
                p.addProperty("_imageuid", r.str("imageuid"));
                return data(obj("pic", str(p, "pic"), "smallpic", str(p, "smallpic"), "photoid", str(p, "photoid")));
            }
            return data(resImage(p));
        });
        api("uploadworkphoto", photo);
        api("uploadbookimage", photo);
        api("uploadworkcover", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            if (r.file() == null) return err(1, "没有图片");
            JsonObject p = s.newPhoto(save(r.file()), u, str(w, "workno"));
            w.addProperty("coverpic", str(p, "pic"));
            w.addProperty("coverpicid", num(p, "photoid"));
            return data(resImage(p));
        }));
        api("expiredphotos", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            JsonArray out = new JsonArray();
            for (JsonObject p : pages(w)) if (!Files.exists(Paths.get(str(p, "_file")))) out.add(resImage(p));
            return list(out);
        }));
        api("sts", r -> withUser(r, u -> {
            String type = r.str("applytype").replaceAll("[^A-Za-z0-9_]", "");
            if (type.isEmpty()) return err(1, "applytype为空");
            long expires = System.currentTimeMillis() + 3600_000L;
            // This stub makes the temporary upload credential from its own counter and points the
            // endpoint at its own base address, so uploads come back to this server; a real STS
            // credential is issued by the token service and is used against the storage service's
            // own endpoint.
            return data(obj("accesskeyid", "STS.stub" + s.next(), "accesskeysecret", md5(("s" + s.seq).getBytes()),
                    "securitytoken", md5(("t" + s.seq).getBytes()), "expiration", utc(expires),
                    "endpoint", s.base.replaceAll("/$", ""), "object", "oss/" + type + "/" + str(u, "openuid"),
                    "timestamp", expires / 1000));
        }));
        api("UploadCallBack", r -> withUser(r, u -> {
            String key = r.str("ossfile");
            String file = s.objects.get(key);
            if (file == null || !key.contains("/" + str(u, "openuid") + "/")) return err(1, "文件不存在");
            JsonObject w = s.works.get(r.text("workno"));
            JsonObject p;
            if (w != null && str(w, "_user").equals(str(u, "userid")) && "work_photo".equals(r.str("flag"))) {
                p = addPhoto(w, u, Paths.get(file), -1);
                // A music or MV album has no finishing call: it is made once the photos it was made for are in.
                boolean album = "musicalbum".equals(str(w, "productType")) || "mvalbum".equals(str(w, "productType"));
                if (album && arr(w, "_photos").size() >= num(w, "_photocount")) w.addProperty("status", 1);
            } else {
                p = s.newPhoto(Paths.get(file), u, r.text("workno"));
            }
            p.addProperty("pic", s.url(key));
            p.addProperty("smallpic", s.url(key));
            return data(resImage(p));
        }));
        Function<Req, Object> sync = r -> withUser(r, u -> syncWork(r, u));
        api("synwork", sync);
        api("SynTuwenWork", sync);
        api("SynMusicAlbumWork", sync);
        api("SynTextAlbumWork", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            JsonObject sent = r.json.deepCopy();
            if (!named(sent)) return err(1, "文件不存在");
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
                if (!e.getKey().equals("userid") && !e.getKey().equals("workno")) w.add(e.getKey(), e.getValue());
            }
            if (!cover(r, w)) return err(1, "封面文件不存在");
            w.addProperty("status", 1);
            return data(workOut(w, u));
        }));
        api("SynEcardWork", r -> withUser(r, u -> syncEcard(r, u)));
        Function<Req, Object> setting = r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            for (String k : new String[]{"permission", "allowcomment", "allowreward", "allowviewphoto", "hidephone"}) {
                if (r.has(k)) w.addProperty(k, r.lng(k));
            }
            if (r.lng("circleid") > 0) return contribute(u, w, r.lng("circleid"));
            return ok();
        });
        api("worksetting", setting);
        // The app posts this as JSON with the book's number and no user: the book's owner replaces.
        api("ReplacePbPhoto", r -> {
            JsonObject u = s.user(r) != null ? s.user(r) : s.works.containsKey(r.text("workno")) ? owner(s.works.get(r.text("workno"))) : null;
            if (u == null) return needLogin();
            JsonObject w = own(r, u);
            if (w == null) return notOwn(r);
            for (JsonElement e : arr(r.json, "photolist")) {
                JsonObject item = e.getAsJsonObject();
                String file = s.objects.get(str(item, "ossfile"));
                if (file == null) return err(1, "文件不存在: " + str(item, "ossfile"));
                JsonObject p = addPhoto(w, u, Paths.get(file), num(item, "pageindex"));
                p.addProperty("pic", s.url(str(item, "ossfile")));
                p.addProperty("smallpic", s.url(str(item, "ossfile")));
            }
            return ok();
        });
        Function<Req, Object> share = r -> {
            JsonObject u = s.user(r);
            JsonObject w = visible(r.text("workno"), u);
            if (w == null) return err(1, "作品不存在");
            w.addProperty("sharecount", num(w, "sharecount") + 1);
            if (u != null && u != owner(w)) message(s, owner(w), MSG_FAVORITE_SHARE, u, "分享了你的作品", w, 0, 0);
            return ok();
        };
        api("sharework", share);
        api("AddShare", share);
        api("CopyWork", r -> {
            JsonObject w = visible(r.text("workno"), s.user(r));
            JsonObject t = w == null ? null : find(s.seedList("templates"), "templateno", str(w, "templateno"));
            if (t == null) return err(1, "该作品不能制作同款");
            JsonObject o = tplOut(t, s.user(r));
            o.addProperty("workno", str(w, "workno"));
            o.addProperty("title", str(w, "title"));
            o.addProperty("copytype", r.lng("copytype"));
            // The work's material as SimilarTemplate reads it: its title, an album's photos or a text album's pages, its music;
            // editmode 1 lets the photos be replaced with one's own.
            JsonArray content = new JsonArray();
            for (JsonObject p : pages(w)) content.add(obj("img", str(p, "pic"), "text", ""));
            if (w.get("pages") instanceof JsonArray) content.addAll(w.getAsJsonArray("pages"));
            o.add("content", content);
            long musicId = w.get("music") instanceof JsonObject ? num(w.getAsJsonObject("music"), "music_id") : num(w, "musicid");
            for (JsonObject song : songs()) if (num(song, "id") == musicId) o.add("music", song);
            o.addProperty("editmode", 1);
            return data(o);
        });
        api("ExchangeCard", r -> withUser(r, u -> {
            JsonObject w = visible(r.text("workno"), u);
            if (w == null || !"ecard".equals(str(w, "productType"))) return err(1, "名片不存在");
            if (owner(w) == u) return err(1, "不能与自己交换名片");
            stow(u, "_stow_ecard", "workno", str(w, "workno"), true, new JsonObject());
            toggle(arr(w, "_stows"), str(u, "userid"), true);
            message(s, owner(w), MSG_INTERACT, u, "与你交换了名片", w, 0, 0);
            return data(folderCard(w, u, s.next()));
        }));
        api("SearchCard", r -> {
            String k = r.text("keyword").trim();
            JsonArray out = new JsonArray();
            for (JsonObject w : s.works.values()) {
                if (!"ecard".equals(str(w, "productType")) || num(w, "isdel") != 0 || num(w, "hidephone") != 0 || k.isEmpty()) continue;
                if (cardField(w, "phone").contains(k) || cardField(w, "name").contains(k)) out.add(folderCard(w, s.user(r), num(w, "sortkey")));
            }
            return list(out);
        });
        api("WorkVisitors", r -> people(r, "_visitors"));
        api("WorkStows", r -> people(r, "_stows"));
        api("WorkLikes", r -> people(r, "_likes"));

        // community
        api("getsocialworkinfo", r -> {
            JsonObject u = s.user(r);
            JsonObject w = visible(r.text("workno"), u);
            if (w == null) return notOwn(r);
            w.addProperty("viewcount", num(w, "viewcount") + 1);
            if (u != null && u != owner(w)) {
                JsonArray v = arr(w, "_visitors");
                for (int i = v.size() - 1; i >= 0; i--) if (str(v.get(i).getAsJsonObject(), "user").equals(str(u, "userid"))) v.remove(i);
                v.add(obj("user", str(u, "userid"), "key", s.next(), "time", now()));
            }
            return data(socialOut(w, u));
        });
        Function<Req, Object> hot = r -> socialList(r, community(w -> true));
        api("HotWorks", hot);
        api("FirstPageHotWorks", hot);
        api("FollowingWorks", r -> withUser(r, u -> socialList(r, community(w -> follows(u, owner(w))))));
        api("AuthorWorks", r -> {
            JsonObject a = s.byOpenUid(r.str("ta_openuid"));
            if (a == null) return err(1, "用户不存在");
            JsonObject u = s.user(r);
            return socialList(r, u == a ? mine(a, w -> true) : community(w -> owner(w) == a));
        });
        api("AuthorInfo", r -> {
            JsonObject a = s.byOpenUid(r.str("ta_openuid"));
            return a == null ? err(1, "用户不存在") : data(author(a, s.user(r)));
        });
        api("UserFans", r -> {
            JsonObject a = s.byOpenUid(r.str("ta_openuid"));
            if (a == null) return err(1, "用户不存在");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : fans(s, a)) {
                JsonObject b = author(f, s.user(r));
                b.addProperty("key", num(followRecord(f, str(a, "openuid")), "key"));
                out.add(b);
            }
            return list(page(out, "key", r.lng("key"), r.lng("count")));
        });
        api("UserFollowings", r -> {
            if (r.lng("circleid") > 0) { // a circle's followers
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject f : s.users.values()) if (StubServer.has(arr(f, "_circles"), r.lng("circleid"))) out.add(author(f, s.user(r)));
                return list(page(out, "key", r.lng("key"), r.lng("count")));
            }
            JsonObject a = s.byOpenUid(r.str("ta_openuid"));
            if (a == null) return err(1, "用户不存在");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : objects(arr(a, "_follows"))) {
                JsonObject b = s.byOpenUid(str(f, "openuid"));
                if (b == null) continue;
                JsonObject o = author(b, s.user(r));
                o.addProperty("key", num(f, "key"));
                out.add(o);
            }
            return list(page(out, "key", r.lng("key"), r.lng("count")));
        });
        api("SearchUser", r -> {
            String k = r.text("keyword").trim();
            if (k.isEmpty()) return err(1, "请输入要搜索的用户昵称");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject u : s.users.values()) if (str(u, "niname").contains(k)) out.add(author(u, s.user(r)));
            return list(page(out, "key", r.lng("key"), r.lng("count")));
        });
        api("SearchSocialWorks", r -> {
            String k = r.text("keyword").trim();
            return socialList(r, community(w -> !k.isEmpty() && (str(w, "title") + " " + str(w, "workdesc") + " " + str(w, "tags")).contains(k)));
        });
        api("AddFollow", r -> withUser(r, u -> {
            boolean on = r.lng("isfollow") != 0;
            if (r.has("followto_circleid")) {
                JsonObject c = s.circles.get(r.lng("followto_circleid"));
                if (c == null) return err(1, "圈子不存在");
                toggle(arr(u, "_circles"), num(c, "id"), on);
                JsonObject g = group(c, u);
                return data(obj("followstate", num(g, "followstate"), "followcount", num(g, "followcount"), "fanscount", 0,
                        "membercount", num(g, "membercount")));
            }
            JsonObject a = s.byOpenUid(r.str("followto_openuid"));
            if (a == null) return err(1, "用户不存在");
            if (a == u) return err(1, "不能关注自己");
            JsonObject rec = followRecord(u, str(a, "openuid"));
            if (on && rec == null) {
                arr(u, "_follows").add(obj("openuid", str(a, "openuid"), "key", s.next()));
                message(s, a, MSG_FANS, u, "关注了你", null, 0, 0);
            } else if (!on && rec != null) {
                arr(u, "_follows").remove(rec);
            }
            JsonObject b = author(a, u);
            return data(obj("followstate", num(b, "followstate"), "followcount", num(b, "followcount"),
                    "fanscount", num(b, "fanscount"), "membercount", 0));
        }));
        api("AllCircles", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : s.circles.values()) out.add(group(c, s.user(r)));
            return list(out);
        });
        api("UserCircles", r -> {
            JsonObject u = s.user(r);
            JsonArray mine = new JsonArray(), others = new JsonArray();
            for (JsonObject c : s.circles.values()) {
                JsonObject g = group(c, u);
                (num(g, "followstate") != 0 ? mine : others).add(g);
            }
            return data(obj("mygroups", mine, "recommendgroups", others));
        });
        api("CircleInfo", r -> {
            JsonObject c = s.circles.get(r.lng("circleid"));
            return c == null ? err(1, "圈子不存在") : data(group(c, s.user(r)));
        });
        api("CircleWorks", r -> {
            long id = r.lng("circleid");
            if (!s.circles.containsKey(id)) return err(1, "圈子不存在");
            return socialList(r, community(w -> num(w, "_circle") == id));
        });
        api("ContributeWork", r -> withUser(r, u -> {
            JsonObject w = own(r, u);
            return w == null ? notOwn(r) : contribute(u, w, r.lng("circleid"));
        }));

        // comments, likes, messages
        api("workcomments", r -> {
            JsonObject u = s.user(r);
            JsonObject w = visible(r.text("workno"), u);
            if (w == null) return notOwn(r);
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject c : s.comments.values()) if (str(c, "workno").equals(str(w, "workno"))) mine.add(comment(c, u));
            JsonObject out = list(page(mine, "sortkey", r.lng("key"), r.lng("count")));
            out.addProperty("count", commentCount(w));
            return out;
        });
        api("commentinfo", r -> {
            JsonObject c = s.comments.get(r.lng("commentid"));
            return c == null || !str(c, "workno").equals(r.text("workno")) ? err(1, "评论已被删除") : data(comment(c, s.user(r)));
        });
        api("addworkcomment", r -> withUser(r, u -> {
            JsonObject w = visible(r.text("workno"), u);
            if (w == null) return notOwn(r);
            if (w.has("allowcomment") && num(w, "allowcomment") == 0 && owner(w) != u) return err(1, "作者已关闭评论");
            String text = r.text("content").trim();
            if (text.isEmpty()) return err(1, "评论内容不能为空");
            for (JsonElement e : arr(s.seedObj("badwords"), "keywords")) {
                if (text.contains(str(e.getAsJsonObject(), "word"))) return err(1, "评论含有敏感词");
            }
            if (r.lng("commentid") > 0) {
                JsonObject c = s.comments.get(r.lng("commentid"));
                if (c == null) return err(1, "评论已被删除");
                JsonObject to = s.users.get(str(c, "_author"));
                if (r.lng("replyid") > 0) {
                    JsonObject target = find(arr(c, "replies"), "id", r.lng("replyid"));
                    if (target == null) return err(1, "回复已被删除");
                    to = s.users.get(str(target, "_author"));
                }
                JsonObject reply = obj("id", s.next(), "commentid", num(c, "id"), "content", text, "createtime", now(),
                        "_author", str(u, "userid"), "_to", to == null ? "" : str(to, "userid"));
                arr(c, "replies").add(reply);
                if (to != null && to != u) message(s, to, MSG_REPLY, u, text, w, num(c, "id"), num(reply, "id"));
                return data(reply(reply, u));
            }
            JsonObject c = obj("id", s.next(), "workno", str(w, "workno"), "content", text, "createtime", now(),
                    "_author", str(u, "userid"), "replies", new JsonArray());
            c.addProperty("sortkey", num(c, "id"));
            s.comments.put(num(c, "id"), c);
            if (owner(w) != u) message(s, owner(w), MSG_REPLY, u, text, w, num(c, "id"), 0);
            return data(comment(c, u));
        }));
        api("delcomment", r -> withUser(r, u -> {
            JsonObject c = s.comments.get(r.lng("commentid"));
            JsonObject w = c == null ? null : s.works.get(str(c, "workno"));
            if (c == null || w == null) return err(1, "评论已被删除");
            boolean workOwner = owner(w) == u;
            if (r.lng("replyid") > 0) {
                JsonObject rep = find(arr(c, "replies"), "id", r.lng("replyid"));
                if (rep == null) return err(1, "回复已被删除");
                if (!workOwner && !str(rep, "_author").equals(str(u, "userid"))) return err(1, "不能删除别人的回复");
                arr(c, "replies").remove(rep);
                return ok();
            }
            if (!workOwner && !str(c, "_author").equals(str(u, "userid"))) return err(1, "不能删除别人的评论");
            s.comments.remove(num(c, "id"));
            return ok();
        }));
        api("addlike", r -> withUser(r, u -> {
            JsonObject w = visible(r.text("workno"), u);
            if (w == null) return notOwn(r);
            boolean on = r.lng("islike") != 0;
            JsonObject target = w;
            JsonObject to = owner(w);
            if (r.lng("commentid") > 0) {
                JsonObject c = s.comments.get(r.lng("commentid"));
                if (c == null) return err(1, "评论已被删除");
                target = r.lng("replyid") > 0 ? find(arr(c, "replies"), "id", r.lng("replyid")) : c;
                if (target == null) return err(1, "回复已被删除");
                to = s.users.get(str(target, "_author"));
            }
            if (toggle(arr(target, "_likes"), str(u, "userid"), on) && on && to != null && to != u) {
                message(s, to, MSG_LIKE, u, r.lng("commentid") > 0 ? "赞了你的评论" : "赞了你的作品", w, r.lng("commentid"), r.lng("replyid"));
                if (target == w) sub(w, "_likekeys").addProperty(str(u, "userid"), s.next());
            }
            return data(obj("likestate", StubServer.has(arr(target, "_likes"), str(u, "userid")) ? 1 : 0,
                    "likecount", arr(target, "_likes").size(), "commentid", r.lng("commentid"), "replyid", r.lng("replyid")));
        }));
        api("worklikes", r -> {
            JsonObject w = visible(r.text("workno"), s.user(r));
            if (w == null) return notOwn(r);
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : arr(w, "_likes")) {
                JsonObject liker = s.users.get(e.getAsString());
                if (liker == null) continue;
                long key = num(sub(w, "_likekeys"), e.getAsString());
                out.add(obj("id", key, "type", MSG_LIKE, "author", author(liker, s.user(r)), "content", "赞了作品",
                        "createtime", "", "workno", str(w, "workno"), "title", str(w, "title"), "coverurl", str(w, "coverpic"), "sortkey", key));
            }
            return list(page(out, "sortkey", r.lng("key"), r.lng("count")));
        });
        api("msgcount", r -> withUser(r, u -> {
            int[] n = new int[17];
            for (JsonObject m : objects(arr(u, "_messages"))) if (num(m, "_read") == 0) n[(int) num(m, "type")]++;
            return data(obj("total", n[MSG_LIKE] + n[MSG_REPLY] + n[MSG_SYSTEM] + n[MSG_FANS] + n[MSG_INTERACT] + n[MSG_FAVORITE_SHARE],
                    "likecount", n[MSG_LIKE], "replycount", n[MSG_REPLY], "fanscount", n[MSG_FANS],
                    "favoritesharecount", n[MSG_FAVORITE_SHARE], "systemcount", n[MSG_SYSTEM], "interactcount", n[MSG_INTERACT]));
        }));
        api("msglist", r -> withUser(r, u -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject m : objects(arr(u, "_messages"))) if (num(m, "type") == r.lng("type")) mine.add(m);
            JsonArray out = new JsonArray();
            for (JsonElement e : page(mine, "sortkey", r.lng("key"), r.lng("count"))) {
                JsonObject m = e.getAsJsonObject();
                m.addProperty("_read", 1);
                JsonObject o = m.deepCopy();
                JsonObject from = s.users.get(str(m, "_from"));
                o.add("author", from == null ? null : author(from, u));
                JsonObject w = s.works.get(str(m, "workno"));
                if (w != null && "ecard".equals(str(w, "productType"))) o.add("card", folderCard(w, u, num(w, "sortkey")));
                out.add(o);
            }
            return list(out);
        }));
    }

    private void api(String name, Function<Req, Object> h) {
        s.route("api/service/" + name, h);
    }

    private Object withUser(Req r, Function<JsonObject, Object> f) {
        JsonObject u = s.user(r);
        return u == null ? needLogin() : f.apply(u);
    }

    // ---- seed ----

    /** Seed authors, their works (with their photos) and the circles; template and font zips with their MD5. */
    private void loadSeed() {
        for (JsonElement e : s.seedList("authors")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            String id = "seed-" + str(a, "openuid");
            a.addProperty("userid", id);
            a.addProperty("_key", s.next());
            a.addProperty("isvip", false);
            s.users.put(id, a);
        }
        for (JsonElement e : s.seedList("circles")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            s.circles.put(num(c, "id"), c);
        }
        for (JsonElement e : s.seedList("works")) {
            JsonObject seedWork = e.getAsJsonObject();
            JsonObject a = s.byOpenUid(str(seedWork, "author"));
            if (a == null) continue;
            JsonObject w = newWork(a, str(seedWork, "prodtype"), str(seedWork, "templateno"), "");
            for (Map.Entry<String, JsonElement> en : seedWork.entrySet()) {
                if (!en.getKey().equals("author") && !en.getKey().equals("prodtype") && !en.getKey().equals("circle") && !en.getKey().equals("photos")) {
                    w.add(en.getKey(), en.getValue().deepCopy());
                }
            }
            try {
                for (JsonElement p : arr(seedWork, "photos")) addPhoto(w, a, s.saveFile(Files2.picture(s, p.getAsString()), "photo.png"), -1);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            w.addProperty("status", 1);
            if (num(seedWork, "circle") > 0) {
                w.addProperty("_circle", num(seedWork, "circle"));
                w.addProperty("social_pub_state", 0);
            }
        }
        try {
            for (JsonElement e : s.seedList("templates")) {
                JsonObject t = e.getAsJsonObject();
                if (t.has("files")) s.zips.put("tpl/" + str(t, "templateno") + ".zip", Files2.zip(s, t.getAsJsonObject("files")));
            }
            for (JsonElement e : s.seedList("fonts")) {
                JsonObject f = e.getAsJsonObject();
                s.zips.put("font/" + str(f, "id") + ".zip", Files2.zip(s, sub(f, "files")));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // ---- templates and music ----

    private List<JsonObject> templates(String prodType, long productId, long skuId, long picCount) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : objects(s.seedList("templates"))) {
            if (!prodType.isEmpty() && !prodType.equals(str(t, "prodtype"))) continue;
            if (productId > 0 && num(t, "productid") != productId) continue;
            if (skuId > 0 && t.has("skuids") && !StubServer.has(arr(t, "skuids"), skuId)) continue;
            if (picCount > 0 && num(t, "photocount") != picCount) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * A template in every shape the app reads one (TemplateNetModel, MouldItem, the home page's
     * template beans, TemplateManager's list entries): its zip's URL, size and MD5, and the
     * product's making data of its SKU.
     */
    private JsonObject tplOut(JsonObject t, JsonObject viewer) {
        String no = str(t, "templateno");
        byte[] zip = s.zips.get("tpl/" + no + ".zip");
        String zipUrl = zip == null ? "" : "/zip/tpl/" + no + ".zip";
        JsonObject o = t.deepCopy();
        o.remove("files");
        // A text album's default content goes out as JSON text (TemplateDetail.templatedata).
        if (o.has("templatedata")) o.addProperty("templatedata", s.absolute(o.get("templatedata")).toString());
        JsonObject product = find(s.seedList("products"), "productid", num(t, "productid"));
        JsonArray custom = new JsonArray();
        if (product != null) {
            for (JsonElement e : arr(product, "customprops")) {
                JsonObject c = e.getAsJsonObject();
                if (!t.has("skuids") || StubServer.has(arr(t, "skuids"), num(c, "skuid"))) custom.add(c);
            }
        }
        put(o, "id", num(t, "templateid"));
        put(o, "templatekey", no);
        put(o, "name", str(t, "title"));
        put(o, "tname", str(t, "title"));
        put(o, "coverurl", str(t, "cover"));
        put(o, "imageurl", str(t, "cover"));
        put(o, "thumbpic", str(t, "cover"));
        put(o, "previewurl", "/page/template/" + no);
        put(o, "templateurl", zipUrl);
        put(o, "zipurl", zipUrl);
        put(o, "zipmd5", zip == null ? "" : md5(zip));
        put(o, "zipsize", zip == null ? 0 : zip.length);
        put(o, "filesize", zip == null ? 0 : zip.length);
        put(o, "size", zip == null ? 0 : zip.length);
        put(o, "imagecounttext", num(t, "photocount") + "张");
        put(o, "customprops", custom);
        put(o, "stowcount", stowCount("_stow_tpl", "templateno", no));
        put(o, "isstow", viewer != null && stowed(viewer, "_stow_tpl", "templateno", no) ? 1 : 0);
        return o;
    }

    private List<JsonObject> songs() {
        List<JsonObject> out = new ArrayList<>();
        for (String key : new String[]{"music", "mvmusic"}) {
            for (JsonObject c : objects(s.seedList(key))) out.addAll(objects(arr(c, "music_list")));
        }
        return out;
    }

    /** The home page (MainPageModel): the seed's entries and the templates of each kind. */
    static JsonObject homePage(StubServer s) {
        Works w = new Works(s);
        JsonObject home = s.seedObj("home").deepCopy();
        String[][] kinds = {{"musicalbum", "musicalbum_templates"}, {"tuwen", "tuwen_templates"},
                {"photobook", "photobook_templates"}, {"textalbum", "textalbum_templates"}};
        for (String[] k : kinds) {
            JsonArray l = new JsonArray();
            for (JsonObject t : w.templates(k[0], 0, 0, 0)) l.add(w.tplOut(t, null));
            home.add(k[1], l);
        }
        JsonArray mv = new JsonArray();
        for (JsonObject c : objects(s.seedList("mvmusic"))) mv.addAll(arr(c, "music_list"));
        home.add("mv_musics", mv);
        return home;
    }

    // ---- favourites ----

    private void stow(JsonObject u, String list, String field, String id, boolean on, JsonObject item) {
        JsonArray a = arr(u, list);
        JsonObject cur = find(a, field, id);
        if (on && cur == null) {
            item.addProperty(field, id);
            item.addProperty("favoriteid", s.next());
            a.add(item);
        } else if (!on && cur != null) {
            a.remove(cur);
        }
    }

    private static boolean stowed(JsonObject u, String list, String field, String id) {
        return find(arr(u, list), field, id) != null;
    }

    private long stowCount(String list, String field, String id) {
        long n = 0;
        for (JsonObject u : s.users.values()) if (stowed(u, list, field, id)) n++;
        return n;
    }

    // ---- works ----

    private JsonObject newWork(JsonObject u, String prodType, String templateNo, String random) {
        JsonObject t = find(s.seedList("templates"), "templateno", templateNo);
        long key = s.next();
        String no = PREFIX.getOrDefault(prodType, "W") + key;
        JsonObject w = obj("workno", no, "title", t == null ? "我的作品" : str(t, "title"), "workdesc", "", "sharetitle", "",
                "sharecontent", "", "coverpic", t == null ? "" : str(t, "cover"), "sharepic", "", "photocount", 0,
                "createtime", now(), "viewcount", 0, "status", 0, "permission", 0, "productType", prodType,
                "productid", t == null ? 0 : num(t, "productid"), "width", t == null ? 0 : num(t, "width"),
                "height", t == null ? 0 : num(t, "height"), "sortkey", key, "question", "", "answer", "",
                "isdel", 0, "allowcomment", 1, "allowreward", 1, "allowviewphoto", 1, "social_pub_state", -1,
                "parent_workno", "", "templateno", templateNo, "skuid", 0, "skustr", "", "sharecount", 0,
                "uuid", random, "content", new JsonArray(), "music", null, "_user", str(u, "userid"), "_id", key);
        s.works.put(no, w);
        return w;
    }

    private Object makeWork(Req r) {
        JsonObject u = s.user(r);
        if (u == null) return needLogin();
        if (str(u, "tel").isEmpty() && num(s.seedObj("accountconfig"), "must_bindtel") != 0) return err(51, "请先绑定手机号");
        String type = first(r, "prodtype", "producttype", "productType", "type");
        if (type.isEmpty()) type = r.json.size() > 0 ? "namecard" : "";
        if (type.isEmpty()) return err(1, "缺少作品类型");
        String tplNo = r.text("templateno");
        JsonObject t = tplNo.isEmpty() ? null : find(s.seedList("templates"), "templateno", tplNo);
        if (!tplNo.isEmpty() && t == null) return err(1, "模板不存在");
        if (t != null && num(t, "viplevel") > num(u, "viprank")) return err(1, "该模板为会员专享");
        String random = first(r, "random", "uuid");
        if (!random.isEmpty()) {
            for (JsonObject w : mine(u, w -> true)) if (str(w, "uuid").equals(random)) return data(workOut(w, u));
        }
        JsonObject w = newWork(u, type, tplNo, random);
        for (String k : new String[]{"productid", "skuid", "photocount", "musicid"}) if (r.lng(k) > 0) w.addProperty(k, r.lng(k));
        w.addProperty("_photocount", r.lng("photocount"));
        String parent = first(r, "parent_workno", "copy_workno");
        if (!parent.isEmpty()) w.addProperty("parent_workno", parent);
        if (!r.text("title").isEmpty()) w.addProperty("title", r.text("title"));
        for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
            if (e.getValue().isJsonArray()) w.add("contentlist", e.getValue().deepCopy());
        }
        return data(workOut(w, u));
    }

    private static String first(Req r, String... keys) {
        for (String k : keys) if (!r.text(k).isEmpty()) return r.text(k);
        return "";
    }

    /** The signed-in user's own work named by the request (form or JSON workno), not deleted. */
    private JsonObject own(Req r, JsonObject u) {
        JsonObject w = s.works.get(r.text("workno"));
        return w == null || num(w, "isdel") != 0 || !str(w, "_user").equals(str(u, "userid")) ? null : w;
    }

    /** Why own() found nothing: 37 (the app's "deleted") for a work that is gone, else not the user's. */
    private Object notOwn(Req r) {
        JsonObject w = s.works.get(r.text("workno"));
        return w == null || num(w, "isdel") != 0 ? err(37, "作品已被删除") : err(1, "无权操作此作品");
    }

    /** A work the viewer may see: its own, or one in the community or shared by link. */
    private JsonObject visible(String no, JsonObject viewer) {
        JsonObject w = s.works.get(no);
        if (w == null || num(w, "isdel") != 0) return null;
        return owner(w) == viewer || num(w, "permission") != 3 ? w : null;
    }

    JsonObject owner(JsonObject w) {
        return s.users.get(str(w, "_user"));
    }

    private List<JsonObject> mine(JsonObject u, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject w : s.works.values()) {
            if (num(w, "isdel") == 0 && str(w, "_user").equals(str(u, "userid")) && p.test(w)) out.add(w);
        }
        return out;
    }

    /** Works in the community: made, not deleted, and published to a circle or public. */
    private List<JsonObject> community(Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject w : s.works.values()) {
            boolean pub = num(w, "_circle") > 0 || num(w, "permission") == 4;
            if (num(w, "isdel") == 0 && num(w, "status") > 0 && pub && num(w, "permission") != 3 && p.test(w)) out.add(w);
        }
        return out;
    }

    private Object contribute(JsonObject u, JsonObject w, long circleId) {
        JsonObject c = s.circles.get(circleId);
        if (c == null) return err(1, "圈子不存在");
        if (str(u, "tel").isEmpty() && num(s.seedObj("accountconfig"), "must_bindtel") != 0) return err(51, "请先绑定手机号");
        if (num(w, "status") == 0) return err(1, "作品还没有制作完成");
        w.addProperty("_circle", circleId);
        w.addProperty("social_pub_state", 0);
        w.addProperty("permission", 4); // a contributed work is public, as the app's confirmation says
        return ok();
    }

    private JsonObject addPhoto(JsonObject w, JsonObject u, java.nio.file.Path file, long pageIndex) {
        JsonObject p = s.newPhoto(file, u, str(w, "workno"));
        JsonArray ids = arr(w, "_photos");
        if (pageIndex >= 0) {
            for (int i = ids.size() - 1; i >= 0; i--) {
                JsonObject old = s.photos.get(ids.get(i).getAsLong());
                if (old != null && num(old, "pageindex") == pageIndex) ids.remove(i);
            }
            p.addProperty("pageindex", pageIndex);
        } else {
            p.addProperty("pageindex", ids.size());
        }
        ids.add(num(p, "photoid"));
        w.addProperty("photocount", ids.size());
        if (str(w, "coverpic").isEmpty() || pageIndex == 0) w.addProperty("coverpic", str(p, "smallpic"));
        return p;
    }

    private List<JsonObject> pages(JsonObject w) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(w, "_photos")) {
            JsonObject p = s.photos.get(e.getAsLong());
            if (p != null) out.add(p);
        }
        out.sort((a, b) -> Long.compare(num(a, "pageindex"), num(b, "pageindex")));
        return out;
    }

    private static JsonObject resImage(JsonObject p) {
        return obj("photoid", num(p, "photoid"), "pic", str(p, "pic"), "smallpic", str(p, "smallpic"));
    }

    /** An article or album sync (ReqSyncWork): title, sections, cover and music. */
    private Object syncWork(Req r, JsonObject u) {
        JsonObject w;
        if (r.text("workno").isEmpty()) {
            if (str(u, "tel").isEmpty() && num(s.seedObj("accountconfig"), "must_bindtel") != 0) return err(51, "请先绑定手机号");
            w = newWork(u, r.path.endsWith("SynMusicAlbumWork") ? "musicalbum" : "tuwen", "", "");
        } else {
            w = own(r, u);
            if (w == null) return notOwn(r);
        }
        if (r.has("title")) w.addProperty("title", r.str("title"));
        JsonArray content = new JsonArray();
        int images = 0;
        for (JsonElement e : arr(r.json, "content")) {
            JsonObject sec = e.getAsJsonObject().deepCopy();
            JsonObject p = s.photos.get(num(sec, "img_id"));
            if (num(sec, "img_id") > 0 && p == null) return err(1, "图片不存在: " + num(sec, "img_id"));
            if (p != null) {
                sec.addProperty("img_url", str(p, "pic"));
                sec.addProperty("orig_img_url", str(p, "pic"));
                images++;
            }
            content.add(sec);
        }
        if (r.json.has("content")) {
            w.add("content", content);
            w.addProperty("photocount", images);
        }
        if (!cover(r, w)) return err(1, "封面文件不存在");
        if (r.json.has("music")) w.add("music", r.json.get("music").deepCopy());
        if (!r.str("copy_workno").isEmpty()) w.addProperty("parent_workno", r.str("copy_workno"));
        w.addProperty("status", 1);
        return data(workOut(w, u));
    }

    /**
     * Gives each uploaded file of a text album (KEY_ossfile: its cover, front cover and pages'
     * backgrounds) its address under KEY, the name the album is read back by; false for a file not uploaded.
     */
    private boolean named(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement item : e.getAsJsonArray()) if (!named(item)) return false;
        if (!e.isJsonObject()) return true;
        JsonObject o = e.getAsJsonObject();
        for (String k : new ArrayList<>(o.keySet())) {
            if (!named(o.get(k))) return false;
            if (!k.endsWith("_ossfile") || str(o, k).isEmpty()) continue;
            if (!s.objects.containsKey(str(o, k))) return false;
            o.addProperty(k.substring(0, k.length() - "_ossfile".length()), s.url(str(o, k)));
        }
        return true;
    }

    /** The cover a sync chooses: an uploaded file (cover_ossfile) or one of the work's photos; false for a file not uploaded. */
    private boolean cover(Req r, JsonObject w) {
        String cover = r.str("cover_ossfile");
        if (!cover.isEmpty()) {
            if (!s.objects.containsKey(cover)) return false;
            w.addProperty("coverpic", s.url(cover));
            w.addProperty("coverpic_orig", s.url(r.str("cover_orig_ossfile").isEmpty() ? cover : r.str("cover_orig_ossfile")));
        } else if (r.lng("coverpicid") > 0 && s.photos.containsKey(r.lng("coverpicid"))) {
            w.addProperty("coverpic", str(s.photos.get(r.lng("coverpicid")), "pic"));
            w.addProperty("coverpicid", r.lng("coverpicid"));
        }
        return true;
    }

    /** An e-card sync (ReqModifyECard): the card's fields, photos and front and back pictures. */
    private Object syncEcard(Req r, JsonObject u) {
        JsonObject w = s.works.get(first(r, "workno", "cardid", "cardId", "cardno"));
        if (w == null) {
            w = newWork(u, "ecard", r.text("templateno"), "");
        } else if (num(w, "isdel") != 0) {
            return err(37, "名片已被删除");
        } else if (!str(w, "_user").equals(str(u, "userid"))) {
            return err(1, "无权操作此名片");
        }
        for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
            String k = e.getKey().toLowerCase(Locale.ROOT);
            JsonElement v = e.getValue();
            if (v.isJsonArray() && k.startsWith("content")) {
                JsonArray list = new JsonArray();
                for (JsonElement x : v.getAsJsonArray()) {
                    JsonObject item = x.getAsJsonObject();
                    String flag = item.has("flag") ? str(item, "flag") : str(item, "key");
                    list.add(obj("flag", flag, "flagstr", str(item, "flagstr"), "value", str(item, "value")));
                }
                w.add("contentlist", list);
            } else if (v.isJsonArray() && k.startsWith("photo")) {
                JsonArray ids = new JsonArray();
                for (JsonElement x : v.getAsJsonArray()) if (s.photos.containsKey(x.getAsLong())) ids.add(x.getAsLong());
                w.add("_photos", ids);
            } else if (v.isJsonPrimitive() && (k.startsWith("front") || k.startsWith("back"))) {
                if (!s.objects.containsKey(v.getAsString())) return err(1, "文件不存在: " + v.getAsString());
                w.addProperty(k.startsWith("front") ? "frontpic" : "backpic", s.url(v.getAsString()));
            }
        }
        if (!cardField(w, "name").isEmpty()) w.addProperty("title", cardField(w, "name"));
        w.addProperty("status", 1);
        return data(workOut(w, u));
    }

    private static String cardField(JsonObject w, String flag) {
        JsonElement l = w.get("contentlist");
        if (l == null || !l.isJsonArray()) return "";
        for (JsonElement e : l.getAsJsonArray()) if (str(e.getAsJsonObject(), "flag").equals(flag)) return str(e.getAsJsonObject(), "value");
        return "";
    }

    private JsonObject ecardById(long id) {
        for (JsonObject w : s.works.values()) if ("ecard".equals(str(w, "productType")) && num(w, "_id") == id && num(w, "isdel") == 0) return w;
        return null;
    }

    /**
     * A work as the owner's screens read it (WorksItem, ArticleModel, ECardDetail and the e-card
     * beans): its pages, sections, counts, author and circle.
     */
    JsonObject workOut(JsonObject w, JsonObject viewer) {
        JsonObject o = w.deepCopy();
        String no = str(w, "workno");
        JsonObject a = owner(w);
        JsonArray photos = new JsonArray();
        for (JsonObject p : pages(w)) photos.add(resImage(p));
        put(o, "workurl", "/page/work/" + no);
        put(o, "shareurl", "/page/work/" + no);
        put(o, "shareurl_mini", "/page/work/" + no);
        put(o, "socialurl", "/page/social/" + no);
        put(o, "sharepic", str(w, "coverpic"));
        put(o, "sharepic_mini", str(w, "coverpic"));
        put(o, "coverpic_orig", w.has("coverpic_orig") ? str(w, "coverpic_orig") : str(w, "coverpic"));
        put(o, "templateNo", str(w, "templateno"));
        put(o, "commentcount", commentCount(w));
        put(o, "likecount", arr(w, "_likes").size());
        put(o, "likestatus", viewer != null && StubServer.has(arr(w, "_likes"), str(viewer, "userid")) ? 1 : 0);
        put(o, "author", a == null ? null : author(a, viewer));
        JsonObject c = s.circles.get(num(w, "_circle"));
        put(o, "circle", c == null ? null : group(c, viewer));
        put(o, "can_edit", a == viewer ? 1 : 0);
        put(o, "userid", a == null ? "" : str(a, "openuid"));
        put(o, "templateid", num(find(s.seedList("templates"), "templateno", str(w, "templateno")), "templateid"));
        put(o, "photolist", photos);
        if (!o.has("contentlist")) put(o, "contentlist", new JsonArray());
        if ("ecard".equals(str(w, "productType"))) {
            put(o, "id", num(w, "_id"));
            put(o, "cardno", no);
            put(o, "ecardno", no);
            put(o, "ecardurl", "/page/ecard/" + no);
            put(o, "url", "/page/ecard/" + no);
            put(o, "ewebno", str(w, "_eweb"));
            put(o, "eweburl", "/page/eweb/" + str(w, "_eweb"));
            put(o, "stowcount", arr(w, "_stows").size());
        }
        return o;
    }

    /** A work as the community screens read it (SocialWorksMode). */
    JsonObject socialOut(JsonObject w, JsonObject viewer) {
        JsonObject o = workOut(w, viewer);
        o.remove("content");
        o.remove("music");
        JsonElement music = w.get("music");
        put(o, "music", music != null && music.isJsonObject() ? str(music.getAsJsonObject(), "title") : "");
        put(o, "desc", str(w, "workdesc"));
        put(o, "prodtype", str(w, "productType"));
        put(o, "coverurl", str(w, "coverpic"));
        put(o, "sourceurl", "/page/work/" + str(w, "workno"));
        put(o, "tags", str(w, "tags"));
        put(o, "group", o.get("circle"));
        put(o, "likestate", num(o, "likestatus"));
        put(o, "commentflag", num(w, "allowcomment"));
        put(o, "isstow", viewer != null && StubServer.has(arr(w, "_stows"), str(viewer, "userid")) ? 1 : 0);
        put(o, "stowcount", arr(w, "_stows").size());
        put(o, "scancount", num(w, "viewcount"));
        put(o, "copytype", str(w, "templateno").isEmpty() ? 0 : 1);
        put(o, "sharedesc", str(w, "workdesc"));
        put(o, "sharetitle", str(w, "sharetitle").isEmpty() ? str(w, "title") : str(w, "sharetitle"));
        put(o, "sharepicmini", str(w, "coverpic"));
        put(o, "shareurlmini", "/page/work/" + str(w, "workno"));
        return o;
    }

    private Object socialList(Req r, List<JsonObject> works) {
        JsonArray out = new JsonArray();
        for (JsonElement e : page(works, "sortkey", r.lng("key"), r.lng("count"))) out.add(socialOut(e.getAsJsonObject(), s.user(r)));
        return list(out);
    }

    /** The people who visited, favourited or liked a work, as e-card folder entries. */
    private Object people(Req r, String list) {
        JsonObject u = s.user(r);
        if (u == null) return needLogin();
        JsonObject w = own(r, u);
        if (w == null) return notOwn(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(w, list)) {
            String id = e.isJsonObject() ? str(e.getAsJsonObject(), "user") : e.getAsString();
            long key = e.isJsonObject() ? num(e.getAsJsonObject(), "key") : out.size() + 1;
            JsonObject who = s.users.get(id);
            if (who == null) continue;
            JsonObject card = null;
            for (JsonObject x : mine(who, x -> "ecard".equals(str(x, "productType")))) card = x;
            JsonObject o = card != null ? folderCard(card, u, key) : obj("id", 0, "key", key, "cardno", "", "workno", "",
                    "avatar", str(who, "face"), "nickname", str(who, "niname"), "jobtitle", str(who, "jobtitle"),
                    "company", str(who, "company"), "phone", "", "hidephone", 1, "isstow", 0, "chaturl", "", "detailurl", "", "url", "");
            if (e.isJsonObject()) o.addProperty("visittime", str(e.getAsJsonObject(), "time"));
            out.add(o);
        }
        return list(page(out, "key", r.lng("key"), r.lng("count")));
    }

    /** An e-card as a folder entry (FolderECard). */
    private JsonObject folderCard(JsonObject w, JsonObject viewer, long key) {
        JsonObject a = owner(w);
        boolean hide = num(w, "hidephone") != 0;
        return obj("id", num(w, "_id"), "key", key, "cardno", str(w, "workno"), "workno", str(w, "workno"),
                "avatar", a == null ? "" : str(a, "face"), "nickname", cardField(w, "name").isEmpty() && a != null ? str(a, "niname") : cardField(w, "name"),
                "jobtitle", cardField(w, "jobtitle"), "company", cardField(w, "company"), "phone", hide ? "" : cardField(w, "phone"),
                "hidephone", hide ? 1 : 0, "visittime", "", "isstow", viewer != null && StubServer.has(arr(w, "_stows"), str(viewer, "userid")) ? 1 : 0,
                "chaturl", "/page/chat/" + str(w, "workno"), "detailurl", "/page/ecard/" + str(w, "workno"), "url", "/page/ecard/" + str(w, "workno"));
    }

    private long commentCount(JsonObject w) {
        long n = 0;
        for (JsonObject c : s.comments.values()) if (str(c, "workno").equals(str(w, "workno"))) n += 1 + arr(c, "replies").size();
        return n;
    }

    // ---- people, circles, comments, messages ----

    /** AuthorBean: followstate 1 when the viewer follows the author, 2 when they follow each other. */
    JsonObject author(JsonObject a, JsonObject viewer) {
        long works = 0;
        for (JsonObject w : s.works.values()) if (num(w, "isdel") == 0 && str(w, "_user").equals(str(a, "userid"))) works++;
        int state = viewer != null && follows(viewer, a) ? (follows(a, viewer) ? 2 : 1) : 0;
        return obj("openuid", str(a, "openuid"), "nickname", str(a, "niname"), "avatar", str(a, "face"),
                "signature", str(a, "usersign"), "title", str(a, "jobtitle"), "followstate", state,
                "fanscount", fans(s, a).size(), "followcount", arr(a, "_follows").size(), "workscount", works, "key", num(a, "_key"));
    }

    private static JsonObject followRecord(JsonObject u, String openUid) {
        return find(arr(u, "_follows"), "openuid", openUid);
    }

    private static boolean follows(JsonObject u, JsonObject other) {
        return other != null && followRecord(u, str(other, "openuid")) != null;
    }

    static List<JsonObject> fans(StubServer s, JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : s.users.values()) if (follows(x, u)) out.add(x);
        return out;
    }

    /** GroupBean: members are the users who follow the circle. */
    private JsonObject group(JsonObject c, JsonObject viewer) {
        long members = 0, works = 0;
        for (JsonObject u : s.users.values()) if (StubServer.has(arr(u, "_circles"), num(c, "id"))) members++;
        for (JsonObject w : community(w -> num(w, "_circle") == num(c, "id"))) works++;
        return obj("id", num(c, "id"), "name", str(c, "name"), "iconurl", str(c, "iconurl"), "desc", str(c, "desc"),
                "heat", num(c, "heat") + works, "followstate", viewer != null && StubServer.has(arr(viewer, "_circles"), num(c, "id")) ? 1 : 0,
                "followcount", members, "membercount", members, "workscount", works);
    }

    private JsonObject comment(JsonObject c, JsonObject viewer) {
        JsonArray replies = new JsonArray();
        for (JsonElement e : arr(c, "replies")) replies.add(reply(e.getAsJsonObject(), viewer));
        JsonObject a = s.users.get(str(c, "_author"));
        return obj("id", num(c, "id"), "workno", str(c, "workno"), "content", str(c, "content"), "createtime", str(c, "createtime"),
                "author", a == null ? null : author(a, viewer), "likestate", liked(c, viewer), "likecount", arr(c, "_likes").size(),
                "replycount", replies.size(), "replies", replies, "sortkey", num(c, "sortkey"));
    }

    private JsonObject reply(JsonObject rep, JsonObject viewer) {
        JsonObject a = s.users.get(str(rep, "_author")), to = s.users.get(str(rep, "_to"));
        return obj("id", num(rep, "id"), "commentid", num(rep, "commentid"), "content", str(rep, "content"),
                "createtime", str(rep, "createtime"), "author", a == null ? null : author(a, viewer),
                "toauthor", to == null ? null : author(to, viewer), "likestate", liked(rep, viewer), "likecount", arr(rep, "_likes").size());
    }

    private static int liked(JsonObject o, JsonObject viewer) {
        return viewer != null && StubServer.has(arr(o, "_likes"), str(viewer, "userid")) ? 1 : 0;
    }

    /** Leaves a message (FeedItem) for the user; read by msglist, counted by msgcount. */
    static void message(StubServer s, JsonObject to, int type, JsonObject from, String content, JsonObject work, long commentId, long replyId) {
        if (to == null) return;
        long id = s.next();
        arr(to, "_messages").add(obj("id", id, "type", type, "content", content == null ? "" : content, "createtime", now(),
                "workno", work == null ? "" : str(work, "workno"), "title", work == null ? "" : str(work, "title"),
                "authoruid", from == null ? "" : str(from, "openuid"), "coverurl", work == null ? "" : str(work, "coverpic"),
                "commentid", commentId, "replyid", replyId, "sortkey", id, "_from", from == null ? "" : str(from, "userid"), "_read", 0));
    }

    private java.nio.file.Path save(Part p) {
        try {
            return s.saveFile(p.bytes, p.filename);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
