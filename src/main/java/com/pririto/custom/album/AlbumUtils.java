/*
 * Empty final class: it declares no members and cannot be subclassed.
 */
package com.pririto.custom.album;

public final class AlbumUtils {
}
