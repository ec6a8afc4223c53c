/*
 * Builds an entity at run time that takes its handler class name from a template entity and keeps
 * a reference to that template. createDynamicEntity first constructs the instance and then hands
 * it to the inherited initDynamicEntity for setup and registration.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;

import org.json.JSONObject;

/**
 * An entity made at run time from a template entity.
 */
public class DynamicEntity extends Entity {

    private final Entity templateEntity;

    public DynamicEntity(String name, String path, Entity templateEntity) {
        // Personality and listener classes are passed as null, so at construction only the handler
        // comes from the template; a null template throws NullPointerException here.
        super(name, path, templateEntity.getHandler(), null, null);
        this.templateEntity = templateEntity;
    }

    public Entity getTemplateEntity() {
        return templateEntity;
    }

    /**
     * Makes the entity from the template and registers it in the portal's holder. Fields with the
     * name of a template field are left out of the given map, which must therefore be mutable.
     */
    public static DynamicEntity createDynamicEntity(String name, String path, Entity templateEntity, String pluralName, String displayKey,
                                                    Map<String, JSONObject> fields, String portal, Long moduleId) {
        DynamicEntity entity = new DynamicEntity(name, path, templateEntity);
        initDynamicEntity(entity, templateEntity, pluralName, displayKey, fields, portal, moduleId, true);
        return entity;
    }
}
