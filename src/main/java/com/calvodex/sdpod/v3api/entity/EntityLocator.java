/*
 * Creates each entity's handler by reflection and caches it, so every later call for the same
 * entity instance returns the same handler. getEntityHandler is the only path that fills the
 * cache, and it uses double-checked locking. init clears the cache and builds handlers for every
 * entity in every portal holder up front, logging and skipping any that fail.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one handler instance for each entity. The class is the entity's handler value, taken whole
 * when it starts with "com.", else looked up under <base>.handler.
 */
public class EntityLocator {

    private static final Logger LOGGER = Logger.getLogger(EntityLocator.class.getName());

    // Keyed by instance: a dynamic entity made again under a removed one's name gets its own handler.
    private static final Map<Entity, APIHandler> entityVsHandler = Collections.synchronizedMap(new IdentityHashMap<>());

    public static void init() {
        // Clearing first means that entities dropped since the last init lose their handlers and
        // all remaining entities get fresh handler instances.
        entityVsHandler.clear();
        for (String portal : EntityMetaDataHolder.getPortals()) {
            for (Entity entity : EntityMetaDataHolder.getHolderForPortal(portal).getEntityMap().values()) {
                try {
                    getEntityHandler(entity);
                } catch (SDPAPIException e) {
                    // A failed entity leaves no cache entry, so a later getEntityHandler tries the
                    // creation again and throws 4004 again if it still fails.
                    LOGGER.log(Level.SEVERE, "Handler not created for entity {0}", entity);
                }
            }
        }
    }

    public static APIHandler getEntityHandler(Entity entity) throws SDPAPIException {
        APIHandler handler = entityVsHandler.get(entity);
        if (handler == null) {
            synchronized (EntityLocator.class) {
                // The second lookup inside the lock stops two threads that both missed from each
                // building a handler; the synchronized map alone would let both of them put.
                handler = entityVsHandler.get(entity);
                if (handler == null) {
                    handler = createHandler(entity);
                    entityVsHandler.put(entity, handler);
                }
            }
        }
        return handler;
    }

    private static APIHandler createHandler(Entity entity) throws SDPAPIException {
        String handlerClass = entity.getHandler();
        if (!handlerClass.startsWith("com.")) {
            handlerClass = String.join(".", APIConfiguration.getBaseDirectory(), "handler", handlerClass);
        }
        try {
            // The class must be an APIHandler with a public constructor taking an Entity; a
            // missing class, a missing constructor, a failed cast or an exception from the
            // constructor is logged and reported as error 4004.
            return (APIHandler) Class.forName(handlerClass).getConstructor(Entity.class).newInstance(entity);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }
}
