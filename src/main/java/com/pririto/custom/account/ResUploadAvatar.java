package com.pririto.custom.account;

import com.pririto.custom.bean.BaseBean;

/**
 * The answer to AccountApi.uploadAvatar: the URL of the stored avatar.
 */
public class ResUploadAvatar implements BaseBean {
    public String bigfacepic;
}
