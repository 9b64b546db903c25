/*
 * Holds one integer version constant, currently 1, for the database.
 */
package com.ralrolix.db;

public interface AppDatabaseVersion {
    int VERSION = 1;
}
