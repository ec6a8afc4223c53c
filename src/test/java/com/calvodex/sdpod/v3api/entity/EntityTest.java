/*
 * Checks the entity metadata that Entity.initialize loads from src/test/resources/conf. Entities
 * are looked up by name, path, id, group and portal, and the tests check their settings, fields,
 * operations, hierarchy, rules, handlers, beans and dynamic entities. Entity keeps what it loads
 * in static state, so loadTestConfiguration clears Entity.isInitialized and reloads before each
 * test. The load helper does the same over a temporary folder for tests that need their own entity
 * JSONs. A test that calls load leaves the shared configuration replaced, and the next test gets
 * it back from the before-each step.
 */
package com.calvodex.sdpod.v3api.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestBean;
import com.calvodex.sdpod.v3api.entitybean.AssetLaptop;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.AuditListener;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.transformer.UserTransformer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class EntityTest {

    /**
     * JUnit gives each test a new empty folder here. Both load and the generated-bean test write
     * their configuration into it.
     */
    @TempDir
    Path tempDir;

    @BeforeEach
    void loadTestConfiguration() throws Exception {
        // initialize does nothing while the flag is set, as the last test shows. The flag is
        // therefore cleared first to force the shared configuration to load again.
        Entity.isInitialized = false;
        Entity.initialize("src/test/resources/conf", false, false);
    }

    // Writes each JSON as an entity file of a new configuration and loads it.
    private void load(String... entityJsons) throws Exception {
        // The folder is named entities because that is APIConfiguration's default conf_folder when
        // no api_conf.json names another.
        Path entities = Files.createDirectories(tempDir.resolve("entities"));
        // Files are named entity0.json, entity1.json and so on, in argument order. A second load
        // in the same test only overwrites files with those numbers. For example, load(a, b)
        // followed by load(c) leaves b in entity1.json beside c.
        for (int i = 0; i < entityJsons.length; i++) {
            Files.writeString(entities.resolve("entity" + i + ".json"), entityJsons[i]);
        }
        // The flag is cleared again so that each call of load within one test takes effect.
        Entity.isInitialized = false;
        Entity.initialize(tempDir.toString(), false, false);
    }

    /**
     * Maps Field, Operation or Entity items to their names, keeping the collection's order so that
     * list assertions also check order. Any other item is cast to Entity and throws
     * ClassCastException.
     */
    private static List<String> names(Collection<?> items) {
        return items.stream().map(item -> item instanceof Field ? ((Field) item).getName()
                : item instanceof Operation ? ((Operation) item).getName() : ((Entity) item).getName()).collect(Collectors.toList());
    }

    private static Entity get(String name) {
        return Entity.getByName(name);
    }

    /**
     * Fails the test unless the call throws SDPAPIException, and otherwise returns that
     * exception's error code, such as 4004, for comparison.
     */
    private static int errorCode(Executable executable) {
        return assertThrows(SDPAPIException.class, executable).getErrorCode();
    }

    @Test
    void initializeLoadsEntitiesAndMergesExtendsAllParentKeys() {
        assertTrue(Entity.isInitialized());
        // This key set includes change, which exists only in the it_desk portal (see the portal
        // test). Entity.getEntityMap therefore spans portals, unlike the default portal's own map.
        assertEquals(Set.of("request", "incident", "major_incident", "user", "task", "note", "technician",
                "request_technician", "change", "asset_template", "laptop"), Entity.getEntityMap().keySet());
        Entity incident = get("incident");
        assertEquals("APIHandler", incident.getHandler());
        assertEquals("admin", incident.getGroup());
        assertEquals("/incidents", incident.getPath());
        // getPaths is null for incident even though request can also be found under /tickets, so
        // extra paths are not carried over to it.
        assertNull(incident.getPaths());
    }

    @Test
    void entitiesAreFoundByNamePathIdAndGroup() {
        Entity request = get("request");
        assertSame(request, Entity.getByPath("/requests"));
        // A second path leads to the very same object, so one entity can answer to several URLs.
        assertSame(request, Entity.getByPath("/tickets"));
        assertEquals("fw_default", request.getPortal());
        // Ids are Long keys. 1001L finds laptop, which the dynamic entity test shows is a
        // DynamicEntity.
        assertSame(get("laptop"), Entity.getById(1001L));
        // Set.copyOf drops the order of the group list, so only membership is checked.
        assertEquals(Set.of("request", "incident"), Set.copyOf(Entity.getEntityGroupMap().get("admin")));
        Entity itRequest = EntityMetaDataHolder.getHolderForPortal("it_desk").getEntityMap().get("request");
        assertEquals("it_desk", itRequest.getPortal());
        // The it_desk portal holds its own request object, and get returns the fw_default one.
        assertNotSame(request, itRequest);
    }

    @Test
    void settingsAreReadFromTheEntityJson() {
        Entity request = get("request");
        assertEquals("requests", request.getPluralName());
        assertEquals("laptops", get("laptop").getPluralName());
        // Plurals are not always the name plus s. Request and laptop gain an s, but note stays
        // note.
        assertEquals("note", get("note").getPluralName());
        assertEquals("seg", request.getCacheSegment());
        assertEquals("req.key", request.getCacheKey());
        assertTrue(request.isHistoryNeeded());
        assertEquals("created_time", request.getDefaultSortField().getName());
        assertEquals(SDPAPIConstants.SortOrder.DESC, request.getDefaultSortOrder());
        assertEquals(4100, request.getErrorCode("unique"));
        assertEquals(4002, request.getErrorCode("write_protection"));
        // Error codes are looked up by key, and an unknown key such as other gives null rather
        // than a default code.
        assertNull(request.getErrorCode("other"));
        assertEquals("Request", request.getDisplayValue());
        // Display values differ in form: request gives the literal Request, while laptop gives the
        // dotted laptop.title.
        assertEquals("laptop.title", get("laptop").getDisplayValue());
        assertTrue(request.getExportConfig().isEnabled());
        assertEquals("created_time", request.getExportConfig().getPartitionDateField().getName());
        // notify is a transient key. The bean test shows that such a key still reaches the bean.
        assertEquals(List.of("notify"), request.getTransientKeys());
        assertEquals(List.of("status", "priority"), request.getTuplePropertyList().get(0).getFieldNames());
        assertEquals("approval", request.getWorkFlows().get(0).getName());
        assertEquals("AdminEntityValidator", request.getValidatorClass());
        // user gets DefaultEntityValidator where request names AdminEntityValidator.
        assertEquals("DefaultEntityValidator", get("user").getValidatorClass());
    }

    @Test
    void fieldsIncludeTranslatedUserDefinedAndInheritedOnes() {
        Entity request = get("request");
        // Order matters here. The translated fields follow id directly, and udf_sla and udf_fields
        // come last.
        assertEquals(List.of("id", "translated_values", "translated_subject", "subject", "status", "priority", "created_time",
                "requester", "links", "notes", "tasks", "udf_sla", "udf_fields"), names(request.getFields()));
        // udf_sla is built as a DynamicField rather than a plain Field.
        assertInstanceOf(DynamicField.class, request.getFieldByName("udf_sla"));
        assertEquals(List.of("subject"), names(request.getCombinedUniqueFields()));
        assertEquals(List.of("subject"), names(request.getGlobalSearchFields()));
        assertEquals("id", request.getIdentifierField().getName());
        assertEquals(List.of("WorkOrder", "WorkOrderRequester", "WorkOrderLinks", "WorkOrder_Fields"), request.getAllTables());
        assertEquals(List.of("WorkOrder", "WorkOrderRequester", "WorkOrder_Fields"), request.getAllTablesForGetOperation());
        // The table lists narrow by use: four tables overall, three for get (without
        // WorkOrderLinks), and only WorkOrder for list views.
        assertEquals(List.of("WorkOrder"), request.getAllTablesForListView());

        Entity incident = get("incident");
        assertEquals("incident_id", incident.getIdentifierField().getName());
        // incident uses incident_id as its identifier and has no id field at all.
        assertNull(incident.getFieldByName("id"));
        // incident maps subject to its own column, SUMMARY.
        assertEquals("SUMMARY", incident.getFieldByName("subject").getColumnName());
        assertNotNull(incident.getFieldByName("status"));
        // status on incident reports incident, not request, as its entity.
        assertSame(incident, incident.getFieldByName("status").getEntity());
        // A field that incident has is also found on major_incident, one level further down.
        assertNotNull(get("major_incident").getFieldByName("incident_id"));
    }

    @Test
    void operationsAreExpandedTokenizedAndInherited() {
        Entity request = get("request");
        // The list holds eight entries, with edit, delete and assign each appearing twice.
        assertEquals(List.of("edit", "delete", "close", "assign", "purge", "edit", "delete", "assign"), names(request.getOperationList()));
        // Set.copyOf keeps all eight entries, so the repeated names are Operation objects that are
        // not equal to each other.
        assertEquals(8, Set.copyOf(request.getOperationList()).size());
        assertEquals("_close", request.getOperationList().get(2).getUrlToken());
        assertEquals("close", request.getOperationName("_close"));
        assertEquals("get_list", request.getOperationName("_get_list"));
        // getOperationName maps a URL token back to its operation name, including get_list, which
        // is not in the list. An unknown token such as _unknown comes back unchanged.
        assertEquals("_unknown", request.getOperationName("_unknown"));
        assertEquals(Set.of("close"), request.getPublishedOperationMap().keySet());

        List<String> incidentOperations = names(get("incident").getOperationList());
        assertEquals(8, incidentOperations.size());
        assertTrue(incidentOperations.containsAll(List.of("escalate", "edit", "delete", "close", "assign")));
        // incident also has eight operations, including escalate but not purge, so it does not
        // simply copy request's list.
        assertFalse(incidentOperations.contains("purge"));
        assertEquals("assign", get("incident").getOperationName("_assign"));
    }

    @Test
    void hierarchyAndUsageAreRecorded() throws Exception {
        Entity request = get("request");
        // request is incident's parent, and major_incident descends from request through incident.
        // isDescendantOf works in one direction only.
        assertSame(request, get("incident").getParentEntity());
        assertTrue(get("major_incident").isDescendantOf(request));
        assertFalse(request.isDescendantOf(get("incident")));
        // getAllInherited gives descendants at every depth, not only direct children.
        assertEquals(Set.of("incident", "major_incident"), Set.copyOf(names(request.getAllInherited())));
        assertEquals(Set.of("request", "incident", "major_incident"), Set.copyOf(names(get("user").getEntitiesThatUseMe())));
        // The entities that use user and technician include request's descendants as well as
        // request itself.
        assertEquals(Set.of("request", "incident", "major_incident"), Set.copyOf(names(get("technician").getEntitiesThatUseMe())));
        assertEquals(Set.of("request", "incident", "major_incident", "task"),
                Set.copyOf(names(get("note").getEntitiesThatUseMeAsStandalone())));
        // note is used standalone by four entities, but getAllEntitiesBtw(note, request) gives
        // only request and task.
        assertEquals(Set.of("request", "task"), Set.copyOf(names(Entity.getAllEntitiesBtw(get("note"), request))));

        // A parent's standalone users include those of its children.
        load("{\"entity_name\": \"comment\", \"handler\": \"APIHandler\"}",
                "{\"entity_name\": \"reply\", \"handler\": \"APIHandler\", \"extends_all\": \"comment\"}",
                "{\"entity_name\": \"post\", \"handler\": \"APIHandler\", \"fields\": [{\"name\": \"replies\","
                        + " \"table\": \"Replies\", \"ref_entity\": \"reply\", \"collection\": true, \"standalone_crud\": true}]}");
        // post uses reply as a standalone collection and reply extends comment, so post is listed
        // for comment although post never names comment.
        assertEquals(List.of("post"), names(get("comment").getEntitiesThatUseMeAsStandalone()));
    }

    @Test
    void writeProtectionAndValidationRules() throws Exception {
        Entity request = get("request");
        // The two conditions are joined with OR in array order. Each field becomes Table.COLUMN,
        // strings are quoted and numbers are left bare.
        assertEquals("(WorkOrder.STATUS = 'closed') OR (WorkOrder.PRIORITY > 3)", request.getWriteProtectCriteria().toString());
        assertEquals(2, request.getWriteProjectCriteriaAsJSONArray().length());
        assertEquals(2, request.getWriteProtectRules("put").size());
        assertEquals(2, request.getWriteProtectRules("delete").get(0).getCriteria().getInt(0));
        // Rules are kept per operation: put has two and delete has one. The test tells rules apart
        // by the first number in their criteria arrays (2 for delete, 3 for add, 4 for default).
        assertEquals(1, request.getWriteProtectRules("delete").size());
        assertEquals(3, request.getValidationRules().get("add").get(0).getCriteria().getInt(0));
        assertEquals(4, request.getValidationRules().get("default").get(0).getCriteria().getInt(0));
        // An entity without write-protect criteria gives null, not an empty criteria.
        assertNull(get("user").getWriteProtectCriteria());
    }

    @Test
    void handlersTransformersAndListenersAreCreated() throws Exception {
        Entity request = get("request");
        APIHandler handler = request.getHandlerInstance();
        assertEquals(APIHandler.class, handler.getClass());
        // The handler is made once and cached, so a second call gives the same object.
        assertSame(handler, request.getHandlerInstance());
        assertEquals(APIHandler.class, get("user").getHandlerInstance().getClass());
        assertEquals(EntityTransformer.class, request.getTransformer().getClass());
        // request falls back to the base EntityTransformer, while user gets its own
        // UserTransformer.
        assertInstanceOf(UserTransformer.class, get("user").getTransformer());
        assertInstanceOf(AuditListener.class, request.getListeners().get(0));
        // An entity without listeners gives null, not an empty list.
        assertNull(get("user").getListeners());
        Object defaultListener = EntityMetaDataHolder.getDefaultPortal().getGlobalListeners().get(0);
        Object itListener = EntityMetaDataHolder.getHolderForPortal("it_desk").getGlobalListeners().get(0);
        assertInstanceOf(AuditListener.class, itListener);
        // Each portal makes its own global listener object, so the two lists share no instance.
        assertNotSame(defaultListener, itListener);
    }

    @Test
    void beanObjectsHoldTheEntityValues() throws Exception {
        // Known fields and transient keys such as notify are copied into the bean. An unknown key
        // such as bogus is left out.
        EntityBeanObject bean = Entity.getBeanObject("request", new JSONObject("{\"subject\": \"Printer\", \"notify\": true, \"bogus\": 1}"));
        assertInstanceOf(RequestBean.class, bean);
        assertEquals("Printer", bean.get("subject"));
        assertEquals(true, bean.get("notify"));
        assertNull(bean.get("bogus"));
        // A null JSON gives null instead of a bean.
        assertNull(get("request").getBeanObject(null));
        assertEquals(RequestBean.class, get("request").getBeanClass());
        assertNull(get("user").getBeanClass());
        // user has no bean class, yet getNewBeanObject still gives a plain EntityBeanObject.
        assertEquals(EntityBeanObject.class, get("user").getNewBeanObject().getClass());
    }

    @Test
    void generatedBeansAreNamedAfterTheEntityOrItsTemplate() throws Exception {
        // api_conf.json is written before load so that initialize reads it. It turns generated
        // beans on and declares laptop as a dynamic entity on the asset_laptop template.
        Files.writeString(tempDir.resolve("api_conf.json"), "{\"api_conf\": {\"generated_beans\": true, \"dynamic_entities\": "
                + "[{\"entity_name\": \"laptop\", \"template\": \"asset_laptop\"}]}}");
        load("{\"entity_name\": \"asset_laptop\", \"handler\": \"APIHandler\", \"is_template\": true}");
        // The generated class matches the form toCamelCase gives: asset_laptop becomes
        // AssetLaptop.
        assertEquals(AssetLaptop.class, get("asset_laptop").getBeanClass());
        // laptop has no class of its own and takes its template's bean class.
        assertInstanceOf(AssetLaptop.class, get("laptop").getNewBeanObject());
    }

    @Test
    void dynamicEntityIsMadeFromItsTemplateAndRemoved() throws Exception {
        Entity laptop = Entity.getById(1001L);
        assertTrue(laptop.isDynamicEntity());
        assertSame(get("asset_template"), ((DynamicEntity) laptop).getTemplateEntity());
        // laptop is built from asset_template and has only id and processor as fields.
        assertEquals(List.of("id", "processor"), names(laptop.getFields()));
        assertSame(laptop, Entity.getByPath("/laptops"));
        assertEquals(APIHandler.class, laptop.getHandlerInstance().getClass());
        // Removal clears the id, name and path lookups alike, as the three checks below show.
        Entity.removeDynamicEntity(laptop);
        assertNull(Entity.getById(1001L));
        assertNull(Entity.getByName("laptop"));
        assertNull(Entity.getByPath("/laptops"));
        // A failed init reaches the caller.
        assertThrows(IllegalStateException.class, () -> DynamicEntity.createDynamicEntity("laptop", "/laptops", get("asset_template"),
                "laptops", null, Map.of("Processor", new JSONObject("{\"name\": \"Processor\"}")), "fw_default", 1001L));
    }

    @Test
    void entityTypesGiveTheirClasses() {
        assertInstanceOf(SettingsEntity.class, get("technician"));
        assertEquals(Entity.EntityType.SETTINGS, get("technician").getEntityType());
        // technician is a SettingsEntity and has export turned off, unlike request.
        assertFalse(get("technician").getExportConfig().isEnabled());
        assertTrue(get("request_technician").isRelationEntity());
        assertFalse(get("request").isRelationEntity());
        assertEquals(Entity.EntityType.SUMMARY, get("note").getEntityType());
        Entity template = get("asset_template");
        assertTrue(template.isTemplate());
        assertEquals(Entity.EntityType.TEMPLATE, template.getEntityType());
        // A template has type TEMPLATE and no path of its own.
        assertNull(template.getPath());
    }

    @Test
    void portalsScopeEntitiesAndFieldsAndFallBackToDefault() {
        assertEquals(List.of("fw_default", "it_desk"), EntityMetaDataHolder.getPortals());
        assertFalse(EntityMetaDataHolder.getDefaultPortal().getEntityMap().containsKey("change"));
        // change exists only in it_desk, yet a name lookup still finds it.
        assertEquals("it_desk", get("change").getPortal());
        assertNull(get("request").getFieldByName("site"));
        // The site field is added to request only in the it_desk portal.
        assertNotNull(EntityMetaDataHolder.getHolderForPortal("it_desk").getEntityMap().get("request").getFieldByName("site"));
        // change gives its handler as a full class name, unlike incident's short APIHandler.
        assertEquals("com.calvodex.sdpod.v3api.handler.APIHandler", get("change").getHandler());
        assertNotNull(get("change").getFieldByName("id"));
        assertEquals(List.of("change"), names(get("user").getAllInherited()));
        // Links reach across portals: change counts among user's inherited entities and among
        // note's users.
        assertTrue(names(get("note").getEntitiesThatUseMe()).contains("change"));
    }

    @Test
    void relationalMappingsAreKeptInThePortalHolder() {
        Entity request = get("request");
        List<?> joins = EntityMetaDataHolder.getDefaultPortal().getEntityTableRelation(request).getUserProvidedJoins();
        assertEquals(1, joins.size());
        assertTrue(joins.get(0).toString().contains("WorkOrderRequester"));
        // Joins given in the configuration are kept per portal. request has one join to
        // WorkOrderRequester, while user has no relation entry at all.
        assertNull(EntityMetaDataHolder.getDefaultPortal().getEntityTableRelation(get("user")));
    }

    @Test
    void badEntityConfigurationsAreRefused() {
        // The format takes the entity name, then extra JSON text that follows handler. An empty
        // second argument gives a minimal entity.
        String entity = "{\"entity_name\": \"%s\", \"handler\": \"APIHandler\"%s}";
        assertThrows(IllegalArgumentException.class, () -> load(String.format(entity, "Bad-Name", "")));
        // The same name in two files is refused.
        assertThrows(IllegalArgumentException.class, () -> load(String.format(entity, "dup", ""), String.format(entity, "dup", "")));
        assertThrows(IllegalArgumentException.class, () -> load(String.format(entity, "gadget", ", \"type\": \"gadget\"")));
        RuntimeException badField = assertThrows(RuntimeException.class,
                () -> load(String.format(entity, "item", ", \"fields\": [{\"name\": \"Bad_Field\"}]")));
        // A bad field name comes back wrapped, with the IllegalArgumentException as its cause.
        assertInstanceOf(IllegalArgumentException.class, badField.getCause());
        // Two entities that extend each other give 4004 instead of looping.
        assertEquals(4004, errorCode(() -> load(String.format(entity, "first", ", \"extends\": \"second\""),
                String.format(entity, "second", ", \"extends\": \"first\""))));
    }

    @Test
    void unmakeableTransformerOrHandlerAndBadCriteriaGive4004() throws Exception {
        // note loads fine, but its transformer cannot be made, and that only surfaces as 4004 when
        // the transformer is asked for.
        assertEquals(4004, errorCode(() -> get("note").getTransformer()));
        String entity = "{\"entity_name\": \"%s\", \"handler\": \"%s\", \"fields\": [{\"name\": \"status\", \"table\": \"T\", "
                + "\"column\": \"S\"}], \"write_protect_criteria\": [{\"field\": \"%s\", \"condition\": \"%s\", \"value\": 1}]}";
        // One entity names handler Missing and a criteria field it lacks. The other uses the
        // unknown condition like.
        load(String.format(entity, "unknown_field", "Missing", "missing", "is"), String.format(entity, "unknown_condition", "APIHandler", "status", "like"));
        assertEquals(4004, errorCode(() -> get("unknown_field").getHandlerInstance()));
        assertEquals(4004, errorCode(() -> get("unknown_field").getWriteProtectCriteria()));
        // Both loads succeed, and each fault surfaces as 4004 only on first use of the handler or
        // the criteria.
        assertEquals(4004, errorCode(() -> get("unknown_condition").getWriteProtectCriteria()));
    }

    @Test
    void initializeRunsOnceInProductionAndNotAgainWithinTenSecondsInDevelopment() throws Exception {
        Files.createDirectories(tempDir.resolve("entities"));
        Files.writeString(tempDir.resolve("entities/other.json"), "{\"entity_name\": \"other\", \"handler\": \"APIHandler\"}");
        // isInitialized is still set from the before-each step, so this call reads nothing and
        // other stays unknown.
        Entity.initialize(tempDir.toString(), false, false);
        assertNull(get("other"));
        // With the second argument true, the call is still skipped this soon after the last load.
        Entity.initialize(tempDir.toString(), true, false);
        assertNull(get("other"));
        assertNotNull(get("request"));
    }
}
