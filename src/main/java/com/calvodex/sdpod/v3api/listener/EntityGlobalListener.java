package com.calvodex.sdpod.v3api.listener;

/**
 * Implemented by the listener classes named in the "global_listeners" of api_conf.
 */
public interface EntityGlobalListener {
}
