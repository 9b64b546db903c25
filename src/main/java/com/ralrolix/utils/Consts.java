/*
 * Shared OkHttp media types for request bodies: JSON in UTF-8, and any image type.
 */
package com.ralrolix.utils;

import okhttp3.MediaType;

public class Consts {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static final MediaType IMAGE_MEDIA_TYPE = MediaType.get("image/*");
}
