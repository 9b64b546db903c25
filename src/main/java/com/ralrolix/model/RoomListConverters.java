/*
 * Room type converters that store three kinds of list as JSON text in one column, using one shared
 * Gson instance for every conversion. Each pair is symmetric: a list becomes a JSON array string,
 * and that string parses back into a list of the same element type.
 */
package com.ralrolix.model;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RoomListConverters {

    private static final Gson gson = new Gson();

    /**
     * A null list is stored as null, while an empty list becomes "[]", which reads back as an
     * empty list rather than null.
     */
    @TypeConverter
    public static String fromKnowledgeReferencesList(ArrayList<KnowledgeReference> knowledgeReferences) {
        if (knowledgeReferences == null) return null;
        return gson.toJson(knowledgeReferences);
    }

    @TypeConverter
    public static ArrayList<KnowledgeReference> toKnowledgeReferencesList(String knowledgeReferencesString) {
        // Null or empty text gives null, not an empty list. The anonymous TypeToken subclass keeps
        // the generic element type that erasure would drop, so Gson builds KnowledgeReference
        // objects instead of plain maps.
        if (knowledgeReferencesString == null || knowledgeReferencesString.isEmpty()) return null;
        Type listType = new TypeToken<ArrayList<KnowledgeReference>>() {}.getType();
        return gson.fromJson(knowledgeReferencesString, listType);
    }

    @TypeConverter
    public static String fromReferencesList(ArrayList<ReferenceData> referenceDataList) {
        if (referenceDataList == null) return null;
        return gson.toJson(referenceDataList);
    }

    @TypeConverter
    public static ArrayList<ReferenceData> toReferencesList(String referenceDataListString) {
        if (referenceDataListString == null || referenceDataListString.isEmpty()) return null;
        Type listType = new TypeToken<ArrayList<ReferenceData>>() {}.getType();
        return gson.fromJson(referenceDataListString, listType);
    }

    @TypeConverter
    public static String fromChatFileItemList(List<ChatFileItem> itemList) {
        if (itemList == null) return null;
        return gson.toJson(itemList);
    }

    @TypeConverter
    public static List<ChatFileItem> toChatFileItemList(String itemListString) {
        if (itemListString == null || itemListString.isEmpty()) return null;
        Type listType = new TypeToken<List<ChatFileItem>>() {}.getType();
        return gson.fromJson(itemListString, listType);
    }
}
