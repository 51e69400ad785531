/*
 * Holds an availability figure for one domain in one round, the counts of vantage points and ISPs
 * behind it, and a second, reference availability value; country, date, round and permalink go to
 * the Metric base class. Each accessor reads or replaces one field, and no range is checked.
 */
package com.solnotia.util.metrics;

public class DNSPlusAvailabilityMetric extends Metric {

    private String domain;
    private float availability;
    private int totalVantagePoints;
    private int totalIsps;
    private float referenceAvailability;

    /**
     * Shared Metric values come first, then the five own fields in declaration order; errorDetails
     * is not a parameter, so the constructor leaves it as Metric holds it.
     */
    public DNSPlusAvailabilityMetric(String countryId, String date, int roundId, String permalink, String domain, float availability, int totalVantagePoints, int totalIsps, float referenceAvailability) {
        setCountryId(countryId);
        setDate(date);
        setRoundId(roundId);
        setPermalink(permalink);
        this.domain = domain;
        this.availability = availability;
        this.totalVantagePoints = totalVantagePoints;
        this.totalIsps = totalIsps;
        this.referenceAvailability = referenceAvailability;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public float getAvailability() {
        return availability;
    }

    public void setAvailability(float availability) {
        this.availability = availability;
    }

    public int getTotalVantagePoints() {
        return totalVantagePoints;
    }

    public void setTotalVantagePoints(int totalVantagePoints) {
        this.totalVantagePoints = totalVantagePoints;
    }

    public int getTotalIsps() {
        return totalIsps;
    }

    public void setTotalIsps(int totalIsps) {
        this.totalIsps = totalIsps;
    }

    public float getReferenceAvailability() {
        return referenceAvailability;
    }

    public void setReferenceAvailability(float referenceAvailability) {
        this.referenceAvailability = referenceAvailability;
    }
}
