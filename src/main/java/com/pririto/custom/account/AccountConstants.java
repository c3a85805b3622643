/*
 * Declares an empty final class with no members, fields or constructors.
 */
package com.pririto.custom.account;

public final class AccountConstants {
}
