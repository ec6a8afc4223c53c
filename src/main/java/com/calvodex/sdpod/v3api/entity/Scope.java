/*
 * Builds the list of portals for an entity or a field from its JSON. Instances come only from
 * getScopeObject, because the constructor is private. getAllowedPortalsList returns that same list
 * to callers.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portals an entity or a field is available in: the short names of its "portals" array, and
 * fw_default alone when it has none.
 */
public class Scope {

    private final List<String> allowedPortals;

    private Scope(List<String> allowedPortals) {
        this.allowedPortals = allowedPortals;
    }

    public static Scope getScopeObject(JSONObject json) {
        JSONArray portalsArr = json.optJSONArray("portals");
        // A missing portals key, or one that is not an array, gives the default; an empty array
        // gives an empty list, not the default.
        if (portalsArr == null) {
            // singletonList cannot be modified, while the parsed list is a plain ArrayList that
            // callers share through getAllowedPortalsList.
            return new Scope(Collections.singletonList("fw_default"));
        }
        List<String> portals = new ArrayList<>();
        for (int i = 0; i < portalsArr.length(); i++) {
            // getString throws JSONException for a non-string element.
            portals.add(portalsArr.getString(i));
        }
        return new Scope(portals);
    }

    public List<String> getAllowedPortalsList() {
        return allowedPortals;
    }
}
