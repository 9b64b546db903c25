package com.ralrolix.db;

public interface AppDatabaseVersion {
}
