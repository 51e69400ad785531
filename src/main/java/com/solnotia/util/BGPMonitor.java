package com.solnotia.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A Thousand Eyes BGP monitor.
 * A generic representation of a Thousand Eyes BGP monitor used to hold various
 * data points for any populated Thousand Eyes monitor.
 *
 */
public class BGPMonitor implements Serializable {

    // the IP address of the monitor
    private String ipAddress;

    // unique ID of the monitor
    private int monitorId;

    // the unique name of the monitor
    private String monitorName;

    // type of monitor (public vs private)
    private String monitorType;

    // CIDR netblock IP address
    private String network;

    // IP prefix of monitor
    private String prefix;

    // whether the monitor is active
    private Boolean active = false;

    // the date (unix time) the monitor was created
    private String unixtimeStart;

    // permalink to the monitor
    private String permalink;

    // the metrics of the monitor from the get go
    private String metricsAtStart;

    // the metrics of the monitor from the current timestamp
    private String metricsAtEnd;

    // the date the monitor was created
    private String dateStart;

    // the date the monitor stopped reporting data
    private String dateEnd;

    /**
     * Leaves dateStart, unixtimeStart, prefix and permalink null and active false.
     */
    public BGPMonitor(String ipAddress, int monitorId, String monitorName, String monitorType, String network) {
        this.ipAddress = ipAddress;
        this.monitorId = monitorId;
        this.monitorName = monitorName;
        this.monitorType = monitorType;
        this.network = network;
    }

    /**
     * Unlike the first constructor, this one leaves ipAddress and monitorType null and derives
     * unixtimeStart from dateStart.
     */
    public BGPMonitor(int monitorId, String dateStart, String monitorName, String network, String prefix,
                      String permalink, String metricsAtStart) {
        // unique monitor ID
        this.monitorId = monitorId;

        // the monitor's name
        this.monitorName = monitorName;

        // network IP address
        this.network = network;

        // permalink
        this.permalink = permalink;

        // metrics
        this.metricsAtStart = metricsAtStart;

        // IP prefix
        this.prefix = prefix;

        // date data
        Date date = null;
        // dateStart must be yyyy-MM-dd HH:mm:ss in the JVM's default time zone; a new formatter
        // per call avoids sharing a non-thread-safe SimpleDateFormat.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = dateStart != null ? dateFormat.parse(dateStart) : null;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This assert only runs when assertions are enabled. Without it, a missing or unparsable
        // date leaves unixtimeStart null.
        assert date != null;
        if (date != null) {
            // Milliseconds are divided by 1000 with truncation, so 1999 ms gives 1 second.
            long unixTime = date.getTime() / 1000;
            this.unixtimeStart = Long.toString(unixTime);
        }
        // The raw string is kept alongside the derived seconds; later setters change one without
        // the other.
        this.dateStart = dateStart;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(int monitorId) { this.monitorId = monitorId; }

    public String getMonitorName() { return monitorName; }

    public void setMonitorName(String monitorName) { this.monitorName = monitorName; }

    public String getMonitorType() { return monitorType; }

    public void setMonitorType(String monitorType) { this.monitorType = monitorType; }

    public String getNetwork() { return network; }

    public void setNetwork(String network) { this.network = network; }

    public String getPermalink() { return permalink; }

    public void setPermalink(String permalink) { this.permalink = permalink; }

    public String getMetricsAtStart() { return metricsAtStart; }

    public void setMetricsAtStart(String metricsAtStart) { this.metricsAtStart = metricsAtStart; }

    public Boolean getActive() { return active; }

    public void setActive(Boolean active) { this.active = active; }

    public String getUnixtimeStart() { return unixtimeStart; }

    /**
     * Not checked against dateStart.
     */
    public void setUnixtimeStart(String unixtimeStart) { this.unixtimeStart = unixtimeStart; }

    public String getMetricsAtEnd() { return metricsAtEnd; }

    public void setMetricsAtEnd(String metricsAtEnd) { this.metricsAtEnd = metricsAtEnd; }

    public String getPrefix() { return prefix; }

    public void setPrefix(String prefix) { this.prefix = prefix; }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

}
