/*
 * Provides a static init method whose body is empty.
 */
package com.pririto.custom.upload;

public final class UploadStub {
    public static void init() {
    }
}
