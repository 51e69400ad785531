/*
 * Pairs an event type with the activity-log entries it labels, as a Jackson bean that ignores
 * unknown properties when reading.
 */
package com.solnotia.util;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The ACTIVITY_LOG_DATA webhook: its event type and the audit events it carries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditEvents {

    private String eventType;
    /**
     * This is null, not an empty list, when the JSON has no auditEvents property.
     */
    private List<AuditEvent> auditEvents;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public List<AuditEvent> getAuditEvents() {
        return auditEvents;
    }

    public void setAuditEvents(List<AuditEvent> auditEvents) {
        this.auditEvents = auditEvents;
    }
}
