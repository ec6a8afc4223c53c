/*
 * Wraps one field's JSON definition together with its owning entity and its scope, and answers
 * every property by reading the JSON on demand. Absent keys read as null for names and as false
 * for flags. Equality and hashing use only the owning entity and the field name. So two Field
 * objects built from different JSON for the same entity and name are interchangeable in sets and
 * maps.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Objects;

import org.json.JSONObject;

public class Field {

    private final Entity entity;

    private final JSONObject fieldJSON;

    private final Scope scope;

    public Field(Entity entity, JSONObject fieldJSON, Scope scope) {
        this.entity = entity;
        this.fieldJSON = fieldJSON;
        this.scope = scope;
    }

    public JSONObject getFieldJSON() {
        return fieldJSON;
    }

    public Scope getScope() {
        return scope;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getName() {
        // optString with a null default gives null for a missing name or a JSON null, and gives
        // the string form of any other non-string value.
        return fieldJSON.optString("name", null);
    }

    public String getTableName() {
        return fieldJSON.optString("table", null);
    }

    public String getColumnName() {
        return fieldJSON.optString("column", null);
    }

    public String getRefEntityName() {
        return fieldJSON.optString("ref_entity", null);
    }

    public boolean isCollection() {
        return fieldJSON.optBoolean("collection");
    }

    public boolean isStandaloneCRUD() {
        return fieldJSON.optBoolean("standalone_crud");
    }

    public boolean isIdentifier() {
        return fieldJSON.optBoolean("identifier");
    }

    public boolean isDefaultFieldInListView() {
        return fieldJSON.optBoolean("listview_default");
    }

    public boolean isGlobalSearchField() {
        return fieldJSON.optBoolean("global_search");
    }

    public boolean isTranslatedField() {
        return fieldJSON.optBoolean("translated");
    }

    // Internal fields are never fetched for a list view.
    public boolean isFieldForListView() {
        // A field without a table is never a list-view field, whatever its internal flag says.
        return getTableName() != null && !fieldJSON.optBoolean("internal");
    }

    @Override
    public int hashCode() {
        // Matches equals by using only the entity and getName; a field with no name hashes with a
        // null name.
        return Objects.hash(entity, getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Field))
            return false;
        Field other = (Field) obj;
        return Objects.equals(entity, other.entity) && Objects.equals(getName(), other.getName());
    }
}
