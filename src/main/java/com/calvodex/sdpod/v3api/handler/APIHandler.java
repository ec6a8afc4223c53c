/*
 * Base class of every handler; EntityLocator builds subclasses by reflection through a public
 * constructor taking an Entity, so every subclass needs that constructor.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The base class of entity handlers. An entity may name this class itself as its handler.
 */
public class APIHandler {

    protected final Entity entity;

    public APIHandler(Entity entity) {
        this.entity = entity;
    }
}
