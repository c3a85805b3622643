package com.pririto.custom.card;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.model.RequestBase;

import java.util.ArrayList;

/**
 * The JSON body of makework for a name card: the template it is made from and the vCard values
 * filled into its labels.
 */
public class ReqCreateCard extends RequestBase {
    @SerializedName("prodtype")
    private final String prodType;
    /**
     * The version of the template that the pages were made with.
     */
    @SerializedName("version")
    private final long version;
    @SerializedName("templateno")
    private final String templateNo;
    /**
     * The uuid of the local work (App.getUuid), as the form makework sends it.
     */
    @SerializedName("random")
    private final String random;
    @SerializedName("contentlist")
    private final ArrayList<VCard.VCardBean> contentList;

    public ReqCreateCard(String userid, String prodType, long version, String templateNo, String random,
                         ArrayList<VCard.VCardBean> contentList) {
        super(userid);
        this.prodType = prodType;
        this.version = version;
        this.templateNo = templateNo;
        this.random = random;
        this.contentList = contentList;
    }
}
