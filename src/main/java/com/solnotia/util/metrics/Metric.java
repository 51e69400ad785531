/*
 * Base class for the metric types, holding the fields they share: country, date, round, permalink
 * and error details. Each field is private and is set and read only through its getter and setter
 * pair. date is kept as a String and is not parsed or checked here.
 */
package com.solnotia.util.metrics;

public class Metric {
    private String countryId;
    private String date;
    private int roundId;
    private String permalink;
    private String errorDetails;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getRoundId() {
        return roundId;
    }

    public void setRoundId(int roundId) {
        this.roundId = roundId;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }
}
