/*
 * Holds shared constants, here only the ascending and descending sort orders.
 */
package com.calvodex.sdpod.v3api;

public interface SDPAPIConstants {

    enum SortOrder {
        ASC, DESC
    }
}
