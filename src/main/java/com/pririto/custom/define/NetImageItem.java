package com.pririto.custom.define;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * A picture on the server that a user can pick (service.ashx getnetimages).
 */
public class NetImageItem implements BaseBean {
    @SerializedName("id")
    private String id;
    @SerializedName("pic")
    private String pic;
    @SerializedName("smallpic")
    private String smallPic;

    public String getId() {
        return id;
    }

    public String getPic() {
        return pic;
    }

    public String getSmallPic() {
        return smallPic;
    }
}
