/*
 * Keeps an entity's export settings, which are filled in through setters after construction. On
 * every read, the enabled flag is combined with the entity type. The partition date field is
 * looked up by name on each call, so it follows later changes to the entity's fields.
 */
package com.calvodex.sdpod.v3api.entity;

public class EntityExportConfig {

    private final Entity entity;

    private boolean enabled;

    private boolean partialDataEnabled;

    private String partitionDateFieldName;

    public EntityExportConfig(Entity entity) {
        this.entity = entity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPartialDataEnabled(boolean partialDataEnabled) {
        this.partialDataEnabled = partialDataEnabled;
    }

    public void setPartitionDateFieldName(String partitionDateFieldName) {
        this.partitionDateFieldName = partitionDateFieldName;
    }

    // Export is on only when it is enabled and the entity's type supports it.
    public boolean isEnabled() {
        return enabled && Entity.EntityType.isExportSupported(entity.getEntityType());
    }

    public boolean isPartialDataEnabled() {
        return partialDataEnabled;
    }

    public Field getPartitionDateField() {
        // The name is null until setPartitionDateFieldName is called, and then null is what gets
        // looked up.
        return entity.getFieldByName(partitionDateFieldName);
    }
}
