/*
 * Declares an empty final class with no members.
 */
package com.pririto.custom.article;

public final class ArticlePlaceholder {

}
