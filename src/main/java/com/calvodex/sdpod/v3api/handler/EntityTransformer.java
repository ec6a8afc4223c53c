/*
 * Keeps the entity whose records are transformed, exposed to subclasses through a protected field.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The default transformer of an entity's records.
 */
public class EntityTransformer {

    protected final Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }
}
