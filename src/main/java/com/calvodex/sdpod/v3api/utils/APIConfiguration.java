/*
 * Answers configuration questions from the JSON object that APIFrameworkUtil.initConfiguration
 * stores in configObject, a static field shared by the whole process. Each getter reads the
 * api_conf object again on every call, so a later initConfiguration changes every answer. Until
 * then, or when the file is absent, every getter returns its own default. For example,
 * getConfFolder gives entities.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

/**
 * The API configuration read from api_conf.json. Without the file, the defaults hold.
 */
public class APIConfiguration {

    static JSONObject configObject = null;

    public static JSONObject getConfigObject() {
        return configObject;
    }

    // The "api_conf" object of the file, empty when there is none.
    public static JSONObject getApiConf() {
        JSONObject apiConf = configObject == null ? null : configObject.optJSONObject("api_conf");
        return apiConf == null ? new JSONObject() : apiConf;
    }

    // The folder under the configuration directory holding the entity JSONs.
    public static String getConfFolder() {
        return getApiConf().optString("conf_folder", "entities");
    }

    // The package that listener, transformer, handler and bean class names are taken under.
    public static String getBaseDirectory() {
        return getApiConf().optString("base_directory", "com.calvodex.sdpod.v3api");
    }

    /**
     * Without a generated_beans key this is false, so beans are not looked up as generated
     * classes.
     */
    public static boolean isGeneratedBeansAvailable() {
        return getApiConf().optBoolean("generated_beans");
    }
}
