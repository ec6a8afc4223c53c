/*
 * Keeps, for each portal, maps from entity name, path and id to Entity, along with group lists,
 * hierarchy lists, table relations and global listeners. Static init replaces the whole set of
 * holders at once, and the per-holder add methods then fill them. Static lookups return the first
 * hit, so an earlier portal shadows a later one that uses the same key. A dynamic entity is
 * removed through removeDynamicEntity, which drops its name entry and then every other entry that
 * points at it.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.listener.EntityGlobalListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The registry of one portal's entities. There is one holder for each portal, and the static
 * lookups try the holders in portal order, fw_default first.
 */
public class EntityMetaDataHolder {

    /**
     * Replaced as a whole by init rather than cleared, so a holder obtained before init keeps its
     * old contents; the maps inside each holder are not synchronized.
     */
    private static Map<String, EntityMetaDataHolder> portalVsHolder = new LinkedHashMap<>();

    /**
     * Insertion-ordered, so getEntityMap and getEntityNameMap list entities in the order they were
     * registered.
     */
    private final Map<String, Entity> entityNameMap = new LinkedHashMap<>();

    private final Map<String, Entity> entityPathMap = new HashMap<>();

    private final Map<Long, Entity> entityIdMap = new HashMap<>();

    private final Map<String, List<String>> entityGroupMap = new HashMap<>();

    private final Map<String, List<String>> entityHierarchyMap = new HashMap<>();

    private final Map<Entity, EntityTableRelation> entityTableRelations = new HashMap<>();

    private final List<EntityGlobalListener> globalListeners = new ArrayList<>();

    public static void init(List<String> portals) {
        Map<String, EntityMetaDataHolder> holders = new LinkedHashMap<>();
        for (String portal : portals) {
            holders.put(portal, new EntityMetaDataHolder());
        }
        // A portal name given twice ends up with a single holder, and calling init again discards
        // every registered entity.
        portalVsHolder = holders;
    }

    public static List<String> getPortals() {
        // Returns a copy, so callers cannot change the portal order.
        return new ArrayList<>(portalVsHolder.keySet());
    }

    public static EntityMetaDataHolder getHolderForPortal(String portal) {
        return portalVsHolder.get(portal);
    }

    public static EntityMetaDataHolder getDefaultPortal() {
        // Returns null if fw_default was not among the portals passed to init.
        return portalVsHolder.get("fw_default");
    }

    public static Entity getEntityByName(String name) {
        return findFirst(holder -> holder.entityNameMap.get(name));
    }

    public static Entity getEntityByPath(String path) {
        return findFirst(holder -> holder.entityPathMap.get(path));
    }

    public static Entity getEntityById(Long id) {
        return findFirst(holder -> holder.entityIdMap.get(id));
    }

    /**
     * Example: with portals [a, b] both registering the path /requests, the lookup returns a's
     * entity and never looks at b's.
     */
    private static Entity findFirst(Function<EntityMetaDataHolder, Entity> lookup) {
        for (EntityMetaDataHolder holder : portalVsHolder.values()) {
            Entity entity = lookup.apply(holder);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    public static Map<String, Entity> getEntityNameMap() {
        Map<String, Entity> nameMap = new LinkedHashMap<>();
        for (EntityMetaDataHolder holder : portalVsHolder.values()) {
            // putIfAbsent keeps the first portal's entry for a name shared by several portals,
            // matching the lookup order; the result is a new map each call.
            holder.entityNameMap.forEach(nameMap::putIfAbsent);
        }
        return nameMap;
    }

    public static Map<String, List<String>> getEntityGroupMap() {
        Map<String, List<String>> groupMap = new LinkedHashMap<>();
        for (EntityMetaDataHolder holder : portalVsHolder.values()) {
            // A group found in several portals takes only the first portal's list, with no
            // merging, and that list is the holder's own list, not a copy.
            holder.entityGroupMap.forEach(groupMap::putIfAbsent);
        }
        return groupMap;
    }

    public static void removeDynamicEntity(Entity entity) {
        // Throws NullPointerException when the entity's portal has no holder; only that one
        // portal's holder is cleaned.
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        holder.entityNameMap.remove(entity.getName());
        // The name entry goes first, then the path, id, group and table-relation entries;
        // hierarchy entries and global listeners are left as they are.
        holder.resetEntityConfigurations(entity);
    }

    public Map<String, Entity> getEntityMap() {
        // Returns the live map, so changes made by callers change the registry itself.
        return entityNameMap;
    }

    public void addToEntityNameMap(Entity entity) {
        // A second entity with the same name replaces the first in this holder.
        entityNameMap.put(entity.getName(), entity);
    }

    public void addToEntityPathMap(String path, Entity entity) {
        entityPathMap.put(path, entity);
    }

    public void addToEntityIdMap(Long id, Entity entity) {
        entityIdMap.put(id, entity);
    }

    public void addEntityToGroup(String group, String entityName) {
        // Adding the same name twice lists it twice in the group.
        entityGroupMap.computeIfAbsent(group, key -> new ArrayList<>()).add(entityName);
    }

    public Map<String, List<String>> getEntityHierarchyMap() {
        return entityHierarchyMap;
    }

    public void setEntityTableRelations(Entity entity, EntityTableRelation entityTableRelation) {
        entityTableRelations.put(entity, entityTableRelation);
    }

    public EntityTableRelation getEntityTableRelation(Entity entity) {
        return entityTableRelations.get(entity);
    }

    public void addToGlobalListeners(EntityGlobalListener listener) {
        globalListeners.add(listener);
    }

    public List<EntityGlobalListener> getGlobalListeners() {
        return globalListeners;
    }

    /**
     * Removes the entity's path, id, group and table-relation entries.
     */
    public void resetEntityConfigurations(Entity entity) {
        // Removes every path and id that maps to this entity, since one entity can be registered
        // under several; matching uses Entity.equals through the live values views.
        entityPathMap.values().removeIf(entity::equals);
        entityIdMap.values().removeIf(entity::equals);
        for (List<String> entityNames : entityGroupMap.values()) {
            // List.remove(Object) drops one occurrence per group, so a name that was added to a
            // group twice still appears there once.
            entityNames.remove(entity.getName());
        }
        entityTableRelations.remove(entity);
    }
}
