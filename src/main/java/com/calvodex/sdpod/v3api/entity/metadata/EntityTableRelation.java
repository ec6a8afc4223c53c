/*
 * Collects the query joins configured for an entity, in the order they are added.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.List;

/**
 * The table joins of one entity, as given in its relational_mapping.
 */
public class EntityTableRelation {

    private final List<Join> userProvidedJoins = new ArrayList<>();

    public void setUserProvidedJoin(Join join) {
        // Appends rather than replaces, so calling it twice keeps both joins.
        userProvidedJoins.add(join);
    }

    public List<Join> getUserProvidedJoins() {
        return userProvidedJoins;
    }
}
