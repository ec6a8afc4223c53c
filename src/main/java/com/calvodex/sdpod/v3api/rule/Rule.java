/*
 * One rule: a JSON criteria array and a message, both kept in final fields as passed in. The
 * message may be null.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;

public class Rule {

    private final JSONArray criteria;

    private final String message;

    public Rule(JSONArray criteria, String message) {
        this.criteria = criteria;
        this.message = message;
    }

    public JSONArray getCriteria() {
        return criteria;
    }

    public String getMessage() {
        return message;
    }
}
