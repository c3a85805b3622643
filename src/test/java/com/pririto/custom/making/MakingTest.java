package com.pririto.custom.making;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.social.Launch;

import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The making jobs' shared steps: the app's start and sign-in. */
public abstract class MakingTest extends JobTest {

    /** From the launcher to the main screen (the agreement and the guide on a first start). */
    protected void start() throws Exception {
        Launch.toMain(app);
    }

    /** Signs in from the app's start and comes back to the home tab. */
    protected String signIn(String phone) throws Exception {
        String userId = SignIn.as(app, server, phone);
        app.tap("#tab_indicator_0");
        return userId;
    }

    /** The pictures that the stub holds for the work, in its order, as getworkphotos lists them. */
    protected List<BufferedImage> uploaded(String userId, String workNo) throws Exception {
        String reply = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "api/service/getworkphotos")
                .post(new FormBody.Builder().add("userid", userId).add("workno", workNo).build()).build()).execute().body().string();
        List<BufferedImage> pictures = new ArrayList<>();
        for (JsonElement photo : JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("list")) {
            pictures.add(ImageIO.read(new URL(photo.getAsJsonObject().get("pic").getAsString())));
        }
        return pictures;
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }
}
