/*
 * Holds two private constants: a tag string and an item limit of 20.
 */
package com.pririto.custom.article;

import org.jetbrains.annotations.NotNull;

public final class WorkChooseConstants {

    @NotNull
    private static final String WORK_CHOOSE_TAG = "WorkChooseActivity";

    private static final int MAX_ITEMS = 20;
}
