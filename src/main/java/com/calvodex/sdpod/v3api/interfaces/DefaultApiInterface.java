/*
 * Implements ApiInterface by reading api_conf again on every call instead of caching it.
 * getPortals puts fw_default first, then each configured portal. initDynamicEntities looks
 * templates up in the portal holders and creates entities through DynamicEntity. So it must run
 * after EntityMetaDataHolder.init and after the templates are registered.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the portals, the i18n messages and the dynamic entities from api_conf at call time.
 */
public class DefaultApiInterface implements ApiInterface {

    private static final String DEFAULT_PORTAL = "fw_default";

    private static JSONArray getArray(String key) {
        JSONArray array = APIConfiguration.getApiConf().optJSONArray(key);
        // A missing key, or one that is not an array, reads as empty, so the loops below then run
        // zero times.
        return array == null ? new JSONArray() : array;
    }

    @Override
    public List<String> getPortals() {
        List<String> portals = new ArrayList<>();
        // fw_default always comes first; if api_conf also lists it, it appears twice, and
        // EntityMetaDataHolder.init then keeps a single holder for it.
        portals.add(DEFAULT_PORTAL);
        JSONArray portalsArr = getArray("portals");
        for (int i = 0; i < portalsArr.length(); i++) {
            portals.add(portalsArr.getJSONObject(i).getString("name"));
        }
        return portals;
    }

    @Override
    public String getPortalShortName(String portal) {
        JSONArray portalsArr = getArray("portals");
        for (int i = 0; i < portalsArr.length(); i++) {
            JSONObject portalJSON = portalsArr.getJSONObject(i);
            if (portalJSON.getString("name").equals(portal)) {
                return portalJSON.getString("short_name");
            }
        }
        // A configured short name wins, even for fw_default; otherwise fw_default maps to itself
        // and any other unknown portal gives null.
        return DEFAULT_PORTAL.equals(portal) ? DEFAULT_PORTAL : null;
    }

    /**
     * Makes each entry of dynamic_entities from its template, looked up in the entry's portal and
     * then in fw_default.
     */
    @Override
    public void initDynamicEntities() {
        JSONArray dynamicEntities = getArray("dynamic_entities");
        for (int i = 0; i < dynamicEntities.length(); i++) {
            JSONObject conf = dynamicEntities.getJSONObject(i);
            // An entry without a portal uses fw_default for both the first lookup and the
            // fallback.
            String portal = conf.optString("portal", DEFAULT_PORTAL);
            String templateName = conf.getString("template");
            // getHolderForPortal returns null for a portal that is not registered, which throws
            // NullPointerException here.
            Entity templateEntity = EntityMetaDataHolder.getHolderForPortal(portal).getEntityMap().get(templateName);
            if (templateEntity == null) {
                // If neither holder has the template, null reaches createDynamicEntity, whose
                // constructor calls getHandler on it and throws NullPointerException.
                templateEntity = EntityMetaDataHolder.getDefaultPortal().getEntityMap().get(templateName);
            }
            Map<String, JSONObject> fields = new LinkedHashMap<>();
            JSONArray fieldsArr = conf.optJSONArray("fields");
            for (int j = 0; fieldsArr != null && j < fieldsArr.length(); j++) {
                // Fields are keyed by name in config order, and a repeated name keeps the last
                // definition; the map is mutable, as createDynamicEntity requires.
                fields.put(fieldsArr.getJSONObject(j).getString("name"), fieldsArr.getJSONObject(j));
            }
            // An id that is not numeric throws JSONException from getLong; with no id the entity
            // gets a null module id.
            Long moduleId = conf.has("id") ? conf.getLong("id") : null;
            DynamicEntity.createDynamicEntity(conf.getString("entity_name"), conf.optString("path", null), templateEntity,
                    conf.optString("plural_name", null), conf.optString("display_key", null), fields, portal, moduleId);
        }
    }

    // Templates keep their JSON, which dynamic entities are made from.
    @Override
    public boolean retainEntityJson(Entity entity) {
        return entity.isTemplate();
    }

    @Override
    public String getI18nMsg(String key) {
        JSONObject messages = APIConfiguration.getApiConf().optJSONObject("i18n");
        // When the i18n object or the key is missing, the key itself is returned, so untranslated
        // keys appear as they are.
        return messages == null ? key : messages.optString(key, key);
    }
}
