/*
 * Holds one record of an entity as a map of values, created either empty or from input JSON. The
 * first factory picks the entity's bean class when one is set and builds it by reflection;
 * otherwise it uses this class. The JSON factory goes through the first factory and then copies in
 * only the keys the entity recognises.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One record of an entity. An entity with a bean class gets an instance of that class.
 */
public class EntityBeanObject {

    private final Entity entity;

    private final Map<String, Object> values = new HashMap<>();

    public EntityBeanObject(Entity entity) {
        this.entity = entity;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
        Class<?> beanClass = entity.getBeanClass();
        if (beanClass == null) {
            return new EntityBeanObject(entity);
        }
        // getConstructor finds only public constructors, so a bean class without a public (Entity)
        // constructor throws NoSuchMethodException. A class that is not an EntityBeanObject fails
        // the cast with ClassCastException.
        return (EntityBeanObject) beanClass.getConstructor(Entity.class).newInstance(entity);
    }

    // Only the input keys that name a field or a transient key of the entity are kept.
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception {
        EntityBeanObject beanObject = getNewBeanObject(entity);
        List<String> transientKeys = entity.getTransientKeys();
        for (String key : inputData.keySet()) {
            if (entity.getFieldByName(key) != null || (transientKeys != null && transientKeys.contains(key))) {
                // Values are stored as org.json returns them: nested data stays JSONObject or
                // JSONArray, and a JSON null is stored as JSONObject.NULL, not as Java null.
                beanObject.values.put(key, inputData.get(key));
            }
        }
        return beanObject;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Returns null both for a key that was filtered out and for one never given.
     */
    public Object get(String key) {
        return values.get(key);
    }
}
