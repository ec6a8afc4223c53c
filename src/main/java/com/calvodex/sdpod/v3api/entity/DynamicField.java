/*
 * Marks a field read from a UDF holder's field list; it adds no behaviour to Field, so equality
 * still goes by entity and name.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A user-defined field (is_udf).
 */
public class DynamicField extends Field {

    public DynamicField(Entity entity, JSONObject fieldJSON, Scope scope) {
        super(entity, fieldJSON, scope);
    }
}
