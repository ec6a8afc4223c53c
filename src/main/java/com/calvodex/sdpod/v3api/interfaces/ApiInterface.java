/*
 * Lists the hooks the library calls for portals, portal short names, dynamic entity setup, whether
 * to keep an entity's JSON, and i18n messages.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public interface ApiInterface {

    List<String> getPortals();

    String getPortalShortName(String portal);

    void initDynamicEntities();

    boolean retainEntityJson(Entity entity);

    String getI18nMsg(String key);
}
