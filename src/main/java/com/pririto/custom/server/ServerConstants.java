/*
 * Final class that declares no members or constants.
 */
package com.pririto.custom.server;

public final class ServerConstants {
}
