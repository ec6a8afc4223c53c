/*
 * An entity subclass whose constructor takes only name, handler and listener classes and passes
 * nothing else to Entity.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.List;

/**
 * A template that dynamic entities are made from. It keeps no path or personality.
 */
public class TemplateEntity extends Entity {

    public TemplateEntity(String name, String handler, List<String> listenerClasses) {
        super(name, null, handler, null, listenerClasses);
    }
}
