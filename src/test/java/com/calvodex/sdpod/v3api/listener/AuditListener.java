package com.calvodex.sdpod.v3api.listener;

// A listener class named in the test configuration, as an entity listener and a global one.
public class AuditListener implements EntityListener, EntityGlobalListener {
}
