/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.pririto.custom.book;

public final class BookConstants {
}
