/*
 * Declares an empty final class in this package, with no members.
 */
package com.pririto.custom.activity;

public final class UnusedClassOne {
}
