/*
 * Selects an entity's fields by flags in their JSON.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;
import java.util.stream.Collectors;

public class EntityFields {

    // The fields holding the user-defined fields of the entity.
    public static List<Field> getUDFHolderFields(Entity entity) {
        // Fields without a udf_holder key count as false, so an entity with no holder gives an
        // empty list; each call builds a new list.
        return entity.getFields().stream()
                .filter(field -> field.getFieldJSON().optBoolean("udf_holder"))
                .collect(Collectors.toList());
    }
}
