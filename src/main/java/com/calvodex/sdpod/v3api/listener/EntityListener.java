package com.calvodex.sdpod.v3api.listener;

/**
 * Implemented by the listener classes named in an entity's "listeners".
 */
public interface EntityListener {
}
