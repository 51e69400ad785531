/*
 * Holds one BGP result row for a prefix as seen by one monitor in one round: reachability, updates
 * and path changes, plus the country, date, round, permalink and error details kept by Metric. The
 * constructor hands those shared values to Metric's setters and keeps the prefix and monitor
 * values in its own fields; every other method reads or replaces a single field.
 */
package com.solnotia.util.metrics;

public class BGPMetric extends Metric {

    private int monitorId;
    private String monitorName;
    private int prefixId;
    private String prefix;
    private float reachability;
    private float updates;
    private float pathChanges;

    /**
     * countryId and date are adjacent Strings, and prefix and monitorName are separated only by
     * nothing of a different type from each other's neighbours, so a swapped call can compile;
     * note prefixId comes before prefix and monitorName before monitorId, while an int roundId
     * sits between reachability and updates.
     */
    public BGPMetric(String countryId, String date, int prefixId, String prefix, String monitorName, int monitorId, float reachability, int roundId, float updates, String permalink, float pathChanges, String errorDetails) {
        setCountryId(countryId);
        setDate(date);
        this.prefix = prefix;
        this.prefixId = prefixId;
        this.monitorName = monitorName;
        this.monitorId = monitorId;
        this.reachability = reachability;
        setRoundId(roundId);
        this.updates = updates;
        setPermalink(permalink);
        this.pathChanges = pathChanges;
        setErrorDetails(errorDetails);
    }

    public int getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(int monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public int getPrefixId() {
        return prefixId;
    }

    public void setPrefixId(int prefixId) {
        this.prefixId = prefixId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public float getReachability() {
        return reachability;
    }

    public void setReachability(float reachability) {
        this.reachability = reachability;
    }

    public float getUpdates() {
        return updates;
    }

    public void setUpdates(float updates) {
        this.updates = updates;
    }
    
    public float getPathChanges() {
        return pathChanges;
    }

    public void setPathChanges(float pathChanges) {
        this.pathChanges = pathChanges;
    }

}
