/*
 * Turns JSON text into typed Java objects with one shared Gson instance, keeping generic type
 * arguments that erasure would otherwise lose. convert takes the type captured by an anonymous
 * TypeReference subclass, while convertToCommonResponse builds the CommonResponse type from a
 * Class at run time.
 */
package com.ralrolix.net;

import com.ralrolix.model.CommonResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GsonConverter {
    private static final Gson gson = new Gson();

    public static  <T>  T convert(String json, TypeReference<T> typeReference) {
        Type targetType = typeReference.getType();
        return gson.fromJson(json, targetType);
    }

    public static <T> CommonResponse<T> convertToCommonResponse(String json, Class<T> dataClass) {
        // 构造 CommonResponse<dataClass> 的泛型类型
        Type commonResponseType = TypeToken.getParameterized(CommonResponse.class, dataClass)
                .getType();
        return gson.fromJson(json, commonResponseType);
    }


    public static abstract class TypeReference<T> {
        private final Type type;

        public TypeReference() {
            // Only a subclass such as new TypeReference<List<String>>(){} has a parameterized
            // superclass; its first type argument becomes the target type, and a raw subclass
            // throws.
            Type genericSuperclass = getClass().getGenericSuperclass();
            if (genericSuperclass instanceof ParameterizedType) {
                this.type = ((ParameterizedType) genericSuperclass).getActualTypeArguments()[0];
            } else {
                throw new IllegalArgumentException("TypeReference must be parameterized");
            }
        }

        public Type getType() {
            return type;
        }
    }
}
