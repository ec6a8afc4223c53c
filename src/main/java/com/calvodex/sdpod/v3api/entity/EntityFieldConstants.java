/*
 * Holds the pattern that names must match; it is meant for matches(), since find() would also
 * accept a valid name inside a longer string, for example "a_b" inside "A_b1".
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.regex.Pattern;

public interface EntityFieldConstants {

    // Lower case letters, numbers and underscore, beginning and ending with a lower case letter.
    Pattern NAMING_PATTERN = Pattern.compile("[a-z]([a-z0-9_]*[a-z])?");
}
