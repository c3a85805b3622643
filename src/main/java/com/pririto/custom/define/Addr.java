/*
 * Holds one delivery address as Gson reads it from JSON: the recipient's name and phone, then
 * province, city, district and street line. It has only getters, so all its values come from
 * deserialization.
 */
package com.pririto.custom.define;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.bean.BaseBean;

/**
 * A delivery address of the user.
 */
public class Addr implements BaseBean {
    /**
     * The JSON key is addrid rather than id; when the key is absent the long keeps its default of
     * 0.
     */
    @SerializedName("addrid")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("phone")
    private String phone;
    @SerializedName("province")
    private String province;
    @SerializedName("city")
    private String city;
    @SerializedName("district")
    private String district;
    @SerializedName("address")
    private String address;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }
}
