/*
 * Builds WorkFlow objects from a JSON array of workflow definitions, keeping only the name of each
 * definition.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workflow configured in the entity JSON.
 */
public class StaticWorkFlow implements WorkFlow {

    private final String name;

    public StaticWorkFlow(JSONObject workFlowJSON) {
        // A definition without a string name throws JSONException, which stops
        // getWorkFlowsFromConfig for the whole array.
        this.name = workFlowJSON.getString("name");
    }

    public static List<WorkFlow> getWorkFlowsFromConfig(JSONArray workFlowsArr) {
        List<WorkFlow> workFlows = new ArrayList<>();
        for (int i = 0; i < workFlowsArr.length(); i++) {
            // The array order is kept, and getJSONObject throws on an element that is not an
            // object.
            workFlows.add(new StaticWorkFlow(workFlowsArr.getJSONObject(i)));
        }
        return workFlows;
    }

    @Override
    public String getName() {
        return name;
    }
}
