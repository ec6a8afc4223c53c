/*
 * Loads the configuration file into APIConfiguration's static field. It also reads JSON files as
 * UTF-8 and copies a parent's keys into a child object.
 */
package com.calvodex.sdpod.v3api.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

public class APIFrameworkUtil {

    // Reads <confDir>/api_conf.json. Without the file there is no configuration.
    public static void initConfiguration(String confDir) throws IOException {
        File confFile = new File(confDir, "api_conf.json");
        // A folder without api_conf.json sets the configuration back to null, so nothing from an
        // earlier load lingers.
        APIConfiguration.configObject = confFile.isFile() ? getJSONObjectFromFile(confFile) : null;
    }

    public static JSONObject getJSONObjectFromFile(File file) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    // Copies each parent key that is not excluded and that the child lacks.
    public static void inheritJSON(JSONObject child, JSONObject parent, List<String> excludeKeys) {
        for (String key : parent.keySet()) {
            // Keys the child already has win. For example, child {a:1} with parent {a:2, b:3}
            // gives {a:1, b:3}, unless b is in excludeKeys.
            if (!excludeKeys.contains(key) && !child.has(key)) {
                child.put(key, parent.get(key));
            }
        }
    }
}
