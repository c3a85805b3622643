/*
 * Declares an empty final class with no members.
 */
package com.pririto.custom.card;

public final class CardUtils {
}
