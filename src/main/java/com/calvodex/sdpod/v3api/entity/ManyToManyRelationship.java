/*
 * An entity that sets the inherited relation flag once the Entity constructor has run, passing
 * name, path, handler, personality and listeners through unchanged.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;

import org.json.JSONObject;

/**
 * An entity of type relationship, joining two other entities.
 */
public class ManyToManyRelationship extends Entity {

    public ManyToManyRelationship(String name, String path, String handler, String personalityName, List<String> listenerClasses, JSONObject entityJson) {
        super(name, path, handler, personalityName, listenerClasses);
        isrelationEntity = true;
    }
}
