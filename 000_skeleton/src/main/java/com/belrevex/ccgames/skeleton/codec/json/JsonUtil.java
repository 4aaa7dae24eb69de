/*
 * Converts objects to and from JSON with one shared Gson. Its hierarchy adapter sends any protobuf
 * message or builder, even one nested in a field, through JsonFormat's compact printer, and parses
 * that text back into a tree for Gson to embed. decode has no protobuf adapter and reads through
 * Gson's defaults.
 */
package com.belrevex.ccgames.skeleton.codec.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

/**
 * JSON for logs and for values sent as strings. Protobuf messages, also inside other objects, are
 * written by protobuf's own JSON printer.
 */
public class JsonUtil {

    private final static JsonFormat.Printer printer = JsonFormat.printer().omittingInsignificantWhitespace();

    private final static Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(MessageOrBuilder.class, (JsonSerializer<MessageOrBuilder>) (src, type, ctx) -> {
                try {
                    return JsonParser.parseString(printer.print(src));
                } catch (InvalidProtocolBufferException e) {
                    // A serializer cannot throw the checked exception, so a print failure surfaces
                    // as Gson's unchecked JsonParseException.
                    throw new JsonParseException(e);
                }
            }).create();

    public static String toString(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T decode(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

}
