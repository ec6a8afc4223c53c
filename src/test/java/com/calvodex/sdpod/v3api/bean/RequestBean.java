/*
 * Adds nothing to EntityBeanObject. EntityTest expects a request bean built from JSON to be of
 * this class.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

// The bean class named by the request entity of the test configuration.
public class RequestBean extends EntityBeanObject {

    public RequestBean(Entity entity) {
        super(entity);
    }
}
