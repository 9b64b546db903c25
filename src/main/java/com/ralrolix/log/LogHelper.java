/*
 * Final class with no members; it cannot be subclassed.
 */
package com.ralrolix.log;

public final class LogHelper {
}
