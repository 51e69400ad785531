package com.solnotia.util;

/**
 * A Thousand Eyes Country.
 * A generic representation of a Thousand Eyes Country with various
 * data points.
 *
 */
public class Country {
    //the date the country was first seen/run
    private String dateStart;
    //whether the country is active
    private int active;
    //the permalink to the country
    private String permalink;
    //the ISO name of the country
    private String countryId;
    //the metrics of the country when it starts
    private String metricsAtStart;
    //the metrics of the country when it ends
    private String metricsAtEnd;
    //the total number of vantage points in a country
    private int vantagePoints;

    /**
     * All seven fields come straight from the arguments with no validation or conversion.
     */
    public Country(String dateStart, int active, String permalink, String countryId, String metricsAtStart, String metricsAtEnd, int vantagePoints){
        this.dateStart = dateStart;
        // active is an int flag here, not a Boolean as in Agent.
        this.active = active;
        this.permalink = permalink;
        this.countryId = countryId;
        this.metricsAtStart = metricsAtStart ;
        this.metricsAtEnd = metricsAtEnd;
        this.vantagePoints = vantagePoints;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    /**
     * Returns the raw int flag as passed in.
     */
    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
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

    /**
     * Count of vantage points, stored as given with no range check.
     */
    public int getVantagePoints() {
        return vantagePoints;
    }

    public void setVantagePoints(int vantagePoints) {
        this.vantagePoints = vantagePoints;
    }
}
