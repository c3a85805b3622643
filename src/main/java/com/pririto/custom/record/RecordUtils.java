/*
 * Declares a final class with no members, state or behaviour.
 */
package com.pririto.custom.record;

public final class RecordUtils {
}
