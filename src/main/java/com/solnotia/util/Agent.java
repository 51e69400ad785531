package com.solnotia.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A Thousand Eyes Agent.
 * A generic representation of a Thousand Eyes Agent used to hold various
 * data points for any populated Thousand Eyes agent.
 *
 */
public class Agent implements Serializable {

    // unique ID of agent
    private int agentId;

    // the date the agent was first seen/run
    private String dateStart;

    // the date the agent was last seen/run
    private String dateEnd;

    // the date the agent (in unix time) was started on
    private String unixtimeStart;

    // boolean value of whether the agent is active
    private Boolean active = false;

    // the metrics of the agent 
    private String metricsAtStart = null;

    // the metrics of the agent 
    private String metricsAtEnd;

    // the human readable name of the agent
    private String name;

    // the location of the agent
    private String location;

    // permalink to the agent
    private String permalink;

    // Type/role of agent
    private String agentType;

    // IP prefix of agent
    private String prefix;

    // The ID of the country of the agent
    private String countryId;

    // CIDR netblock IP address
    private String network;

    //the agent IP addresses
    private List<String> ipList;

    //Endpoint Agent values:
    private String hostname = null;
    // Is Diagnostics enabled
    private Boolean hasDiagnostics;

    // endpoint Agent Only - the DNS server name of the agent
    private String dnsServerName;

    /**
     * dateStart must be in yyyy-MM-dd HH:mm:ss form; it is read in the JVM's default time zone,
     * and unixtimeStart is derived from it once here.
     */
    public Agent(int agentId, String dateStart, String metricsAtStart, String name, String location, String permalink) {
        this.agentId = agentId;
        this.dateStart = dateStart;
        this.metricsAtStart = metricsAtStart;
        this.name = name;
        this.location = location;
        this.permalink = permalink;

        Date date = null;
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. Parsing
        // is lenient by default, so out-of-range fields roll over instead of failing, and trailing
        // text after a match is ignored.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = dateFormat.parse(dateStart);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This assert is only evaluated when the JVM runs with assertions enabled. Without it, a
        // date that could not be parsed leaves unixtimeStart null.
        assert date != null;
        if (date != null) {
            // getTime() is in milliseconds; integer division truncates to whole seconds, so 1500 ms
            // gives 1.
            long unixTime = date.getTime() / 1000;
            this.unixtimeStart = Long.toString(unixTime);
        }
    }

    /**
     * This constructor sets no dates, so dateStart and unixtimeStart stay null and active stays
     * false.
     */
    public Agent(int agentId, String name, String agentType, String location, String prefix, String countryId, String network) {
        this.agentId = agentId;
        this.name = name;
        this.location = location;
        this.agentType = agentType;
        this.prefix = prefix;
        this.countryId = countryId;
        this.network = network;
    }

    /**
     * Only the name is set; every other field keeps its default.
     */
    public Agent(String name) {
        this.name = name;

    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public String getDateStart() {
        return dateStart;
    }

    /**
     * Changing dateStart does not recompute unixtimeStart; set both if they must agree.
     */
    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    /**
     * Returns false unless setActive was called, because the field starts as false rather than
     * null.
     */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getMetricsAtStart() {
        return metricsAtStart;
    }

    public void setMetricsAtStart(String metricsAtStart) {
        this.metricsAtStart = metricsAtStart;
    }

    public String getMetricsAtEnd() {
        return metricsAtEnd;
    }

    public void setMetricsAtEnd(String metricsAtEnd) {
        this.metricsAtEnd = metricsAtEnd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getUnixtimeStart() {
        return unixtimeStart;
    }

    /**
     * Stored as given with no check against dateStart.
     */
    public void setUnixtimeStart(String unixtimeStart) { this.unixtimeStart = unixtimeStart; }

    public Boolean getHasDiagnostics() { return hasDiagnostics; }

    public void setHasDiagnostics(Boolean hasDiagnostics) { this.hasDiagnostics = hasDiagnostics; }

    /**
     * Returns the stored list itself, so changes made by the caller are visible in this agent.
     */
    public List<String> getIpList() { return ipList; }

    /**
     * The list is kept by reference, not copied.
     */
    public void setIpList(List<String> ipList) { this.ipList = ipList; }

    public String getDnsServerName() {
        return dnsServerName;
    }

    public void setDnsServerName(String dnsServerName) {
        this.dnsServerName = dnsServerName;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

}
