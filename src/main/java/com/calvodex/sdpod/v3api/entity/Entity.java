/*
 * Loads REST entity definitions from JSON configuration files into one EntityMetaDataHolder per
 * portal, and holds each entity's parsed settings, fields, operations and usage links. initialize
 * runs a fixed pipeline under a class lock: it reads the files, keys each JSON by portal and
 * entity name, merges extends_all parents into child JSON, builds Entity objects, checks the
 * inheritance graph for cycles, then builds fields and operations in separate passes so every
 * entity's own members exist before a child copies its parent's. After that come global listeners,
 * the locator, dynamic entities and the usage links between entities. Static flags record whether
 * initialization has finished and when it last ran. Listeners, the transformer, the bean class and
 * write-protect criteria are built lazily on first use and cached on the instance.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.CriteriaBuilder;
import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityGlobalListener;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.NameResolver;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entity implements EntityFieldConstants {

    /**
     * Set on every initialize call. When true, addOperations keeps operation descriptions and
     * initGlobalListeners creates no listeners.
     */
    private static boolean isFromGeneration = false;

    private String name;                                    // Name of the Entity

    private String path;                                    // REST endpoint. Optional field.

    private List<String> paths;                             // Other REST endpoints for this entity. Optional field.

    private String handler;                               // Each entity is handled using this handler

    private String personalityName = null;              // Name of the personality for the entity. By default, this will be null.

    private String listviewPersonalityName;             // Name of the list view personality. Falls back to personalityName when null.

    private boolean sysLogEnabled;                      // Default value is false.

    private String sysLogModule;                        // If sysLog is enabled, then sysLog is made based on this module name.

    private List<String> listenerClasses;               // If listenerClass is defined, the specified class will be used as listener for all operations on this entity.

    /**
     * Built from listenerClasses by getListeners with double-checked locking; volatile so a thread
     * that sees the field non-null also sees the list assigned to it.
     */
    private volatile List<EntityListener> listeners;

    private String beanName = null;                     // Bean class name, looked up in the "bean" package

    private String cacheSegment;                        // The segment name that will be used as key to store the cache entry. Optional field.

    private String cacheKey;                            // Key used to cache this entity. Optional field.

    private List<Field> combinedUniqueFields;          // List of Fields which are to be unique between them

    private String attachmentModuleName = null;         // Name of the attachment Module. Optional field.

    private String transformerClass;                                // Class name of the EntityTransformer used for this entity

    private EntityTransformer transformer;

    private String licToCheck = null;                   // License name to check for this entity. Optional field.

    private String entityGroup = null;                  // If this entity belongs to a group, specify the group name. This field is used to group similar entities.

    private String historyField = null;                 // field storing the history for this entity. Optional field.

    private String historyDiffField = null;             // field storing the history before and after values for this entity. Optional field.

    private String historyTable = null;                 // table name storing the history for this entity. Optional field.

    private String historyDiffTable = null;             // table name storing the history before and after values for this entity. Optional field.

    private String historyFKCol = null;                 // In the case of relationship tables, we need to manually mention the FK column to avoid auto-detection errors

    private boolean logSubEntityHistory = true;         // In the case of relationship tables, it is needed to disable sub-entity logs when the parent will be logging it

    private boolean fieldNameInHistoryDiff;

    private boolean publishAPI = false;

    private boolean cacheable = false;              //If true, API responses are cached

    /**
     * Keyed by field name in insertion order. A later field with the same name replaces the
     * earlier one here, while the fields list keeps both.
     */
    private Map<String, Field> fieldNameMap = new LinkedHashMap<>();

    /**
     * initFields replaces this with an unmodifiable view after loadFieldMetaData has run, so no
     * field can be added through addField after that point.
     */
    private List<Field> fields = new ArrayList<>();

    /**
     * Filled from the "unique" array and extended with the parent's names in inheritFields;
     * loadFieldMetaData then turns it into combinedUniqueFields.
     */
    private Set<String> combinedUniqueFieldNames;      // Names of the fields configured as combined unique

    /**
     * Cached by getIdentifierField as the first identifier field in list order; a null result is
     * not cached and is searched for again on the next call.
     */
    private Field idField;

    private List<String> allTables;                         // Contains the list of names of the table to which the fields of this entity are mapped

    /**
     * Same as allTables minus the tables of fields that reference another entity as a collection.
     */
    private List<String> allTablesForGetOperation;

    /**
     * Tables of fields that are shown in list view by default.
     */
    private List<String> allListViewTables;

    private List<String> entitiesThatUseMe;         //contains names of entities that refer to this Entity.

    /**
     * Holds names, not objects; the linked set keeps first-seen order and drops repeats.
     * generateForParentEntities adds to it and generateForChildEntities rewrites it.
     */
    private Set<String> entitiesThatUseMeAsStandalone = new LinkedHashSet<>();

    boolean isrelationEntity;
    /**
     * Raw write_protect_criteria array, kept so the Criteria below can be built on first request.
     */
    private JSONArray writeProtectCrit = null;
    /**
     * Built and cached by getWriteProtectCriteria.
     */
    private Criteria writeProtectCriteria = null;

    private List<WorkFlow> workFlows = null;
    /**
     * Copy of the configured operations array, with bulk and id or no-id variants appended by
     * loadEntity and parent operation JSON appended by inheritOperations.
     */
    protected JSONArray operations = null;
    /**
     * Filled in step with operationJSONMap by addOperations, one Operation per JSON object in
     * operations.
     */
    protected List<Operation> operationList = null;
    /**
     * Maps a URL token, which is the operation name with a leading underscore, back to the
     * operation name.
     */
    protected Map<String, String> urlTokenVsOperationNameMap = null;
    private String pluralName = null;
    /**
     * Set from "extends" or "extends_all"; when both are given, extends_all is read later and
     * wins.
     */
    protected String parentEntityName = null;
    /**
     * Collected only on a root entity: addToInherited passes each call up the parent chain to the
     * entity that has no parent.
     */
    private Collection<Entity> inherited = null;
    /**
     * Guards make inheritFields and inheritOperations run once per entity even though a child also
     * calls them on its parent first.
     */
    private boolean fieldsInherited = false;
    private boolean operationsInherited = false;
    private boolean etagEnabled;
    private JSONArray writeProtectRulesJSON = null;

    /**
     * Keyed by "put" and "delete"; a rule with no operation key is placed in both lists.
     */
    private Map<String, List<Rule>> writeProtectRules = null;

    private boolean doFieldsAuthorization = false;

    private JSONArray validationRulesJSON = null;

    /**
     * Keyed by the operation names listed in a rule's "on" array, or "default" when the rule has
     * no "on".
     */
    private Map<String, List<Rule>> validationRules = null;

    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());

    /**
     * Default validator; entity_group "admin" switches it in initializeEntity, and an explicit
     * "validator" key read later in loadEntity overrides both.
     */
    private String validatorClass = "DefaultEntityValidator";

    /**
     * Field name to field JSON, rebuilt by addfields and cleared by initFields after the field
     * passes unless the entity is a template.
     */
    private Map<String, JSONObject> fieldJsonMap = null;

    /**
     * Lets a child's inheritOperations copy the exact JSON object behind each parent Operation.
     */
    protected Map<Operation, JSONObject> operationJSONMap = new HashMap<>();

    private String portal = null;

    private List<TupleProperty> tuplePropertyList = null;

    /**
     * Stays null until the first field marked for global search is added.
     */
    private List<Field> globalSearchFields;

    boolean isTemplate = false;

    /**
     * Full entity configuration; initialize drops it afterwards for entities that retainEntityJson
     * does not keep.
     */
    JSONObject entityJson = null;

    /**
     * Null unless transient_keys is a non-empty array.
     */
    private List<String> transientKeys = null;

    private JSONArray fieldJSONArray = null;

    /**
     * An i18n key, resolved to text by getDisplayValue.
     */
    private String displayKey;

    /**
     * True only when extends_all is given; only then are operations inherited and the static
     * getParentEntity walks past this entity.
     */
    private boolean extendAll = false;

    private EntityType entityType = EntityType.DEFAULT;

    private boolean canBeanExtendParent = true;

    /**
     * Both parts come from default_sort_field in the form "field|order".
     */
    protected String defaultSortField = null;

    protected SDPAPIConstants.SortOrder defaultSortOrder = null;

    /**
     * Per-name overrides that getErrorCode consults before its built-in defaults.
     */
    private Map<String, Integer> errorCodes = new HashMap<>();

    protected boolean hasReportConfig = false;

    private boolean useNewCriteriaImpl = false;

    /**
     * Passed to APIFrameworkUtil.inheritJSON when an extends_all child's JSON is merged with its
     * parent's JSON in inheritProperties.
     */
    public static final List<String> EXCLUDE_KEY_LIST = Arrays.asList("entity_name","path","paths","fields",
            "operations","publish_api","portals");

    /**
     * Set once generateForChildEntities has run for this entity, so a parent's walk does not redo
     * a child already done.
     */
    private boolean isGenerated = false;

    /**
     * Created with a reference to this entity; loadEntity sets its flags from the "export" object.
     */
    private EntityExportConfig exportConfig = new EntityExportConfig(this);

    private boolean udfNameInEndpoint = false;

    private boolean blendedFields;

    private boolean selectColumnsOnGet;

    private boolean disableRelationshipField;

    /**
     * Sets only these five values; everything else is filled in afterwards by initializeEntity and
     * loadEntity.
     */
    public Entity(String name, String path, String handler, String personalityName, List<String> listenerClasses) {
        this.name = name;
        this.path = path;
        this.handler = handler;
        this.listenerClasses = listenerClasses;
        this.personalityName = personalityName;
    }

    /**
     * Volatile so the unlocked production check at the start of initialize sees the value written
     * inside the lock by another thread.
     */
    public static volatile boolean isInitialized = false;

    /**
     * Updated only when a run completes; development builds use it to skip repeated runs.
     */
    private static long lastInitTime = 0;

    private static boolean isBeanGenerationEnabled = false;

    /**
     * Calls must follow the order below: each pass reads state the passes before it have written
     * into every entity of every portal.
     */
    public static void initialize(String confDirStr, boolean developmentBuild, boolean fromGeneration) throws Exception {
        isFromGeneration = fromGeneration;

        // No need to initialize in production if entities are already initialized
        if (!developmentBuild && isInitialized) {
            // Production fast path: once initialized, later calls return without taking the lock.
            return;
        }

        synchronized (Entity.class) {
            // Double locking for added caution.
            if (!developmentBuild && isInitialized) {
                return;
            }
            // Development builds skip a run that starts within 10000 ms of the last finished one;
            // a call 4000 ms after the last run returns here, one 12000 ms after goes on.
            if (developmentBuild && System.currentTimeMillis() - lastInitTime < 10000) {
                LOGGER.info("===Not initializing entities#===");
                return;
            }
            // Stays false for the whole rebuild, which makes loadFieldMetaData skip usage
            // registration so that loadEntitiesThatUseMe can do it once at the end.
            isInitialized = false;
            LOGGER.info("====Going to initialize entities===");
            APIFrameworkUtil.initConfiguration(confDirStr);
            String entityConf = APIConfiguration.getConfFolder();
            isBeanGenerationEnabled = APIConfiguration.isGeneratedBeansAvailable();
            File confDir = new File(confDirStr + File.separator + entityConf);
            List<String> portals = ApiInterfaceUtil.getApiInterfaceImpl().getPortals();
            // Holders must exist before readFiles, because loadEntityJSONs asks
            // EntityMetaDataHolder for the portal list.
            EntityMetaDataHolder.init(portals);
            // One empty map per portal up front, so loadEntityJSONs can put into the map of any
            // listed portal without a null check.
            Map<String, Map<String, JSONObject>> portalVsEntityJSONMap = new HashMap<>();
            for (String portal : portals) {
                portalVsEntityJSONMap.put(portal, new HashMap<>());
            }
            readFiles(confDir, portalVsEntityJSONMap);
            initializeEntities(portalVsEntityJSONMap);
            // Needs parentEntityName from loadEntity, and runs before initFields so a cycle stops
            // initialization before the recursive inheritFields and inheritOperations calls.
            buildEntityHierarchy();
            initFields();
            initOperations();
            // Receives fromGeneration, so no global listener instances are created during file
            // generation.
            initGlobalListeners(fromGeneration);

            EntityLocator.init();
            ApiInterfaceUtil.getApiInterfaceImpl().initDynamicEntities();
            // Runs after initDynamicEntities, over whatever entities the holders contain at that
            // point, and ends with the child walk the initFields comment refers to.
            loadEntitiesThatUseMe();
            PortalInitializer.initialize(confDirStr,developmentBuild,fromGeneration);

            for(String portal : portals) {
                EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
                Set<Map.Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
                for (Map.Entry<String, Entity> entry : entrySet) {
                    Entity entity = entry.getValue();
                    // Entity JSON survives only where retainEntityJson says so; a dropped one can
                    // no longer be copied through getEntityJson.
                    if (!ApiInterfaceUtil.getApiInterfaceImpl().retainEntityJson(entity)) {
                        entity.entityJson = null;
                    }
                }
            }
            // An exception anywhere above leaves isInitialized false and the previous timestamp
            // unchanged, so the next call tries again.
            lastInitTime = System.currentTimeMillis();
            isInitialized = true;
        }
    }

    /**
     * Depth-first walk that loads only ".json" files and logs everything else. File.listFiles
     * gives no fixed order, so the file reported in a duplicate-name error can vary.
     */
    private static void readFiles(File file, Map<String, Map<String, JSONObject>> entityJSONMap)throws Exception{
        if (file != null) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    readFiles(child, entityJSONMap);
                }
            } else if (file.getName().endsWith(".json")) {
                LOGGER.log(Level.INFO, "Going to load entity file : {0}", file.getName());
                loadEntityJSONs(file, entityJSONMap);
                LOGGER.log(Level.INFO, "Loaded entity file : {0}", file.getName());
            } else {
                LOGGER.log(Level.INFO, "Dropping since unknown file format : {0}", file.getName());
            }
        }
    }

    /**
     * The same JSONObject instance goes into the map of every allowed portal, so later in-place
     * edits such as inheritProperties' "inherited" marker affect all of those portals.
     */
    private static void loadEntityJSONs(File file, Map<String, Map<String, JSONObject>> portalVsEntityJSONMap)throws Exception {
        JSONObject entityJson = APIFrameworkUtil.getJSONObjectFromFile(file);
        Scope scope = Scope.getScopeObject(entityJson);
        List<String> allowedPortals = scope.getAllowedPortalsList();
        List<String> portals = EntityMetaDataHolder.getPortals();
        // Removed once here, before the object is shared across portals.
        entityJson.remove("description");
        for(String portal: portals) {
            String portalShortName = ApiInterfaceUtil.getApiInterfaceImpl().getPortalShortName(portal);
            // Scope lists portals by short name, so each portal name is converted before the
            // check.
            if (allowedPortals.contains(portalShortName)) {
                String name = entityJson.getString("entity_name");
                // The map is keyed by name, so a second file of the same name is refused here.
                if (portalVsEntityJSONMap.get(portal).put(name, entityJson) != null) {
                    throw new IllegalArgumentException("Duplicate entity defined:" + name);
                }
            }
        }
    }

    /**
     * Creates one instance of every configured global listener class for each portal, loaded from
     * the listener package.
     */
    private static void initGlobalListeners(boolean fromGeneration) throws Exception {
        if(fromGeneration) {    // Listeners should not be initialized when files are generated
            return;
        }
        JSONObject conf = APIConfiguration.getConfigObject();
        if(conf!=null && conf.has("api_conf")) {
            JSONArray globalListeners = conf.optJSONObject("api_conf").optJSONArray("global_listeners");
            if(globalListeners != null && globalListeners.length() > 0){
                int len = globalListeners.length();
                for(int i = 0; i < len; i++){
                    List<String> portals = EntityMetaDataHolder.getPortals();
                    for(String portal : portals) {
                        // A fresh instance per portal, so portals never share a listener object.
                        EntityGlobalListener listener = (EntityGlobalListener) Class.forName("com.calvodex.sdpod.v3api.listener."+globalListeners.getString(i)).newInstance();
                        EntityMetaDataHolder.getHolderForPortal(portal).addToGlobalListeners(listener);
                    }
                }
            }
        }
    }

    private static void initializeEntities(Map<String, Map<String, JSONObject>> portalVsEntityJSONMap)throws Exception {
        Set<String> portals = portalVsEntityJSONMap.keySet();
        for(String portal : portals){
            Map<String, JSONObject> entityJSONMap = portalVsEntityJSONMap.get(portal);
            // Fallback map for extends_all parents; it is null if "fw_default" is not among the
            // portals.
            Map<String, JSONObject> defaultEntityJSONMap = portalVsEntityJSONMap.get("fw_default");
            for(Map.Entry<String, JSONObject> entityJSONEntry : entityJSONMap.entrySet()) {
                // The maps are HashMaps, so a child may come before its parent; inheritProperties
                // recurses into the parent for that reason.
                inheritProperties(entityJSONEntry.getValue(),entityJSONMap,defaultEntityJSONMap);
                JSONObject entityJSON = entityJSONEntry.getValue();
                EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
                initializeEntity(null, entityJSON, holder, portal);
            }
        }

    }

    /**
     * Merges an extends_all parent's JSON into the child's, parent chain first. Example: c
     * extends_all b, b extends_all a; the call on c recurses to b, then to a (which has no
     * extends_all and returns), then merges a into b and marks b, then merges b into c. The
     * "inherited" marker stops a second merge, including from another portal that holds the same
     * object.
     */
    private static void inheritProperties(JSONObject entityJSON,Map<String, JSONObject> jsonMap, Map<String, JSONObject> defaultJsonMap) {
        String inherited = "inherited";
        if(entityJSON != null && entityJSON.has("extends_all") && !entityJSON.has(inherited)){
            String parentEntityName = entityJSON.getString("extends_all");
            JSONObject parentEntityJSON = jsonMap.get(parentEntityName);
            // The parent is looked up in the same portal first, then among the fw_default
            // definitions.
            if(parentEntityName != null && parentEntityJSON == null){
                parentEntityJSON = defaultJsonMap.get(parentEntityName);
            }
            inheritProperties(parentEntityJSON,jsonMap,defaultJsonMap);
            // With no parent found, nothing is merged and the child stays unmarked, so a later
            // call tries again.
            if(parentEntityJSON == null){
                // Parent entity JSON not found
                return;
            }
            APIFrameworkUtil.inheritJSON(entityJSON,parentEntityJSON,EXCLUDE_KEY_LIST);
            entityJSON.put(inherited,true);
        }
    }


    /**
     * entity is null when loading from files and an existing object when a dynamic entity is
     * re-initialized; in that case only its handler, path, personality and listeners are replaced.
     */
    private static void initializeEntity(Entity entity, JSONObject entityJson, EntityMetaDataHolder holder, String portal) throws Exception {
        String name = entityJson.getString("entity_name");

        // This should contain lower case ALPHABETS, NUMBERS & UNDERSCORE '_'
        if (!NAMING_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Incorrect Entity Name: "+ name +". Entity Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
        }
        String path = null;
        if (entityJson.has("path")) {
            path = entityJson.getString("path");
        }
        String handler = entityJson.getString("handler");
        String personalityName = null;
        if (entityJson.has("personality")) {
            personalityName = entityJson.getString("personality");
        }
        List<String> listenerClasses = null;
        if (entityJson.has("listeners")) {
            listenerClasses = new ArrayList<>();
            JSONArray listenersArr = entityJson.getJSONArray("listeners");
            int lisLen = listenersArr.length();
            for (int i = 0; i < lisLen; i++) {
                // Listener names are stored fully qualified under the base directory's listener
                // package, ready for Class.forName in getListeners.
                String className = String.join(".", APIConfiguration.getBaseDirectory(), "listener", listenersArr.getString(i));
                listenerClasses.add(className);
            }
        }

        String type = entityJson.optString("type");
        // is_template wins over "type"; an unknown type string makes EntityType.valueOf throw
        // IllegalArgumentException.
        EntityType entityType = entityJson.optBoolean("is_template")
                ? EntityType.TEMPLATE
                : getEntityType(type);

        // The EntityType decides the concrete class, such as SettingsEntity or
        // ManyToManyRelationship.
        if(entity == null) {
            entity =  entityType.getEntityInstance(name, path, handler, personalityName, listenerClasses, entityJson);
        } else {
            entity.path = path;
            entity.handler = handler;
            entity.personalityName = personalityName;
            entity.listenerClasses = listenerClasses;
        }

        // portal takes part in equals and hashCode, so it is set before the entity is put into any
        // holder map.
        entity.portal = portal;
        entity.setEntityType(entityType);

        // A name may appear once per portal holder; initDynamicEntity removes the old entry first
        // so that re-initialization passes this check.
        if (holder.getEntityMap().containsKey(name)) {
            throw new IllegalArgumentException("Duplicate entity defined:" + name);
        } else {
            holder.addToEntityNameMap(entity);
        }

        if (path != null) {
            holder.addToEntityPathMap(path, entity);
        }

        // Every alternative path is registered in the same path map as the main path.
        if (entityJson.has("paths")) {
            JSONArray pathsArr = entityJson.getJSONArray("paths");
            entity.paths = new ArrayList<>();
            int pathsLen = pathsArr.length();
            for (int i = 0; i < pathsLen; i++) {
                String pathStr = pathsArr.getString(i);
                entity.paths.add(pathStr);
                holder.addToEntityPathMap(pathStr, entity);
            }
        }

        if (entityJson.has("entity_group")) {
            entity.entityGroup = entityJson.getString("entity_group").toLowerCase();
            holder.addEntityToGroup(entity.entityGroup, entity.name);
            // May still be replaced by a "validator" key in loadEntity.
            if ("admin".equals(entity.entityGroup)) {
                entity.validatorClass = "AdminEntityValidator";
            }
        }

        entity.isTemplate = entityJson.optBoolean("is_template");

        if (entity.isTemplate) {
            entity.entityJson = entityJson;
        }

        try {
            // Each mapping pairs base_cols with ref_cols by position and builds one Join; all
            // joins go into one EntityTableRelation for the entity.
            if(entityJson.has("relational_mapping")) {
                JSONArray relationalMappings = entityJson.optJSONArray("relational_mapping");
                if(!JSONObject.NULL.equals(relationalMappings)) {
                    EntityTableRelation entityTableRelation = new EntityTableRelation();
                    for(int i=0; i<relationalMappings.length(); i++) {
                        JSONObject joinJson = relationalMappings.getJSONObject(i);
                        String baseTable = joinJson.getString("base_table");
                        String refTable = joinJson.getString("ref_table");
                        JSONArray baseColsAsArray = joinJson.getJSONArray("base_cols");
                        JSONArray refColsAsArray = joinJson.getJSONArray("ref_cols");
                        String[] baseCols = new String[baseColsAsArray.length()];
                        // Sized from base_cols, so ref_cols must have at least as many entries or
                        // getString throws.
                        String[] refCols = new String[baseCols.length];
                        for(int j=0;j<baseColsAsArray.length();j++) {
                            baseCols[j] = baseColsAsArray.getString(j);
                            refCols[j] = refColsAsArray.getString(j);
                        }
                        // Passed straight to the Join constructor as its join type.
                        int joinType = joinJson.getInt("join_type");
                        Join join = new Join(baseTable,refTable,baseCols,refCols,joinType);
                        entityTableRelation.setUserProvidedJoin(join);
                    }
                    holder.setEntityTableRelations(entity, entityTableRelation);
                }
            }
        } catch(NoClassDefFoundError e) {
            //ignore
        }
        loadEntity(entity, entityJson);
    }

    /**
     * Copies optional configuration keys into the entity's fields; a key that is absent leaves the
     * field at its default.
     */
    private static void loadEntity(Entity entity, JSONObject entityJson) {
        if (entityJson.has("syslog_module")) {
            String sysLogModule = entityJson.getString("syslog_module");
            entity.sysLogEnabled = true;
            entity.sysLogModule = sysLogModule;
        }

        if (entityJson.has("bean")) {
            // Only the trimmed class name is stored; getBeanClass prefixes it with the bean
            // package.
            String beanName = entityJson.getString("bean").trim();
            entity.beanName = beanName;
        }

        // Split at the first dot: "seg.key.x" gives segment "seg" and key "key.x". A dot at index
        // 0, as in ".abc", keeps the whole string as key with no segment.
        if (entityJson.has("cache_key")) {
            String cacheName = entityJson.getString("cache_key");
            int indexOfDot = cacheName.indexOf('.');
            if (indexOfDot > 0) {
                entity.cacheSegment = cacheName.substring(0, indexOfDot);
                entity.cacheKey = cacheName.substring(indexOfDot + 1);
            } else {
                entity.cacheKey = cacheName;
            }
        }

        if (entityJson.has("attachment_module")) {
            entity.attachmentModuleName = entityJson.getString("attachment_module");
        }

        if (entityJson.has("workflow")) {
            entity.workFlows = StaticWorkFlow.getWorkFlowsFromConfig(entityJson.optJSONArray("workflow"));
        }

        entity.fieldJSONArray = entityJson.optJSONArray("fields");
        // An absent "fields" becomes an empty array, so addfields adds nothing without a null
        // check.
        entity.fieldJSONArray = entity.fieldJSONArray == null ? new JSONArray() : entity.fieldJSONArray;

        if (entityJson.has("unique")) {
            JSONArray arr = entityJson.getJSONArray("unique");
            int len = arr.length();
            entity.combinedUniqueFieldNames = new HashSet<>();
            for (int i = 0; i < len; i++) {
                String fName = arr.getString(i);
                entity.combinedUniqueFieldNames.add(fName);
            }
        }

        // Each entry maps a name to an integer code; a repeated name keeps the last value.
        if(entityJson.has("error_codes")){
            JSONArray arr = entityJson.getJSONArray("error_codes");
            for(int i = 0; i<arr.length(); i++){
                JSONObject errorCodeObject = arr.getJSONObject(i);
                entity.errorCodes.put(errorCodeObject.getString("name"),errorCodeObject.getInt("error_code"));
            }
        }

        if (entityJson.has("write_protect_criteria")) {
            entity.writeProtectCrit = entityJson.getJSONArray("write_protect_criteria");
        }

        // Lists are created only for a non-empty array. A rule whose operation is neither "put"
        // nor "delete" is parsed but placed in no list.
        if (entityJson.has("write_protect_rules")) {
            entity.writeProtectRulesJSON = entityJson.optJSONArray("write_protect_rules");
            int len = entity.writeProtectRulesJSON.length();
            if (len > 0) {
                entity.writeProtectRules = new HashMap<>();
                entity.writeProtectRules.put("delete", new ArrayList<>());
                entity.writeProtectRules.put("put", new ArrayList<>());
            }
            for (int i = 0; i < len; i++) {
                JSONObject ruleJSON = (JSONObject) entity.writeProtectRulesJSON.get(i);
                Rule rule = RuleParser.getRule(ruleJSON);
                if (ruleJSON.has("operation")) {
                    if (ruleJSON.get("operation").toString().equals("put")) {
                        entity.writeProtectRules.get("put").add(rule);
                    } else if (ruleJSON.get("operation").toString().equals("delete")) {
                        entity.writeProtectRules.get("delete").add(rule);
                    }
                } else {
                    entity.writeProtectRules.get("put").add(rule);
                    entity.writeProtectRules.get("delete").add(rule);
                }
            }
        }

        if (entityJson.has("validation_rules")) {
            entity.validationRulesJSON = entityJson.optJSONArray("validation_rules");
            if (entity.validationRulesJSON.length() > 0) {
                entity.validationRules = new HashMap<>();
            }
            // The "default" list exists whenever there is at least one rule, so rules without "on"
            // always have a list to go to.
            if (entity.validationRules != null && !entity.validationRules.containsKey("default"))
                entity.validationRules.put("default", new LinkedList<>());

            for (int i = 0; i < entity.validationRulesJSON.length(); i++) {
                JSONObject ruleJSON = (JSONObject) entity.validationRulesJSON.get(i);
                Rule rule = RuleParser.getRule(ruleJSON);
                // A rule with "on": ["post", "put"] is added to both the "post" and the "put"
                // lists, each created on first use.
                if (ruleJSON.has("on")) {
                    JSONArray operations = ruleJSON.optJSONArray("on");
                    for (Object oper : operations) {
                        if (!entity.validationRules.containsKey(oper.toString()))
                            entity.validationRules.put(oper.toString(), new LinkedList<>());
                        entity.validationRules.get(oper.toString()).add(rule);
                    }
                } else {
                    entity.validationRules.get("default").add(rule);
                }
            }
        }


        // A short name like "Foo" resolves to the base directory's transformer package; a name
        // starting with "com." is used as given.
        if (entityJson.has("transformer")) {
            entity.transformerClass = entityJson.getString("transformer");
            if (!entity.transformerClass.startsWith("com.")) {
                entity.transformerClass = String.join(".",APIConfiguration.getBaseDirectory(),"transformer",entity.transformerClass);
            }
        } else {
            // Without a transformer key, the v3api.transformer.impl system property is used,
            // falling back to EntityTransformer itself.
            entity.transformerClass = System.getProperty("v3api.transformer.impl", "com.calvodex.sdpod.v3api.handler.EntityTransformer");
        }

        if (entityJson.has("listview_personality")) {
            entity.listviewPersonalityName = entityJson.getString("listview_personality");
        }

        // All other history keys are read only when history_table is present; isHistoryNeeded
        // depends on it alone.
        if (entityJson.has("history_table")) {
            entity.historyTable = entityJson.getString("history_table");
            if (entityJson.has("history_field")) {
                entity.historyField = entityJson.getString("history_field");
            }
            if (entityJson.has("history_diff_field")) {
                entity.historyDiffField = entityJson.getString("history_diff_field");
            }
            if (entityJson.has("history_diff_table")) {
                entity.historyDiffTable = entityJson.getString("history_diff_table");
            }
            if (entityJson.has("history_fkcolumn")) {
                entity.historyFKCol = entityJson.getString("history_fkcolumn");
            }
            if (entityJson.has("log_subentity_history")) {
                // Absent means true, so sub-entity history is logged unless switched off.
                entity.logSubEntityHistory = Boolean.parseBoolean(entityJson.getString("log_subentity_history"));
            }
        }

        if (entityJson.has("fieldname_in_historydiff")) {
            entity.fieldNameInHistoryDiff = entityJson.optBoolean("fieldname_in_historydiff");
        }

        if (entityJson.has("license_to_check")) {
            entity.licToCheck = entityJson.getString("license_to_check");
        }
        //Incoming operations should not make any modification
        JSONArray operations = entityJson.isNull("operations") ? new JSONArray() : new JSONArray(entityJson.getJSONArray("operations").toString());
        // length() is read each pass, so appended copies are visited too and cannot expand again.
        // {name:"approve", bulk:true} (not a default operation) becomes without_id true plus an
        // appended copy with without_id false. {name:"edit"} becomes without_id false plus a copy
        // with without_id true.
        for (int i = 0; i < operations.length(); i++) {
            JSONObject operationJSON = operations.getJSONObject(i);
            String operationName = operationJSON.optString("name").toLowerCase();
            if (operationJSON.optBoolean("bulk") && !Operation.DEFAULT_OPERATIONS.contains(operationName)) {
                operationJSON.put("without_id", true);
                JSONObject json = new JSONObject(operationJSON.toString());
                json.remove("bulk");
                json.put("without_id", false);
                operations.put(json);
            }
            if (!operationJSON.optBoolean("without_id") && ("edit".equals(operationName) || "delete".equals(operationName))) {
                operationJSON.put("without_id", false);
                JSONObject json = new JSONObject(operationJSON.toString());
                json.put("without_id", true);
                operations.put(json);
            }
        }
        // isNull is also true for a missing key, so an entity without operations gets an empty
        // array here.
        entity.operations = operations;

        if (entityJson.has("publish_api")) {
            entity.publishAPI = entityJson.optBoolean("publish_api");
        }

        if (entityJson.has("plural_name")) {
            entity.pluralName = entityJson.optString("plural_name");
        }

        if (entityJson.has("extends")) {
            entity.parentEntityName = entityJson.optString("extends");
        }

        // extends_all replaces any "extends" value read just above and also turns on operation
        // inheritance.
        if (entityJson.has("extends_all")) {
            entity.parentEntityName = entityJson.optString("extends_all");
            entity.extendAll = true;
        }

        if(entityJson.has("etag")) {
            entity.etagEnabled = entityJson.optBoolean("etag");
        }

        if(entityJson.has("cacheable")) {
            entity.cacheable = entityJson.optBoolean("cacheable");
        }

        if(entityJson.has("validator")) {
            entity.validatorClass = entityJson.optString("validator");
        }

        if(entityJson.has("tuple_properties")) {
            Object tupleProperties = entityJson.get("tuple_properties");
            entity.tuplePropertyList = TupleProperty.parse(tupleProperties);
        }

        if(entityJson.has("transient_keys")) {
            JSONArray transientKeysArray = entityJson.optJSONArray("transient_keys");
            if(transientKeysArray != null && transientKeysArray.length() > 0) {
                entity.transientKeys = new ArrayList<>();
                transientKeysArray.forEach(key -> entity.transientKeys.add((String) key));
            }
        }

        if(entityJson.has("display_key")) {
            entity.displayKey = entityJson.getString("display_key");
        }

        if (entityJson.has("do_fields_authorization")) {
            entity.doFieldsAuthorization = entityJson.optBoolean("do_fields_authorization");
        }

        if (entityJson.has("can_bean_extend_parent")) {
            entity.canBeanExtendParent = entityJson.getBoolean("can_bean_extend_parent");
        }

        if(entityJson.has("default_sort_field")) {
            // "created_time|desc" gives field created_time with DESC; with no "|" or any order
            // other than "asc" or "desc", the order stays null.
            String[] defaultSort=entityJson.getString("default_sort_field").split("\\|");
            entity.defaultSortField=defaultSort[0];
            if(defaultSort.length==2) {
                if("asc".equals(defaultSort[1])) {
                    entity.defaultSortOrder= SDPAPIConstants.SortOrder.ASC;
                }
                else if("desc".equals(defaultSort[1])) {
                    entity.defaultSortOrder= SDPAPIConstants.SortOrder.DESC;
                }
            }
        }

        entity.useNewCriteriaImpl = entityJson.optBoolean("new_criteria_impl");
        // Stored for every entity here; initialize decides afterwards which entities keep it.
        entity.entityJson = entityJson;

        if (entityJson.has("export")) {
            JSONObject exportJSON = entityJson.getJSONObject("export");
            if (exportJSON.has("enable")) {
                entity.exportConfig.setEnabled(exportJSON.getBoolean("enable"));
            }
            if (exportJSON.has("partial_data")) {
                entity.exportConfig.setPartialDataEnabled(exportJSON.getBoolean("partial_data"));
            }
            if (exportJSON.has("partition_date_field")) {
                entity.exportConfig.setPartitionDateFieldName(exportJSON.getString("partition_date_field"));
            }
        }

        if (entityJson.has("udf_name_in_endpoint")) {
            entity.udfNameInEndpoint = entityJson.getBoolean("udf_name_in_endpoint");
        }
        // optBoolean yields false when these keys are absent.
        entity.blendedFields = entityJson.optBoolean("blended_fields");
        entity.selectColumnsOnGet = entityJson.optBoolean("select_columns_on_get");
        entity.disableRelationshipField = entityJson.optBoolean("disable_relationship_field");
    }


    /**
     * Runs per portal in separate passes over all entities. Every entity's own fields must exist
     * before any child inherits from a parent. Metadata and the table lists need the merged
     * fields. The field JSON is still needed until the last pass, and is kept afterwards only for
     * templates, which dynamic entities copy. The child walk needs all standalone links, so it runs
     * at the end of loadEntitiesThatUseMe.
     */
    private static void initFields() {
        List<String> portals = EntityMetaDataHolder.getPortals();
        for(String portal : portals) {
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            Set<Map.Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
            for(Map.Entry<String,Entity> entry : entrySet){
                Entity entity = entry.getValue();
                // First pass: each entity's own fields, before any entity copies a parent's.
                addfields(entity, portal);
            }
            for(Map.Entry<String, Entity> entry : entrySet){
                Entity entity = entry.getValue();
                inheritFields(entity, portal);
            }

            for (Map.Entry<String, Entity> entry : entrySet) {
                Entity entity = entry.getValue();
                loadFieldMetaData(entity);
                // Wrapping happens only once the metadata pass has used the list.
                entity.fields = Collections.unmodifiableList(entity.fields);
            }

            for (Map.Entry<String, Entity> entry : entrySet) {
                if(!entry.getValue().isTemplate){
                    // Non-template entities no longer need the raw field JSON once the passes are
                    // done.
                    entry.getValue().fieldJsonMap = null;
                    entry.getValue().fieldJSONArray = null;
                }
            }
        }
    }

    /**
     * Resets fieldJsonMap first, so it holds only this entity's own field JSON plus any
     * translation helper fields.
     */
    private static void addfields(Entity entity ,String portal) {
        JSONArray fieldJSONArr = entity.fieldJSONArray;
        entity.fieldJsonMap = new HashMap<>();
        entity.addFields(fieldJSONArr, portal);
    }

    private static void inheritFields(Entity entity, String portal) {
        entity.inheritFields(portal);
    }

    /**
     * Builds the table lists from fieldNameMap in field order, dropping repeated tables. Example:
     * field a on T1, b a collection reference on T2, c a standalone collection on T3 give
     * allTables [T1, T2] and get-operation tables [T1].
     */
    private static void loadFieldMetaData(Entity entity) {
        List<String> allTables = new ArrayList<>();

        List<String> tablesForGetOperation = new ArrayList<>();

        List<String> listViewTables = new ArrayList<>();

        // A configured name with no matching field puts null into combinedUniqueFields.
        if(entity.combinedUniqueFieldNames != null) {
            entity.combinedUniqueFields = new ArrayList<>();
            for(String fieldName : entity.combinedUniqueFieldNames) {
                entity.combinedUniqueFields.add(entity.getFieldByName(fieldName));
            }
        }

        for (Field field : entity.fieldNameMap.values()) {
            // Standalone collection fields add no table to either list.
            if (field.getTableName() != null && !(field.isStandaloneCRUD() && field.isCollection())) {

                if (!allTables.contains(field.getTableName())) {
                    allTables.add(field.getTableName());
                }
                if (field.getRefEntityName() == null || !field.isCollection()) {
                    if (!tablesForGetOperation.contains(field.getTableName())) {
                        tablesForGetOperation.add(field.getTableName());
                    }
                }
            }
            if (field.isDefaultFieldInListView() && field.isFieldForListView()) {
                if (!listViewTables.contains(field.getTableName())) {
                    listViewTables.add(field.getTableName());
                }
            }
            if (field.getRefEntityName() != null) {
                String refEntityName = field.getRefEntityName();
                // A referenced entity is looked up in this portal first, then in the default
                // portal.
                Entity refEntity = EntityMetaDataHolder.getHolderForPortal(entity.portal).getEntityMap().get(refEntityName);
                if (refEntity == null) {
                    EntityMetaDataHolder defaultEntityPortal = EntityMetaDataHolder.getDefaultPortal();
                    refEntity = defaultEntityPortal.getEntityMap().get(refEntityName);
                }
                // False for the whole bulk initialize, so usage links are recorded here only when
                // a single dynamic entity is re-initialized afterwards.
                if (refEntity != null && isInitialized) {
                    refEntity.addEntityUsage(entity);
                    // Detecting the entities which uses me as a standalone entity.
                    if (field.isStandaloneCRUD()) {
                        refEntity.generateForParentEntities(entity);
                    }
                }
            }
        }
        entity.allTables = Collections.unmodifiableList(allTables);
        entity.allListViewTables = Collections.unmodifiableList(listViewTables);
        entity.allTablesForGetOperation = Collections.unmodifiableList(tablesForGetOperation);
    }

    private static void initOperations() {
        List<String> portals = EntityMetaDataHolder.getPortals();
        for(String portal: portals){
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            Set<Map.Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
            // Every entity builds its own operations before any child copies from a parent.
            for(Map.Entry<String, Entity> entry : entrySet){
                Entity entity = entry.getValue();
                entity.addOperations();
            }

            for(Map.Entry<String, Entity> entry : entrySet){
                Entity entity = entry.getValue();
                entity.inheritOperations(portal);
            }
        }
    }

    /**
     * Copies a parent's non-private operations into an extends_all child after the parent has run
     * its own inheritance, so grandparent operations pass down too. Operations already in the
     * child's list, by Operation.equals, are not copied again. Entities that use only "extends"
     * inherit no operations.
     */
    private void inheritOperations(String portal) {

        if(operationsInherited){
            return;
        }
        if(!extendAll){
            operationsInherited = true;
            return;
        }

        EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
        Entity parentEntity = holder.getEntityMap().get(parentEntityName);
        // Parent lookup falls back to the default portal, the same as for fields.
        if (parentEntity == null) {
            EntityMetaDataHolder defaultEntityPortal = EntityMetaDataHolder.getDefaultPortal();
            parentEntity = defaultEntityPortal.getEntityMap().get(parentEntityName);
        }
        if (!parentEntity.operationsInherited) {
            parentEntity.inheritOperations(portal);
        }
        List<Operation> parentOperations = parentEntity.getOperationList();
        for(Operation operation: parentOperations){
            if(operation.isPrivate()){
                continue;
            }
            if(operationList.contains(operation)){
                continue;
            }
            // The parent's JSON object itself is shared, not copied, into the child's map and
            // operations array.
            operationJSONMap.put(operation, parentEntity.operationJSONMap.get(operation));
            operations.put(parentEntity.operationJSONMap.get(operation));
            operationList.add(operation);
            // Keeps getOperationName able to resolve the tokens of inherited operations.
            urlTokenVsOperationNameMap.put(operation.getUrlToken(), operation.getName());
        }
        operationsInherited = true;
    }

    /**
     * Rebuilds operationList and the token map from the operations array, editing each JSON object
     * in place. "approve" gets token "_approve"; "_approve" keeps its token.
     */
    protected void addOperations() {
        operationList = new ArrayList<>();
        urlTokenVsOperationNameMap = new HashMap<>();

        for (int i = 0; i < operations.length(); i++) {
            JSONObject operationJSON = operations.getJSONObject(i);

            String operationName = operationJSON.optString("name").toLowerCase();
            String urlToken = operationName;
            if (!operationName.startsWith("_")) {
                urlToken = "_"+urlToken;
            }
            // url_token is written before the Operation is built from this JSON.
            operationJSON.put("url_token", urlToken);
            // This should contain lower case ALPHABETS, NUMBERS & UNDERSCORE '_'
            if (!NAMING_PATTERN.matcher(operationName).matches()) {
                // A bad operation name is only logged; bad entity and field names throw instead.
                LOGGER.log(Level.SEVERE, "Incorrect Operation Name: {0} in entity {1}. Operation Name should only contain lower case, underscore and number."
                        + "It should begin and end with lower case alphabet.", new Object[]{operationName, getName()});
            }
            urlTokenVsOperationNameMap.put(urlToken, operationName);
            if (!isFromGeneration) {
                operationJSON.remove("description");
            }
            Operation operation = new Operation(operationJSON);
            operationList.add(operation);
            operationJSONMap.put(operation, operationJSON);
        }
    }

    /**
     * Starts from a copy of the template's JSON (getEntityJson copies), so the template itself is
     * not changed.
     */
    protected static void initDynamicEntity(Entity entity, Entity templateEntity, String pluralName, String displayKey, Map<String, JSONObject> fields, String portal, Long moduleId, boolean isDynamicEntity){
        JSONObject entityJSON = templateEntity.getEntityJson();
        entityJSON.put("entity_name",entity.getName());
        entityJSON.put("path",entity.getPath());
        entityJSON.put("display_key",displayKey);
        entityJSON.put("is_template",false);
        entityJSON.put("id",moduleId);
        JSONArray fieldsArray =  entityJSON.optJSONArray("fields");
        // Template fields win over passed fields of the same name. Template [subject, status] with
        // passed {status, priority} keeps the template's status and appends priority. The passed
        // map is changed in place.
        if(fields != null && fieldsArray != null) {
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject fieldJSON = fieldsArray.getJSONObject(i);
                String fieldName = fieldJSON.getString("name");
                if (fields.containsKey(fieldName)) {
                    fields.remove(fieldName);
                }
            }
            for (JSONObject fieldJSON : fields.values()) {
                fieldsArray.put(fieldJSON);
            }
        }

        // Passes the dynamic flag on, which decides whether a static entity of the same name takes
        // over the JSON.
        initDynamicEntity(entity,entityJSON,pluralName,fields,isDynamicEntity,portal);
    }

    /**
     * Re-initializes one entity with the same steps initialize runs for all of them. If a static
     * entity of the same name exists and this is not a dynamic entity, its JSON and handler,
     * listeners and personality are used, and only the id is carried over. A failure is logged and
     * thrown to the caller as an IllegalStateException; the old entity may already be gone from
     * the holder by then.
     */
    protected static void initDynamicEntity(Entity entity, JSONObject entityJson, String pluralName, Map<String, JSONObject> fields, Boolean isDynamicEntity, String portal){
        EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
        Entity staticEntity = holder.getEntityMap().get(entity.getName());
        if(staticEntity == null) {
            staticEntity = EntityMetaDataHolder.getDefaultPortal().getEntityMap().get(entity.getName());
        }
        if(staticEntity != null && !isDynamicEntity) {
            // Only the id comes from the given JSON; everything else comes from the static entity.
            Object entityId = entityJson.get("id");
            entityJson = staticEntity.getEntityJson();
            entityJson.put("id",entityId);
            entity.handler = staticEntity.handler;
            entity.listenerClasses = staticEntity.listenerClasses;
            entity.personalityName = staticEntity.personalityName;
        }
        try {

            String name = entityJson.getString("entity_name");
            // Removing first lets initializeEntity's duplicate check pass;
            // resetEntityConfigurations lets the holder drop what it kept for the replaced object.
            Entity replacedEntity = holder.getEntityMap().remove(name);
            if(replacedEntity != null) {
                holder.resetEntityConfigurations(replacedEntity);
            }
            initializeEntity(entity,entityJson,holder,portal);
            // The same steps initialize runs, here for one entity; by now isInitialized is
            // normally true, so loadFieldMetaData also records usage links.
            addfields(entity,portal);
            inheritFields(entity,portal);
            loadFieldMetaData(entity);
            entity.addOperations();
            entity.inheritOperations(portal);
            entity.setPluralName(pluralName);
            // Only entities that carry an id are reachable by id through the holder.
            if (entityJson.has("id")) {
                holder.addToEntityIdMap(entityJson.getLong("id"), entity);
            }
        } catch(Exception e){
            LOGGER.severe("Dynamic Entity Init failed for " + entity.getName() +e);
            throw new IllegalStateException("Dynamic Entity Init failed for " + entity.getName(), e);
        }
    }

    /**
     * Builds each portal's parent-to-children map from both extends and extends_all, then rejects
     * cycles.
     */
    private static void buildEntityHierarchy() throws Exception{
        List<String> portals = EntityMetaDataHolder.getPortals();
        for(String portal: portals) {
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            Set<Map.Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
            Map<String, List<String>> entityHierarchyMap = holder.getEntityHierarchyMap();
            for (Map.Entry<String, Entity> entry : entrySet) {
                Entity entity = entry.getValue();
                String parentEntityName = entity.getParentEntityName();
                if (parentEntityName != null && !parentEntityName.trim().equals("")) {
                    addToEntityHierarchy(parentEntityName, entity.getName(), entityHierarchyMap);
                }
            }
            checkForCycle(entityHierarchyMap);
        }
    }

    /**
     * Depth-first cycle search over the parent-to-children map. Every parent and child is first
     * marked unvisited, so hasCycle never meets a missing entry for a child. Example: a has child
     * b and b has child a; hasCycle(a) reaches b, sees a still on the stack and returns true,
     * which ends initialization with SDPAPIException 4004.
     */
    private static void checkForCycle(Map<String, List<String>> entityHierarchyMap) throws Exception{
        HashMap<String, Boolean> visited = new HashMap<String, Boolean>();
        HashMap<String, Boolean> recStack = new HashMap<String, Boolean>();
        if (entityHierarchyMap != null && !entityHierarchyMap.isEmpty()) {
            Set<Map.Entry<String, List<String>>> entrySet = entityHierarchyMap.entrySet();
            for (Map.Entry<String, List<String>> entry : entrySet) {
                visited.put(entry.getKey(), false);
                recStack.put(entry.getKey(), false);
                List<String> values = entry.getValue();
                for (String value : values) {
                    visited.put(value, false);
                    recStack.put(value, false);
                }
            }
            for (Map.Entry<String, List<String>> entry : entrySet) {
                // Already visited roots return false at once, so each node is searched only once
                // in total.
                if( hasCycle(entry.getKey(), visited, recStack, entityHierarchyMap) ) {
                    LOGGER.severe("Detected cycle in entity inheritance. Entity initialization terminated. API may not work");
                    throw new SDPAPIException(4004);
                }
            }
        }
    }

    private static void addToEntityHierarchy(String parent, String child, Map<String, List<String>> entityHierarchyMap){
        List<String> childEntities = entityHierarchyMap.get(parent);
        if(childEntities != null) {
            childEntities.add(child);
        } else {
            childEntities = new ArrayList<>();
            childEntities.add(child);
            entityHierarchyMap.put(parent, childEntities);
        }
    }

    /**
     * Marks the node visited and on the stack, recurses into unvisited children, and reports true
     * when a child is still on the stack. A node with no children leaves the stack at once.
     */
    private static boolean hasCycle(String entity, HashMap<String, Boolean> visited, HashMap<String, Boolean> recStack, Map<String, List<String>> entityHierarchyMap){
        if( visited.get(entity) == null || visited.get(entity) == false ) {
            visited.put(entity,true);
            recStack.put(entity,true);
            if(!entityHierarchyMap.containsKey(entity)) {
                recStack.put(entity,false);
                return false;
            }
            for(String childEntity : entityHierarchyMap.get(entity)) {
                if( visited.get(childEntity) == false && hasCycle(childEntity, visited, recStack, entityHierarchyMap) ){
                    return true;
                } else if( recStack.get(childEntity) != null && recStack.get(childEntity) == true ) {
                    return true;
                }
            }
        }
        recStack.put(entity, false);
        return false;
    }

    /**
     * A bad name throws; a duplicate is logged but still replaces the map entry and is added to
     * the list again.
     */
    private void addField(Field field) {
        if (!NAMING_PATTERN.matcher(field.getName()).matches()) {
            throw new IllegalArgumentException("Incorrect Field Name: " + field.getName() + " present in entity: " + this.name +
                    ". Field Name should only contain lower case, underscore and number." +
                    " It should begin and end with lower case alphabet.");
        }
        if (fieldNameMap.containsKey(field.getName())) {
            LOGGER.log(Level.SEVERE, "Duplicate field:{0} in entity:{1}", new Object[]{field.getName(), field.getEntity().getName()});
        }
        fieldNameMap.put(field.getName(), field);
        fields.add(field);
        if(field.isGlobalSearchField()) {
            if(globalSearchFields == null) {
                globalSearchFields = new ArrayList<>();
            }
            globalSearchFields.add(field);
        }
    }

    /**
     * Unlike addField, does no name check and no global-search registration.
     */
    private void addFields(List<Field> fields) {
        if (fieldNameMap == null) {
            fieldNameMap = new LinkedHashMap<>();
        }
        if (this.fields == null) {
            this.fields = new ArrayList<>();
        }
        for (Field field : fields) {
            if (fieldNameMap.containsKey(field.getName())) {
                LOGGER.log(Level.SEVERE, "Duplicate field:{0} in entity:{1}", new Object[]{field.getName(), field.getEntity().getName()});
            }
            fieldNameMap.put(field.getName(), field);
            this.fields.add(field);
        }
    }

    /**
     * A JSON field with is_udf becomes a DynamicField. For a translated field named "title", a
     * shared "translated_values" holder and a read-only "translated_title" string field are added
     * before title itself; both are skipped if fields already holds an equal one.
     */
    private void addField(JSONObject fieldJSON,Scope scope) {
        Field field;
        if(!fieldJSON.optBoolean("is_udf")){
            field = new Field(this, fieldJSON, scope);
        }else{
            field = new DynamicField(this, fieldJSON, scope);
        }
        if(field.isTranslatedField()) {
            JSONObject holderJSON = new JSONObject();
            holderJSON.put("name","translated_values");
            holderJSON.put("translation_holder",true);
            holderJSON.put("listview_default",false);
            holderJSON.put("internal",true);
            Field translationHolder = new Field(this, holderJSON, scope);
            fieldJsonMap.put(translationHolder.getName(), holderJSON);
            if(!fields.contains(translationHolder)){
                addField(translationHolder);
            }
            JSONObject translatedFieldJSON = new JSONObject();
            translatedFieldJSON.put("name","translated_" + field.getName());
            translatedFieldJSON.put("listview_default",true);
            translatedFieldJSON.put("read_only",true);
            translatedFieldJSON.put("editable",false);
            translatedFieldJSON.put("partial_field",true);
            translatedFieldJSON.put("translated_placeholder",true);
            translatedFieldJSON.put("type","string");
            Field translatedField = new Field(this, translatedFieldJSON, scope);
            fieldJsonMap.put(translatedField.getName(), translatedFieldJSON);
            if(!fields.contains(translatedField)){
                addField(translatedField);
            }
        }
        // The field's own JSON is recorded before it is added, after its helpers.
        fieldJsonMap.put(field.getName(), fieldJSON);
        addField(field);
    }
    
    /**
     * Adds a field only when its scope lists fw_default or this portal's short name; any failure
     * is rethrown unchecked.
     */
    private void addFields(JSONArray fieldJSONArr, String portal) {
        int len = fieldJSONArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject fieldObj = fieldJSONArr.getJSONObject(i);
            Scope scope = Scope.getScopeObject(fieldObj);
            List<String> allowedPortals = scope.getAllowedPortalsList();
            try {
                if (allowedPortals.stream().anyMatch(x -> x.equals("fw_default")) || allowedPortals.contains(ApiInterfaceUtil.getApiInterfaceImpl().getPortalShortName(portal))) {
                    addField(fieldObj,scope);
                }
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Registers a non-dynamic descendant on the topmost ancestor, whose getAllInherited then
     * returns it.
     */
    private void addToInherited(Entity entity) {
        if(entity instanceof DynamicEntity) return;
        if (parentEntityName == null) {
            if (inherited == null) {
                inherited = new ArrayList<>(5);
            }
            if (!inherited.contains(entity)) {
                inherited.add(entity);
            }
        } else {
            getParentEntity().addToInherited(entity);
        }
    }

    /**
     * Copies a parent's fields into this entity after the parent has run its own inheritance. Each
     * copy is a new Field bound to this entity and built from the parent field's JSON. Own fields
     * override: a parent with id, name and status and a child with its own id and status gain only
     * name.
     */
    private void inheritFields(String portal) {
        if(fieldsInherited){
            return;
        }
        if(parentEntityName == null || parentEntityName.trim().isEmpty()){
            fieldsInherited = true;
            return;
        }
        // Read before any copying, so it reflects only the child's own identifier.
        Field idField = getIdentifierField();
        EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
        Entity parentEntity = holder.getEntityMap().get(parentEntityName);
        if (parentEntity == null) {
            EntityMetaDataHolder defaultEntityPortal = EntityMetaDataHolder.getDefaultPortal();
            parentEntity = defaultEntityPortal.getEntityMap().get(parentEntityName);
        }
        if (!parentEntity.fieldsInherited) {
            parentEntity.inheritFields(portal);
        }
        addToInherited(this);
        Map<String, Field> parentFields = parentEntity.fieldNameMap;
        for (Field parentField : parentFields.values()) {
            JSONObject fieldJSON = getFieldJSON(parentEntity, parentField, portal);
            Field newField;
            if(!fieldJSON.optBoolean("is_udf")){
                newField = new Field(this, fieldJSON, parentField.getScope());
            } else{
                newField = new DynamicField(this, fieldJSON, parentField.getScope());
            }
            if (idField != null && newField.isIdentifier()) {
                continue;
            }
            if (fieldNameMap.containsKey(newField.getName())) {
                continue;
            }
            addField(newField);
        }
        // Parent combined-unique names are merged into the child's set; the set ignores repeats.
        Set<String> parentCombinedUniqueFieldNames = parentEntity.combinedUniqueFieldNames;
        if(parentCombinedUniqueFieldNames != null && !parentCombinedUniqueFieldNames.isEmpty()){
            if(combinedUniqueFieldNames == null){
                combinedUniqueFieldNames = new HashSet<>();
            }
            for(String parentFieldName : parentCombinedUniqueFieldNames) {
                combinedUniqueFieldNames.add(parentFieldName);
            }
        }
        fieldsInherited = true;
    }

    private static JSONObject getFieldJSON(Entity entity, Field field, String portal) {
        JSONObject fieldJSON = field.getFieldJSON();
        if (fieldJSON == null) {
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            entity = holder.getEntityMap().get(entity.parentEntityName);
            fieldJSON = getFieldJSON(entity, field, portal);
        }
        return fieldJSON;
    }

    /**
     * Records each using entity's name once.
     */
    private void addEntityUsage(Entity entity) {
        if (entitiesThatUseMe == null) {
            entitiesThatUseMe = new ArrayList<>();
        }
        if (!entitiesThatUseMe.contains(entity.getName())) {
            entitiesThatUseMe.add(entity.getName());
        }
    }

    private void addAllEntityUsage(List<Entity> entity) {
        if (entitiesThatUseMe == null) {
            entitiesThatUseMe = new ArrayList<>();
        }
        entitiesThatUseMe.addAll(entity.stream().map(Entity::getName).collect(Collectors.toList()));
    }

    // Records the entity and its topmost extends_all parent as users of this entity as standalone.
    private void generateForParentEntities(Entity entity) {
        entitiesThatUseMeAsStandalone.add(entity.getName());
        // For a plain extends or a root entity, getParentEntity returns the entity itself and the
        // set ignores the repeat.
        entitiesThatUseMeAsStandalone.add(getParentEntity(entity).getName());
    }

    // Replaces child entities with the entities that use those children as standalone.
    private void generateForChildEntities() {
        // Example: p with child q, where p's standalone users are {q, r} and q's are {s}, ends
        // with {r, s}; q is processed first unless already done.
        List<String> childEntities = getChildEntities(this);
        if(childEntities != null) {
            for(String childEntityName : childEntities) {
                Entity childEntity = EntityMetaDataHolder.getHolderForPortal(portal).getEntityMap().get(childEntityName);
                if(childEntity != null) {
                    entitiesThatUseMeAsStandalone.remove(childEntity.getName());
                    if (!childEntity.isGenerated) {
                        childEntity.generateForChildEntities();
                    }
                    List<Entity> entitiesUseMe = childEntity.getEntitiesThatUseMeAsStandalone();
                    if (entitiesUseMe != null) {
                        entitiesThatUseMeAsStandalone.addAll(entitiesUseMe.stream().map(Entity::getName).collect(Collectors.toList()));
                    }
                }
            }
        }
        isGenerated = true;
    }

    private static List<String> getChildEntities(Entity entity) {
        Map<String, List<String>> map = EntityMetaDataHolder.getHolderForPortal(entity.portal).getEntityHierarchyMap();
        if(map != null && entity != null) {
            return map.get(entity.getName());
        }
        return null;
    }

    /**
     * Follows extends_all links upward and returns the first entity without one. c extends_all b,
     * b extends_all a gives a; if b uses plain "extends", the result is b.
     */
    private static Entity getParentEntity(Entity entity) {
        if(entity.extendAll) {
            Entity parentEntity = EntityMetaDataHolder.getHolderForPortal(entity.portal).getEntityMap().get(entity.getParentEntityName());
            if (parentEntity == null) {
                parentEntity = EntityMetaDataHolder.getDefaultPortal().getEntityMap().get(entity.getParentEntityName());
            }
            entity = getParentEntity(parentEntity);
        }
        return entity;
    }

    public void init(JSONObject entityObject) {

    }

    public static Entity getByName(String name) {
        return EntityMetaDataHolder.getEntityByName(name);
    }

    public static Entity getByPath(String path) {
        return EntityMetaDataHolder.getEntityByPath(path);
    }

    public static Entity getById(Long id) {
        return EntityMetaDataHolder.getEntityById(id);
    }

    /**
     * Falls back to the entity name when no attachment_module is configured.
     */
    public String getAttachmentModuleName() {
        if (attachmentModuleName == null) {
            return getName();
        }
        return attachmentModuleName;
    }

    public String getName() {
        return name;
    }

    /**
     * plural_name first, then the path without its leading "/" ("/requests" gives "requests"),
     * else the entity name.
     */
    public String getPluralName() {
        if (pluralName != null) {
            return pluralName;
        }
        if(path != null && path.startsWith("/")) {
            return path.substring(1);
        }
        return name;
    }

    public List<WorkFlow> getWorkFlows() {
        return workFlows;
    }

    public String getPath() {
        return path;
    }

    public String getHandler() {
        return handler;
    }

    public String getPersonalityName() {
        return personalityName;
    }

    public String getListviewPersonalityName() {
        return listviewPersonalityName != null ? listviewPersonalityName : personalityName;
    }

    public boolean isSysLogEnabled() {
        return sysLogEnabled;
    }

    public String getSysLogModule() {
        return sysLogModule;
    }

    private String getBeanName() {
        return beanName;
    }

    /**
     * The handler instance comes from EntityLocator, which initialize sets up.
     */
    public APIHandler getHandlerInstance() throws SDPAPIException {
            return EntityLocator.getEntityHandler(this);
    }

    /**
     * Cached by getBeanClass once a class is found.
     */
    private Class<?> beanClass = null;

    /**
     * An explicit bean name loads from the bean package. Without one, and with generated beans
     * available, the generated entitybean class named by the camel-cased entity name is used, or
     * the template's name for a dynamic entity. Otherwise the result is null and is looked up
     * again on the next call.
     */
    @Deprecated
    public Class<?> getBeanClass() throws ClassNotFoundException {
        if (beanClass == null) {
            String bName = getBeanName();
            if(bName == null) {
                if(isBeanGenerationEnabled) {
                    bName = isDynamicEntity() ? ((DynamicEntity) this).getTemplateEntity().getName() : getName();
                    beanClass = Class.forName(String.join(".", APIConfiguration.getBaseDirectory(), "entitybean", NameResolver.toCamelCase(bName)));
                }
            } else {
                beanClass = Class.forName(String.join(".", APIConfiguration.getBaseDirectory(), "bean", bName));
            }
        }
        return beanClass;
    }

    public String getHistoryField() {
        return historyField;
    }

    public String getHistoryDiffField() {
        return historyDiffField;
    }

    public String getHistoryTable() {
        return historyTable;
    }

    public String getHistoryDiffTable() {
        return historyDiffTable;
    }

    public String getHistoryFKCol() {
        return historyFKCol;
    }

    public boolean isSubEntityHistoryNeeded() {
        return logSubEntityHistory;
    }

    public String getCacheSegment() {
        return cacheSegment;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public boolean isAPIPublished() {
        return publishAPI;
    }

    public String getGroup() {
        return entityGroup;
    }

    public static Map<String, Entity> getEntityMap() {
        return EntityMetaDataHolder.getEntityNameMap();
    }

    public static Map<String, List<String>> getEntityGroupMap() {
        return EntityMetaDataHolder.getEntityGroupMap();
    }

    /**
     * Returns null when no listeners are configured. Listeners are created once on first call; a
     * failed instantiation throws and leaves the field null, so a later call retries.
     */
    public List<EntityListener> getListeners() throws Exception {
        if (listenerClasses == null) {
            return null;
        }
        if (listeners == null) {
            synchronized (this) {
                if(listeners == null) {
                    // The full list is built in a local variable and published only at the end, so
                    // readers never see part of it.
                    List<EntityListener> tempListeners = new ArrayList<>();
                    for (String className : listenerClasses) {
                        LOGGER.log(Level.INFO, "Going to initialize Listener {0} for Entity : {1}", new Object[]{className, name});
                        Class listenerClass = Class.forName(className);
                        tempListeners.add((EntityListener) listenerClass.newInstance());
                    }
                    listeners = tempListeners;
                }
            }
        }
        return listeners;
    }

    public static EntityBeanObject getBeanObject(String entityName, JSONObject inputData) throws Exception {
        Entity entity = Entity.getByName(entityName);
        return EntityBeanObject.getNewBeanObject(entity, inputData);
    }

    /**
     * A null input gives null instead of a bean object.
     */
    public EntityBeanObject getBeanObject(JSONObject inputData) throws Exception {
        if(inputData == null) {
            return null;
        }
        return EntityBeanObject.getNewBeanObject(this, inputData);
    }

    public EntityBeanObject getNewBeanObject() throws Exception {
        return EntityBeanObject.getNewBeanObject(this);
    }

    public List<Field> getCombinedUniqueFields() {
        return combinedUniqueFields;
    }

    /**
     * Portal and name, matching the pair equals compares.
     */
    @Override
    public String toString() {
        return portal + "." +name;
    }

    /**
     * Identity is name plus portal, so the same entity name in two portals gives two distinct
     * entities, while a re-initialized dynamic entity equals the object it replaced.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((portal == null) ? 0 : portal.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Entity))
            return false;
        Entity other = (Entity) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (portal == null) {
            if (other.portal != null)
                return false;
        } else if (!portal.equals(other.portal))
            return false;
        return true;
    }

    /**
     * Built once from the JSON; if building throws, nothing is cached and the next call tries
     * again.
     */
    public Criteria getWriteProtectCriteria() throws Exception {
        if (writeProtectCrit != null && writeProtectCriteria == null) {
            writeProtectCriteria = CriteriaBuilder.getInstance().getCriteria(writeProtectCrit, this);
        }
        return writeProtectCriteria;
    }

    public JSONArray getWriteProjectCriteriaAsJSONArray() {
        return writeProtectCrit;
    }

    /**
     * Null when no rules are configured; otherwise the "put" or "delete" list, and null for any
     * other key.
     */
    public List<Rule> getWriteProtectRules(String operation) {
        if (writeProtectRules == null) {
            return null;
        }
        return writeProtectRules.get(operation);
    }

    public boolean isHistoryNeeded() {
        return historyTable != null;
    }

    public List<String> getAllTablesForListView() {
        return allListViewTables;
    }

    public List<String> getAllTables() {
        return allTables;
    }

    public List<String> getAllTablesForGetOperation() {
        return allTablesForGetOperation;
    }

    /**
     * Instantiated through the transformer class's constructor that takes an Entity and cached
     * afterwards; any failure is logged and rethrown as SDPAPIException 4004.
     */
    public EntityTransformer getTransformer() throws Exception {
        if (transformer != null) {
            return transformer;
        }
        try{
            Class clazz = Class.forName(transformerClass);
            Constructor constructor = clazz.getConstructor(Entity.class);
            transformer =  (EntityTransformer) constructor.newInstance(this);
            return transformer;
        } catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Null when no usage was recorded; names that no longer resolve are left out.
     */
    public List<Entity> getEntitiesThatUseMe() {
        List<Entity> referredEntities = null;
        if (entitiesThatUseMe != null) {
            referredEntities = new ArrayList<>();
            for (String entityName : entitiesThatUseMe) {
                Entity entity = EntityMetaDataHolder.getEntityByName(entityName);
                if (entity != null) {
                    referredEntities.add(entity);
                }
            }
        }
        return referredEntities;
    }

    /**
     * The backing set is never null, so this returns a list, possibly empty.
     */
    public List<Entity> getEntitiesThatUseMeAsStandalone() {
        List<Entity> referredEntities = null;
        if (entitiesThatUseMeAsStandalone != null) {
            referredEntities = new ArrayList<>();
            for (String entityName : entitiesThatUseMeAsStandalone) {
                Entity entity = EntityMetaDataHolder.getEntityByName(entityName);
                if (entity != null) {
                    referredEntities.add(entity);
                }
            }
        }
        return referredEntities;
    }

    public boolean isFieldNameInHistoryDiff() {
        return fieldNameInHistoryDiff;
    }

    @Deprecated
    public JSONArray getOperations() {
        return operations;
    }

    public List<Operation> getOperationList() {
        return operationList;
    }

    /**
     * Published operations keyed by name; when two share a name, such as the edit variants with
     * and without id, the later one in the list wins.
     */
    public Map<String,Operation> getPublishedOperationMap() {
        if(operationList == null) {
            return null;
        }
        return operationList.stream()
            .filter(opr -> opr.isPublished())
            .collect(Collectors.toMap(opr -> opr.getName(), opr -> opr, (existing, replacement) -> replacement));
    }

    public boolean isRelationEntity() {
        return isrelationEntity;
    }

    public String getLicenseToCheck() {
        return licToCheck;
    }

    public boolean etagEnabled() {
        return etagEnabled;
    }

    public List<String> getPaths() {
        return paths;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public String getParentEntityName() {
        return parentEntityName;
    }

    /**
     * Caches the first identifier field in field order.
     */
    public Field getIdentifierField() {
        if(idField == null ) {
            List<Field> fields = getFields();
            for (Field field : fields) {
                if (field.isIdentifier()) {
                    idField = field;
                    break;
                }
            }
        }
        return idField;
    }

    @Deprecated
    public List<Field> getFields() {
        return fields;
    }

    @Deprecated
    public Map<String, Field> getFieldMap() {
        return fieldNameMap;
    }

    public Field getFieldByName(String fieldName){
        if(fieldNameMap == null){
            return null;
        }
        return fieldNameMap.get(fieldName);
    }

    public String getEntityGroup() {
        return entityGroup;
    }

    public String getValidatorClass() {
        return validatorClass;
    }

    public List<Field> getGlobalSearchFields(){
        return globalSearchFields;
    }

    /**
     * Returns a copy made through toMap, so changes by the caller do not reach the stored JSON.
     */
    public JSONObject getEntityJson() {
        return new JSONObject(entityJson.toMap());
    }

    public List<TupleProperty> getTuplePropertyList() {
        return tuplePropertyList;
    }

    /**
     * Looks in this entity's tokens, then the default operations map, and otherwise returns the
     * token itself; "_approve" registered here gives "approve".
     */
    public String getOperationName(String urlToken) {
        if(urlTokenVsOperationNameMap.containsKey(urlToken)) {
            return urlTokenVsOperationNameMap.get(urlToken);
        }
        if(Operation.DEFAULT_OPERATIONS_NAME_MAP.containsKey(urlToken)) {
            return Operation.DEFAULT_OPERATIONS_NAME_MAP.get(urlToken);
        }
        return urlToken;
    }

    public String getDisplayKey() {
        return displayKey;
    }

    public String getDisplayValue() {
        if(displayKey != null) {
            return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayKey);
        }
        return null;
    }

    public boolean doFieldsAuthorization() {
        return doFieldsAuthorization;
    }

    private void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }

    public boolean isDynamicEntity() {
        return this instanceof DynamicEntity;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    private void setEntityType(EntityType type){
        this.entityType = type;
    }

    /**
     * Null or empty gives DEFAULT; otherwise "settings" gives SETTINGS and an unknown value makes
     * valueOf throw.
     */
    private static EntityType getEntityType(String type) {
        if(type == null || type.isEmpty()) {
            return EntityType.DEFAULT;
        }
        return EntityType.valueOf(type.toUpperCase());
    }

    public List<String> getTransientKeys() {
        return transientKeys;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    /**
     * Walks parent links through getParentEntity until one equals the given entity or the chain
     * ends.
     */
    public boolean isDescendantOf(Entity entity) {
        if(parentEntityName != null) {
            Entity parentEntity = getParentEntity();
            if(entity.equals(parentEntity)) {
                return true;
            }
            return parentEntity.isDescendantOf(entity);
        }
        return false;
    }

    /**
     * Resolved by name through EntityMetaDataHolder.getEntityByName, with no portal argument.
     */
    public Entity getParentEntity() {
        return getByName(parentEntityName);
    }

    public boolean canBeanExtendParent() {
        return canBeanExtendParent;
    }

    public String getPortal() {
        return portal;
    }

    public Field getDefaultSortField(){
        return getFieldByName(defaultSortField);
    }

    public SDPAPIConstants.SortOrder getDefaultSortOrder(){
        return defaultSortOrder;
    }

    /**
     * Configured codes first, then built-in defaults: unique 4008, tuple_properties 4018,
     * write_protection 4002; any other name gives null.
     */
    public Integer getErrorCode(String name){
        if(errorCodes.containsKey(name)) {
            return errorCodes.get(name);
        } else {
            if(name.equals("unique")) {
                return 4008;
            } if(name.equals("tuple_properties")) {
                return 4018;
            } if(name.equals("write_protection")) {
                return 4002;
            }
            return null;
        }
    }

    public boolean hasReportConfig() {
        return hasReportConfig;
    }

    public boolean isNewCriteriaImplEnabled() {
        return useNewCriteriaImpl;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }
    public static void removeDynamicEntity(Entity entity) {
        EntityMetaDataHolder.removeDynamicEntity(entity);
    }

    /**
     * Collects every entity on any path from entity to parentEntity along standalone-usage links,
     * then drops the start. If a is used by b and c, and both are used by p, the paths a-b-p and
     * a-c-p give [b, p, c].
     */
    public static List<Entity> getAllEntitiesBtw(Entity entity,Entity parentEntity)  {
        ArrayList<Entity> entities = new ArrayList<Entity>();
        ArrayList<Entity> pathList=new ArrayList<Entity>();
        ArrayList<Entity> isVisited=new ArrayList<Entity>();
        pathList.add(entity);
        getAllEntitiesBtw(entity,parentEntity, isVisited, pathList ,entities);
        entities.remove(entity);
        return entities;
    }

    /**
     * The target itself ends a path and is collected with it.
     */
    private static void getAllEntitiesBtw(Entity entity,Entity parentEntity, List<Entity> isVisited, List<Entity> pathList ,List<Entity> entities){
        if (entity.equals(parentEntity)) {
            for (Entity pathEntity : pathList) {
                if (!entities.contains(pathEntity)) {
                    entities.add(pathEntity);
                }
            }
            return ;
        }
        isVisited.add(entity);
        for(Entity en : entity.getEntitiesThatUseMeAsStandalone()){
            if(!isVisited.contains(en)){
                pathList.add(en);
                getAllEntitiesBtw(en,parentEntity,isVisited,pathList,entities);
                pathList.remove(en);
            }
        }
        // Unmarking on the way back lets a node lie on several paths, while still stopping loops
        // within one path.
        isVisited.remove(entity);
    }

    public Map<String, List<Rule>> getValidationRules() {
        return validationRules;
    }

    public EntityExportConfig getExportConfig() {
        return exportConfig;
    }

    public boolean isUdfNameInEndpoint() {
		return udfNameInEndpoint;
	}

    public boolean hasBlendedFields() {
        return blendedFields;
    }

    public boolean canSelectColumnsOnGet() {
        return selectColumnsOnGet;
    }

    public boolean disableRelationshipField() {
        return disableRelationshipField;
    }

    public Collection<Entity> getAllInherited() {
        if(inherited != null) {
            return Collections.unmodifiableCollection(inherited);
        }
        return Collections.emptyList();
    }

    /**
     * Chooses the class created for each entity type. DEFAULT and SUMMARY create a plain Entity,
     * TEMPLATE ignores path and personality, and only DEFAULT supports export.
     */
    public enum EntityType {
        DEFAULT(), SETTINGS("Settings") {
            @Override Entity getEntityInstance(String name, String path, String handler, String personalityName,
                                               List<String> listenerClasses, JSONObject entityJson) {
                return new SettingsEntity(name, path, handler, personalityName, listenerClasses, entityJson);
            }
        }, RELATIONSHIP {
            @Override
           Entity getEntityInstance(String name, String path, String handler, String personalityName,
                                     List<String> listenerClasses, JSONObject entityJson) throws Exception {
                return new ManyToManyRelationship(name, path, handler, personalityName, listenerClasses, entityJson);
            }
        }, SUMMARY("Summary"), TEMPLATE {
            @Override Entity getEntityInstance(String name, String path, String handler, String personalityName,
                                               List<String> listenerClasses, JSONObject entityJson) throws Exception {
                return new TemplateEntity(name, handler, listenerClasses);
            }
        };


        private String displayName;
        private static final List<EntityType> EXPORT_SUPPORTED;

        static {
            EXPORT_SUPPORTED = Arrays.asList(DEFAULT);
        }

        EntityType(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Without an explicit display name, the lower-cased constant name is used, such as
         * "relationship".
         */
        EntityType() {
            displayName = this.name().toLowerCase();
        }

        Entity getEntityInstance(String name, String path, String handler, String personalityName,
                                 List<String> listenerClasses, JSONObject entityJson) throws Exception {
            return new Entity(name, path, handler, personalityName, listenerClasses);
        }

        public String getDisplayName() {
            return displayName;
        }

        public static boolean isExportSupported(EntityType type) {
            return EXPORT_SUPPORTED.contains(type);
        }
    }

    /**
     * Records, for each portal, which entities reference each entity, including dynamic fields
     * under UDF holder fields; the child walk runs only after every link in the portal exists.
     */
    public static void loadEntitiesThatUseMe() {
        List<String> portals = ApiInterfaceUtil.getApiInterfaceImpl().getPortals();
        for(String portal :portals) {
            EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
            Set<Map.Entry<String, Entity>> entrySet = holder.getEntityMap().entrySet();
            for (Map.Entry<String, Entity> entry : entrySet) {
                Entity entity = entry.getValue();
                List<Field> fieldList = new ArrayList<>(entity.fieldNameMap.values());
                List<Field> udfHolderFields = EntityFields.getUDFHolderFields(entity);
                for(Field udfHolder : udfHolderFields) {
                    try {
                        Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(udfHolder);
                        fieldList.addAll(dynamicFields.values());
                    }catch(Exception ignore){
                        LOGGER.log(Level.FINE,"Error occurs in EntitiesThatUseMe");
                    }
                }

                for (Field field : fieldList) {
                    if (field.getRefEntityName() != null) {
                        String refEntityName = field.getRefEntityName();
                        Entity refEntity = EntityMetaDataHolder.getHolderForPortal(portal).getEntityMap().get(refEntityName);
                        if (refEntity == null) {
                            EntityMetaDataHolder defaultEntityPortal = EntityMetaDataHolder.getDefaultPortal();
                            refEntity = defaultEntityPortal.getEntityMap().get(refEntityName);
                        }
                        if (refEntity != null) {
                            refEntity.addEntityUsage(entity);
                            // Standalone CRUD references also feed the standalone-user sets that
                            // the pass below rewrites.
                            if (field.isStandaloneCRUD()) {
                                refEntity.generateForParentEntities(entity);
                            }
                        }
                    }
                }
            }

            for (Map.Entry<String, Entity> entry : entrySet) {
                Entity entity = entry.getValue();
                entity.generateForChildEntities();
            }
        }
    }
}
