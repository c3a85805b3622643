/*
 * Holds one promotion activity's title, page url and picture, filled by Gson from the keys in the
 * SerializedName annotations; there are only getters, no setters.
 */
package com.pririto.custom.define;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * One activity of a promotion: its page.
 */
public class Active implements BaseBean {
    @SerializedName("title")
    private String title;
    @SerializedName("url")
    private String url;
    @SerializedName("pic")
    private String pic;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPic() {
        return pic;
    }
}
