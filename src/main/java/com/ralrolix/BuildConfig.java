package com.ralrolix;

public final class BuildConfig {
}
