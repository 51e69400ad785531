/*
 * Holds one collector target's URL, its token, and the flag that decides whether certificate and
 * host name checks are skipped for it. Spring fills these through the setters during property
 * binding.
 */
package com.solnotia.webhookserver.endpoints;

/**
 * One Splunk HTTP Event Collector, bound per index from
 * endpoints.services[i].splunk-instances[j].
 */
public class SplunkInstance {

    private String url;
    private String token;
    /**
     * This is false when the setting is not configured, since a boolean field starts as false.
     */
    private boolean trustAllCerts;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }
}
