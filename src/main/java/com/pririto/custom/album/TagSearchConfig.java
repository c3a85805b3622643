/*
 * Constants for tag search: a tag string and a page size of 20.
 */
package com.pririto.custom.album;

import org.jetbrains.annotations.NotNull;

public final class TagSearchConfig {

    @NotNull
    public static final String TAG_SEARCH_TAG = "TagSearchActivity";

    public static final int PAGE_SIZE = 20;

}
