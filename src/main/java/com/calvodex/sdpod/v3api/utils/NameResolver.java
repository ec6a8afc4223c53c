/*
 * Joins the underscore-separated parts of a name, upper-casing the first letter of each and
 * leaving the other letters unchanged.
 */
package com.calvodex.sdpod.v3api.utils;

public class NameResolver {

    // For example "asset_laptop" gives "AssetLaptop".
    public static String toCamelCase(String name) {
        StringBuilder camelCase = new StringBuilder();
        // Empty parts from leading, doubled or trailing underscores are skipped. For example,
        // "_a__b_" gives "AB".
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                camelCase.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return camelCase.toString();
    }
}
