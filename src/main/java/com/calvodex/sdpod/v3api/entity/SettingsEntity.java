/*
 * An entity subclass with no state of its own, passing name, path, handler, personality and
 * listener classes to Entity unchanged.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;

import org.json.JSONObject;

/**
 * An entity of type settings.
 */
public class SettingsEntity extends Entity {

    public SettingsEntity(String name, String path, String handler, String personalityName, List<String> listenerClasses, JSONObject entityJson) {
        super(name, path, handler, personalityName, listenerClasses);
    }
}
