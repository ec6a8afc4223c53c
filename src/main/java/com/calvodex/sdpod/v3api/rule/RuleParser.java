/*
 * Builds a Rule from its JSON. A missing criteria key throws JSONException from getJSONArray, and
 * a missing message gives null.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

public class RuleParser {

    // A rule must have its criteria array. The message is optional.
    public static Rule getRule(JSONObject ruleJSON) {
        return new Rule(ruleJSON.getJSONArray("criteria"), ruleJSON.optString("message", null));
    }
}
