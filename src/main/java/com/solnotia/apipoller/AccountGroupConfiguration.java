package com.solnotia.apipoller;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The account groups the API poller monitors, bound from teapipoller.include,
 * teapipoller.exclude and teapipoller.suppressAlertClearWebhooks. Names may hold "*" wildcards.
 * A list that is not configured stays null.
 */
@ConfigurationProperties(prefix = "teapipoller")
@Component
public class AccountGroupConfiguration {

    private List<String> include;
    private List<String> exclude;
    private List<String> suppressAlertClearWebhooks;

    public List<String> getInclude() {
        return include;
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }

    public List<String> getSuppressAlertClearWebhooks() {
        return suppressAlertClearWebhooks;
    }

    public void setSuppressAlertClearWebhooks(List<String> suppressAlertClearWebhooks) {
        this.suppressAlertClearWebhooks = suppressAlertClearWebhooks;
    }
}
