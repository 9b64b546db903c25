/*
 * Parses a raw JSON reply into the generic envelope, with its data typed as the given class.
 */
package com.ralrolix.net;

import com.ralrolix.model.CommonResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The reply envelope read from a raw JSON reply.
 */
public class BusinessResponse<T> extends CommonResponse<T> {
    private static final Gson gson = new Gson();

    public static <T> BusinessResponse<T> fromJson(String json, Class<T> dataClass) {
        // getParameterized builds BusinessResponse<dataClass> as a Type, so Gson knows the class
        // of data despite erasure.
        return gson.fromJson(json, TypeToken.getParameterized(BusinessResponse.class, dataClass).getType());
    }
}
