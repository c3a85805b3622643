/*
 * Declares an empty public final class with no declared fields or methods.
 */
package com.pririto.custom.activity;

public final class EmptyHolderC {
}
