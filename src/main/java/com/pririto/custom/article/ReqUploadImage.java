package com.pririto.custom.article;

import com.pririto.custom.model.RequestBase;

/**
 * Request of a work photo upload: the work, the file's hash and the request's random sign.
 */
public class ReqUploadImage extends RequestBase {
    private String workno;
    private String hash;
    private String random;

    public ReqUploadImage(String userId, String workno, String hash, String random) {
        super(userId);
        this.workno = workno;
        this.hash = hash;
        this.random = random;
    }

    public String getWorkno() {
        return workno;
    }

    public String getHash() {
        return hash;
    }

    public String getRandom() {
        return random;
    }
}
