/*
 * Reads one operation definition from JSON: a lowercased name, an optional URL token, and flags
 * for the id-less form, for private and for published. Equality and hashing use only the name and
 * the id-less flag. Because of this, sets of operations hold at most one operation per name and
 * form.
 */
package com.calvodex.sdpod.v3api.operation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * One operation of an entity. The id and id-less forms of an operation (without_id) are two
 * operations.
 */
public class Operation {

    public static final List<String> DEFAULT_OPERATIONS = Arrays.asList("add", "get", "get_list", "edit", "delete");

    // Each default operation under its url token, for example "_add" gives "add".
    public static final Map<String, String> DEFAULT_OPERATIONS_NAME_MAP = DEFAULT_OPERATIONS.stream()
            .collect(Collectors.toMap(operation -> "_" + operation, operation -> operation));

    private final String name;

    private final String urlToken;

    private final boolean withoutId;

    private final boolean privateOperation;

    private final boolean published;

    public Operation(JSONObject operationJSON) {
        // optString gives the empty string for a missing name, so toLowerCase never sees null;
        // lowercasing makes "Add" and "add" equal.
        this.name = operationJSON.optString("name").toLowerCase();
        this.urlToken = operationJSON.optString("url_token", null);
        this.withoutId = operationJSON.optBoolean("without_id");
        this.privateOperation = operationJSON.optBoolean("private");
        this.published = operationJSON.optBoolean("publish_api");
    }

    public String getName() {
        return name;
    }

    public String getUrlToken() {
        return urlToken;
    }

    public boolean isPrivate() {
        return privateOperation;
    }

    public boolean isPublished() {
        return published;
    }

    @Override
    public int hashCode() {
        // Differences in url token, private or published flags are ignored: "get" appears once
        // with and once without without_id, and never more.
        return Objects.hash(name, withoutId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Operation))
            return false;
        Operation other = (Operation) obj;
        return name.equals(other.name) && withoutId == other.withoutId;
    }
}
