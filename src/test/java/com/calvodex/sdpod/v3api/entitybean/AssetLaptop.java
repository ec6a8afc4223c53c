/*
 * Adds nothing to EntityBeanObject. EntityTest expects asset_laptop, and laptop built on that
 * template, to use this class.
 */
package com.calvodex.sdpod.v3api.entitybean;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

// The generated bean of the asset_laptop entity in the bean test's configuration.
public class AssetLaptop extends EntityBeanObject {

    public AssetLaptop(Entity entity) {
        super(entity);
    }
}
