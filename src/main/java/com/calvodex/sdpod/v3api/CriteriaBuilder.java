/*
 * Turns a JSON array of field conditions into one query Criteria over the entity's table columns.
 * Each element's field name is resolved through the entity, and its condition text through a fixed
 * map of four comparators. The resulting criteria are then folded left to right. One shared
 * instance is handed out by getInstance, and it keeps no per-call state.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaBuilder {

    private static final Logger LOGGER = Logger.getLogger(CriteriaBuilder.class.getName());

    private static final CriteriaBuilder INSTANCE = new CriteriaBuilder();

    /**
     * Only these four strings are accepted, matched exactly and case-sensitively; anything else,
     * such as "Is" or "greater or equal", makes getCriteria throw error 4004.
     */
    private static final Map<String, Integer> CONDITIONS = Map.of("is", QueryConstants.EQUAL, "is not", QueryConstants.NOT_EQUAL,
            "greater than", QueryConstants.GREATER_THAN, "lesser than", QueryConstants.LESS_THAN);

    public static CriteriaBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Each element is one condition on a field of the entity. Every element after the first is
     * joined to the criteria built so far with its logical_operator, "and" when it has none.
     */
    public Criteria getCriteria(JSONArray criteria, Entity entity) throws SDPAPIException {
        // Stays null for an empty array, so the caller gets null rather than an empty criteria.
        Criteria result = null;
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject condition = criteria.getJSONObject(i);
            // getString throws JSONException when "field" or "condition" is missing, before the
            // 4004 check is reached.
            Field field = entity.getFieldByName(condition.getString("field"));
            Integer comparator = CONDITIONS.get(condition.getString("condition"));
            if (field == null || comparator == null) {
                LOGGER.log(Level.SEVERE, "Invalid criteria {0} in entity {1}", new Object[]{condition, entity.getName()});
                throw new SDPAPIException(4004);
            }
            // The value is passed as the JSON holds it, with no conversion to the column's type; a
            // missing "value" key throws JSONException from get.
            Criteria current = new Criteria(new Column(field.getTableName(), field.getColumnName()), condition.get("value"), comparator);
            if (result == null) {
                result = current;
            } else if ("or".equals(condition.optString("logical_operator", "and"))) {
                result = result.or(current);
            } else {
                result = result.and(current);
            }
        }
        return result;
    }
}
