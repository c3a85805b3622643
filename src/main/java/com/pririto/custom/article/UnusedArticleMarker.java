/*
 * Declares an empty final class with no fields or methods.
 */
package com.pririto.custom.article;

public final class UnusedArticleMarker {
}
