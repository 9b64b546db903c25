/*
 * Empty interface that declares no event ids or methods.
 */
package com.ralrolix.log;

public interface EventId {
}
