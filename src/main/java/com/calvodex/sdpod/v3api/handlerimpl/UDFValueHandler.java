/*
 * Expands a UDF holder field into DynamicField objects, one for each entry of its field list.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFValueHandler {

    /**
     * The user-defined fields listed in the "fields" array of a UDF holder field, by name in
     * order. Throws when the array is missing or malformed.
     */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        JSONArray fieldsArr = udfHolder.getFieldJSON().getJSONArray("fields");
        Map<String, Field> dynamicFields = new LinkedHashMap<>();
        // A later entry with the same name replaces the earlier one but keeps the earlier one's
        // position in the map.
        for (int i = 0; i < fieldsArr.length(); i++) {
            JSONObject fieldJSON = fieldsArr.getJSONObject(i);
            // Each dynamic field takes the holder's entity and scope rather than a scope from its
            // own JSON, so it equals any other field of that entity with the same name.
            dynamicFields.put(fieldJSON.getString("name"), new DynamicField(udfHolder.getEntity(), fieldJSON, udfHolder.getScope()));
        }
        return dynamicFields;
    }
}
