/*
 * Parses tuple property configuration into lists of field names. The constructor is private, so
 * parse is the only way to build instances, and it accepts either a single tuple or an array of
 * tuples. Each tuple reads its names once, when it is built.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of fields whose values are taken together, as listed in its "fields" array.
 */
public class TupleProperty {

    private final List<String> fieldNames = new ArrayList<>();

    private TupleProperty(JSONObject tupleJSON) {
        // A missing fields array, or a non-string entry in it, throws JSONException.
        JSONArray fieldsArr = tupleJSON.getJSONArray("fields");
        for (int i = 0; i < fieldsArr.length(); i++) {
            fieldNames.add(fieldsArr.getString(i));
        }
    }

    // Takes one tuple property JSON or an array of them.
    public static List<TupleProperty> parse(Object tupleProperties) {
        List<TupleProperty> tuplePropertyList = new ArrayList<>();
        if (tupleProperties instanceof JSONArray) {
            JSONArray tupleArr = (JSONArray) tupleProperties;
            for (int i = 0; i < tupleArr.length(); i++) {
                tuplePropertyList.add(new TupleProperty(tupleArr.getJSONObject(i)));
            }
        } else {
            // Any value that is not a JSONArray is cast to JSONObject, so another type throws
            // ClassCastException and null throws NullPointerException inside the constructor.
            tuplePropertyList.add(new TupleProperty((JSONObject) tupleProperties));
        }
        return tuplePropertyList;
    }

    public List<String> getFieldNames() {
        // Returns the internal list itself, not a copy.
        return fieldNames;
    }
}
