/*
 * Adds nothing to EntityTransformer. EntityTest checks that user's transformer is an instance of
 * this class.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

// The transformer class named by the user entity of the test configuration.
public class UserTransformer extends EntityTransformer {

    public UserTransformer(Entity entity) {
        super(entity);
    }
}
