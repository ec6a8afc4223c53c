/*
 * Logs, at INFO level, how many entities each portal holder contains, in portal order.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PortalInitializer {

    private static final Logger LOGGER = Logger.getLogger(PortalInitializer.class.getName());

    // Reports what each portal holds once the entities are loaded.
    public static void initialize(String confDirStr, boolean developmentBuild, boolean fromGeneration) {
        for (String portal : EntityMetaDataHolder.getPortals()) {
            int count = EntityMetaDataHolder.getHolderForPortal(portal).getEntityMap().size();
            LOGGER.log(Level.INFO, "Portal {0} holds {1} entities", new Object[]{portal, count});
        }
    }
}
