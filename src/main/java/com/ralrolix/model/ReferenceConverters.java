/*
 * Room type converters that store a list of ReferenceData as one JSON text column via Gson and
 * rebuild the list when reading.
 */
package com.ralrolix.model;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ReferenceConverters {
    @TypeConverter
    public static String fromReferencesList(ArrayList<ReferenceData> list) {
        if (list == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.toJson(list);
    }

    @TypeConverter
    public static ArrayList<ReferenceData> toReferencesList(String string) {
        // Null and empty text both read back as null, while an empty list is written as "[]".
        if (string == null || string.isEmpty()) {
            return null;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken keeps the ReferenceData element type that erasure would drop, so
        // Gson builds typed elements.
        Type listType = new TypeToken<ArrayList<ReferenceData>>() {}.getType();
        return gson.fromJson(string, listType);
    }
}
