/*
 * Holds one private integer constant, a default type of 1.
 */
package com.pririto.custom.article;

public final class ArticleDefaults {

    private static final int DEFAULT_TYPE = 1;
    
}
