/*
 * Declares a final utility class with no members.
 */
package com.pririto.custom.upload;

public final class UploadUtils {
}
