/*
 * Holds outbound-integration settings that Spring Boot binds from configuration keys under
 * endpoints.services, with one field per setting and a public getter and setter for each. When the
 * class is registered for configuration-properties binding, Spring creates an instance and fills
 * it through the setters. Relaxed binding matches each key to a setter name, so
 * endpoints.services.slack-webhook-url reaches setSlackWebhookUrl. The object has no logic and
 * checks nothing: a key that is never set leaves its field at the Java default, which is null for
 * strings, lists and arrays, false for booleans and 0 for ints. Getters return the stored
 * references, so lists, maps and arrays are shared rather than copied.
 */
package com.solnotia.webhookserver.endpoints;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The prefix is the root of every key this class reads, so renaming it, or renaming any setter,
 * changes which keys bind without any error. By Spring Boot's default, keys under the prefix that
 * match no setter are ignored rather than rejected. The annotation alone does not register a bean;
 * binding happens only once the class is enabled or scanned as configuration properties.
 */
@ConfigurationProperties(prefix = "endpoints.services")
public class EndpointProperties {
    /**
     * Only field that toString reports; null until the name key under the prefix is set.
     */
    private String name;
    private String slackChannel;
    private String slackWebhookUrl;
    /**
     * Binds from indexed keys such as numbers[0] and numbers[1], or from one comma-separated
     * value, so a value "a,b" yields a two-element list. An absent key leaves null rather than an
     * empty list, so readers must check for null before iterating.
     */
    private List<String> numbers;
    /**
     * Like every String setting here, this stays null when its key is absent; nothing in this
     * class rejects a missing value, so any check falls to the code that reads it.
     */
    private String twilioAccountSid;
    private String twilioAuthToken;
    private String snowUsername;
    private String snowPassword;
    private String snowWebhookUrl;
    /**
     * Each list element is one map built from the nested keys of one indexed entry, for example
     * snow-configuration-template[0].someKey. Values are typed Object, so readers must check or
     * cast each value before use; a nested block under an entry arrives as a further map.
     */
    private List<Map<String, Object>> snowConfigurationTemplate;
    private String hecToken;
    private String splunkWebhookUrl;
    /**
     * Primitive boolean, so an absent key reads as false, and an explicit false looks exactly like
     * a missing key to callers.
     */
    private boolean trustAllCertsSplunk;
    /**
     * Defaults to false when unset. A value Spring cannot convert to a boolean, such as "maybe",
     * fails binding at startup instead of falling back to false.
     */
    private boolean parseDescriptionData;
    /**
     * Binds one SplunkInstance per indexed entry, such as splunk-instances[0] and
     * splunk-instances[1], in index order; null when no entry is configured.
     */
    private List<SplunkInstance> splunkInstances;
    private String splunkCloudHecToken;
    private String splunkCloudWebhookUrl;
    /**
     * Separate flag from trustAllCertsSplunk, with the same false default; setting one has no
     * effect on the other.
     */
    private boolean trustAllCertsSplunkCloud;
    private String ddWebhookUrl;
    private String logglyWebhookUrl;
    private String strideWebhookUrl;
    private String strideAccessToken;
    private String msTeamsWebhookUrl;
    private String glipWebhookUrl;
    private String mattermostWebhookUrl;
    private String mattermostChannel;
    private String moogsoftWebhookUrl;
    private String moogsoftUsername;
    private String moogsoftPassword;
    /**
     * Stored as plain text. Nothing here compiles it, so an invalid pattern binds without error
     * and can only fail where some reader compiles it.
     */
    private String moogsoftAlertRulenameRegex;
    /**
     * String array: a single value "a,b,c" is split on commas into three elements, while indexed
     * keys fill one element each. Null when unset, so a reader must not assume an empty array.
     */
    private String[] moogsoftAlertRuleFields;
    private String moogsoftManager;
    private String bigPandaWebhookUrl;
    private String bigPandaBearerAuth;
    private String bigPandaAppKey;
    /**
     * Kept as free text; any string binds, and nothing in this class limits it to particular
     * values.
     */
    private String snmpVersion;
    private String snmpV2CCommunity_ro;
    private String snmpV3SecurityName;
    private String snmpV3AuthProtocol;
    private String snmpV3AuthPassword;
    private String snmpV3PrivProtocol;
    private String snmpV3PrivPassword;
    /**
     * Same comma splitting as the other arrays, so several entries can be given in one value or as
     * indexed keys.
     */
    private String[] snmpTrapSinks;
    private boolean snmpUseRequestEndpointForSeverity;
    /**
     * Free-text severity with no default or allowed set enforced here; null until configured, as
     * are the three severity fields after it.
     */
    private String snmpEATriggerSeverity;
    private String snmpEAClearSeverity;
    private String snmpTestTriggerSeverity;
    private String snmpTestClearSeverity;
    /**
     * One map per indexed entry, each holding whatever nested keys that entry defines. Values are
     * typed Object, so readers cast per key, and they must handle null when no entries exist.
     */
    private List<Map<String, Object>> snmpMessageRoutingConfigurations;
    /**
     * No fallback text is supplied by this class; the field is null until its own key is set.
     */
    private String snmpDefaultValueForEmptyField;
    private String esWebhookUrl;
    /**
     * Plain boolean like the other flags; getEsTrustAllCerts returns false when the key is
     * missing.
     */
    private boolean esTrustAllCerts;
    private String opsGenieKey;
    private String opsGenieAlertEndpointUrl;
    /**
     * Bound like the other String arrays; getOpsGenieAlertActions returns this exact array.
     */
    private String[] opsGenieAlertActions;
    private String opsGenieOwner;
    private String snowEMUsername;
    private String snowEMPassword;
    private String snowEMWebhookUrl;
    /**
     * Same shape as snowConfigurationTemplate but bound from its own key, so the two templates are
     * configured independently and never share entries.
     */
    private List<Map<String, Object>> snowEMConfigurationTemplate;
    private String voWebhookURL;
    private String zenossUsername;
    private String zenossPassword;
    private String zenossWebhookURL;
    private String zenossEvClass;
    private String zenossEvClassKey;
    /**
     * Separate from bmcTrueSightUpdateEventServerUrl: each URL binds from its own key, and neither
     * falls back to the other when one is missing.
     */
    private String bmcTrueSightCreateEventServerUrl;
    private String bmcTrueSightUpdateEventServerUrl;
    private String bmcTrueSightUsername;
    private String bmcTrueSightPassword;
    private String bmcTrueSightApplicationType;
    private String bmcTrueSightEventType;
    private String bmcTrueSightCellName;
    private String bmcTrueSightClass;
    private String bmcTrueSightCreateEventSeverity;
    private String bmcTrueSightCloseEventSeverity;
    private String bmcTrueSightCloseEventStatus;
    private String bmcTrueSightLoginServerUrl;
    private String bmcTrueSightTenantName;
    private String bmcTrueSightMcLocation;
    private String bmcTrueSightMcObject;
    private String bmcTrueSightMcObjectClass;
    private String bmcTrueSightMcParameter;
    private String bmcTrueSightMcHost;
    private String bmcTrueSightMcPriority;
    private String bmcTrueSightMcParameterValue;
    /**
     * Defaults to false. It is separate from the other trust flags, so each one must be set on its
     * own key.
     */
    private boolean bmcTrueSightTrustAllCerts;
    private String caUsername;
    private String caPassword;
    private String caWebhookUrl;
    private String caMetId;
    private String caSubsystemId;
    /**
     * These three severities are independent strings with no default; each stays null until its
     * own key is set.
     */
    private String caTestAlertSeverity;
    private String caAgentAlertTriggerSeverity;
    private String caAgentAlertClearSeverity;
    /**
     * Five separate slots, each bound from its own numbered key such as ca-custom-field1. They are
     * not a list, so a sixth slot would need a new field plus its getter and setter.
     */
    private String caCustomField1;
    private String caCustomField2;
    private String caCustomField3;
    private String caCustomField4;
    private String caCustomField5;
    private String webexTeamsUrl;
    private String dynatraceUrl;
    private String dynatraceToken;
    /**
     * Another list of maps with the same binding rules as the other configuration templates; null
     * until at least one indexed entry is given.
     */
    private List<Map<String, Object>> dynatraceConfigurationTemplate;
    private String zendeskSupportUrl;
    private String zendeskUsername;
    private String zendeskPassword;
    private String zendeskAPIToken;
    private List<Map<String, Object>> zendeskConfigurationTemplate;
    private String alertsApiWebhookUrl;
    private String alertsApiApiKey;
    private String alertsApiVersion;
    private String alertsApiType;
    /**
     * Order follows the configured value, so a value with three comma-separated items gives
     * elements 0, 1 and 2 in that order.
     */
    private String[] alertsApiSeverityLevels;
    /**
     * Despite the word Default in its name, this class gives the field no value of its own. Like
     * the clear-severity field below it, it stays null until its key is set.
     */
    private String alertsApiTriggerSeverityDefault;
    private String alertsApiClearSeverityDefault;
    /**
     * Reads as false unless the key is explicitly set to true.
     */
    private boolean alertsApiSendSingleAlertForIncident;
    private String customAPSubject;
    private String customAPText;
    /**
     * Stored as given with no path check; nothing here confirms that the directory exists or can
     * be written.
     */
    private String csvFileOutputDirectory;
    /**
     * Primitive int: an absent key reads as 0, so a reader cannot tell an unset key from an
     * explicit 0. A non-numeric value, or one beyond 2147483647, fails conversion and stops
     * binding at startup.
     */
    private int csvFileMaxStoreSize;
    /**
     * Same int rules as csvFileMaxStoreSize: 0 when unset, and a value such as "ten" or 3000000000
     * fails binding.
     */
    private int csvFileMaxNumberOfFilesOnDisk;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the bound list itself, so an add or remove by one caller changes the list that every
     * other reader sees.
     */
    public List<String> getNumbers() {
        return numbers;
    }

    /**
     * Replaces the whole reference. The passed list is stored, not copied, so later changes the
     * caller makes to it show through here.
     */
    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    @Override
    public String toString() {
        // Only the name is included, so URLs and credentials held in the other fields do not
        // appear in this text; a null name prints as "null".
        return "WHService:: Name: " + this.name;
    }

    public String getSlackChannel() {
        return slackChannel;
    }

    public void setSlackChannel(String slackChannel) {
        this.slackChannel = slackChannel;
    }


    public String getHecToken() {
        return hecToken;
    }

    public void setHecToken(String hecToken) {
        this.hecToken = hecToken;
    }

    public String getTwilioAccountSid() {
        return twilioAccountSid;
    }

    public void setTwilioAccountSid(String twilioAccountSid) {
        this.twilioAccountSid = twilioAccountSid;
    }

    public String getTwilioAuthToken() {
        return twilioAuthToken;
    }

    public void setTwilioAuthToken(String twilioAuthToken) {
        this.twilioAuthToken = twilioAuthToken;
    }

    public String getSlackWebhookUrl() {
        return slackWebhookUrl;
    }

    public void setSlackWebhookUrl(String slackWebhookUrl) {
        this.slackWebhookUrl = slackWebhookUrl;
    }

    public String getSplunkWebhookUrl() {
        return splunkWebhookUrl;
    }

    public void setSplunkWebhookUrl(String splunkWebhookUrl) {
        this.splunkWebhookUrl = splunkWebhookUrl;
    }

    public String getSnowWebhookUrl() {
        return snowWebhookUrl;
    }

    public void setSnowWebhookUrl(String snowWebhookUrl) {
        this.snowWebhookUrl = snowWebhookUrl;
    }

    public String getDdWebhookUrl() {
        return ddWebhookUrl;
    }

    public void setDdWebhookUrl(String ddWebhookUrl) {
        this.ddWebhookUrl = ddWebhookUrl;
    }

    public String getLogglyWebhookUrl() {
        return logglyWebhookUrl;
    }

    public void setLogglyWebhookUrl(String logglyWebhookUrl) {
        this.logglyWebhookUrl = logglyWebhookUrl;
    }

    public String getStrideWebhookUrl() {
        return strideWebhookUrl;
    }

    public void setStrideWebhookUrl(String strideWebhookUrl) {
        this.strideWebhookUrl = strideWebhookUrl;
    }

    public String getStrideAccessToken() {
        return strideAccessToken;
    }

    public void setStrideAccessToken(String strideAccessToken) {
        this.strideAccessToken = strideAccessToken;
    }

    /**
     * The one-line accessors behave exactly like the multi-line ones; layout has no effect on
     * binding.
     */
    public String getGlipWebhookUrl() { return glipWebhookUrl; }

    public void setGlipWebhookUrl(String glipWebhookUrl) { this.glipWebhookUrl = glipWebhookUrl; }

    public String getMsTeamsWebhookUrl() { return msTeamsWebhookUrl; }

    public void setMsTeamsWebhookUrl(String msTeamsWebhookUrl) { this.msTeamsWebhookUrl= msTeamsWebhookUrl; }

    public String getMattermostWebhookUrl() { return mattermostWebhookUrl; }

    public String getMattermostChannel() { return mattermostChannel; }

    public void setMattermostChannel(String mattermostChannel) { this.mattermostChannel= mattermostChannel; }

    /**
     * This setter sits after an unrelated getter, which does not matter, because binding finds
     * setters by name rather than by position.
     */
    public void setMattermostWebhookUrl(String mattermostWebhookUrl) { this.mattermostWebhookUrl= mattermostWebhookUrl; }

    public String getMoogsoftWebhookUrl() {
        return moogsoftWebhookUrl;
    }

    public void setMoogsoftWebhookUrl(String moogsoftWebhookUrl) {
        this.moogsoftWebhookUrl = moogsoftWebhookUrl;
    }

    public String getMoogsoftUsername() {
        return moogsoftUsername;
    }

    public void setMoogsoftUsername(String moogsoftUsername) {
        this.moogsoftUsername = moogsoftUsername;
    }

    public String getMoogsoftPassword() {
        return moogsoftPassword;
    }

    public void setMoogsoftPassword(String moogsoftPassword) {
        this.moogsoftPassword = moogsoftPassword;
    }

    public String getBigPandaWebhookUrl() { return bigPandaWebhookUrl; }

    public void setBigPandaWebhookUrl(String bigPandaWebhookUrl) { this.bigPandaWebhookUrl= bigPandaWebhookUrl; }

    public String getBigPandaBearerAuth() { return bigPandaBearerAuth; }

    public void setBigPandaBearerAuth(String bigPandaBearerAuth) { this.bigPandaBearerAuth= bigPandaBearerAuth; }

    public String getBigPandaAppKey() { return bigPandaAppKey; }

    public void setBigPandaAppKey(String bigPandaAppKey) { this.bigPandaAppKey= bigPandaAppKey; }

    public String getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public String getSnmpV2CCommunity_ro() {
        return snmpV2CCommunity_ro;
    }

    public void setSnmpV2CCommunity_ro(String snmpV2CCommunity_ro) {
        this.snmpV2CCommunity_ro = snmpV2CCommunity_ro;
    }

    public String getSnowUsername() {
        return snowUsername;
    }

    public void setSnowUsername(String snowUsername) {
        this.snowUsername = snowUsername;
    }

    public String getSnowPassword() {
        return snowPassword;
    }

    public void setSnowPassword(String snowPassword) {
        this.snowPassword = snowPassword;
    }

    public String getSplunkCloudHecToken() {
        return splunkCloudHecToken;
    }

    public void setSplunkCloudHecToken(String splunkCloudHecToken) {
        this.splunkCloudHecToken = splunkCloudHecToken;
    }

    public String getSplunkCloudWebhookUrl() {
        return splunkCloudWebhookUrl;
    }

    public void setSplunkCloudWebhookUrl(String splunkCloudWebhookUrl) {
        this.splunkCloudWebhookUrl = splunkCloudWebhookUrl;
    }

    public String getOpsGenieKey() {
        return opsGenieKey;
    }

    public void setOpsGenieKey(String opsGenieKey) {
        this.opsGenieKey = opsGenieKey;
    }

    public String getOpsGenieAlertEndpointUrl() {
        return opsGenieAlertEndpointUrl;
    }

    public void setOpsGenieAlertEndpointUrl(String opsGenieAlertEndpointUrl) {
        this.opsGenieAlertEndpointUrl = opsGenieAlertEndpointUrl;
    }

    public String getSnowEMUsername() {
        return snowEMUsername;
    }

    public void setSnowEMUsername(String snowEMUsername) {
        this.snowEMUsername = snowEMUsername;
    }

    public String getSnowEMPassword() {
        return snowEMPassword;
    }

    public void setSnowEMPassword(String snowEMPassword) {
        this.snowEMPassword = snowEMPassword;
    }

    public String getSnowEMWebhookUrl() {
        return snowEMWebhookUrl;
    }

    public void setSnowEMWebhookUrl(String snowEMWebhookUrl) {
        this.snowEMWebhookUrl = snowEMWebhookUrl;
    }

    /**
     * Returns the stored array, so writing into an element changes the setting for every later
     * caller.
     */
    public String[] getSnmpTrapSinks() {
        return snmpTrapSinks;
    }

    public void setSnmpTrapSinks(String[] snmpTrapSinks) {
        this.snmpTrapSinks = snmpTrapSinks;
    }

    public String getVoWebhookURL() {
        return voWebhookURL;
    }

    public void setVoWebhookURL(String voWebhookURL) {
        this.voWebhookURL = voWebhookURL;
    }

    /**
     * Boolean getter with the get prefix rather than is. JavaBeans accepts either form for a
     * primitive boolean, and binding goes through setEsTrustAllCerts in any case.
     */
    public boolean getEsTrustAllCerts() {
        return esTrustAllCerts;
    }

    public void setEsTrustAllCerts(boolean esTrustAllCerts) {
        this.esTrustAllCerts = esTrustAllCerts;
    }

    public String getEsWebhookUrl() {
        return esWebhookUrl;
    }

    public void setEsWebhookUrl(String esWebhookUrl) {
        this.esWebhookUrl = esWebhookUrl;
    }

    public String getZenossUsername() {
        return zenossUsername;
    }

    public void setZenossUsername(String zenossUsername) {
        this.zenossUsername = zenossUsername;
    }

    public String getZenossPassword() {
        return zenossPassword;
    }

    public void setZenossPassword(String zenossPassword) {
        this.zenossPassword = zenossPassword;
    }

    public String getZenossWebhookURL() {
        return zenossWebhookURL;
    }

    public void setZenossWebhookURL(String zenossWebhookURL) {
        this.zenossWebhookURL = zenossWebhookURL;
    }

    public boolean getTrustAllCertsSplunk() {
        return trustAllCertsSplunk;
    }

    public void setTrustAllCertsSplunk(boolean trustAllCertsSplunk) {
        this.trustAllCertsSplunk = trustAllCertsSplunk;
    }

    public String getZenossEvClass() {
        return zenossEvClass;
    }

    public void setZenossEvClass(String zenossEvClass) {
        this.zenossEvClass = zenossEvClass;
    }

    public String getZenossEvClassKey() {
        return zenossEvClassKey;
    }

    public void setZenossEvClassKey(String zenossEvClassKey) {
        this.zenossEvClassKey = zenossEvClassKey;
    }

    public boolean getTrustAllCertsSplunkCloud() {
        return trustAllCertsSplunkCloud;
    }

    public void setTrustAllCertsSplunkCloud(boolean trustAllCertsSplunkCloud) {
        this.trustAllCertsSplunkCloud = trustAllCertsSplunkCloud;
    }

    public String getBmcTrueSightUsername() { return bmcTrueSightUsername; }

    public void setBmcTrueSightUsername(String bmcTrueSightUsername) { this.bmcTrueSightUsername = bmcTrueSightUsername; }

    public String getBmcTrueSightPassword() {return bmcTrueSightPassword; }

    public void setBmcTrueSightPassword(String bmcTrueSightPassword) { this.bmcTrueSightPassword = bmcTrueSightPassword; }

    public String getBmcTrueSightApplicationType() { return bmcTrueSightApplicationType; }

    public void setBmcTrueSightApplicationType(String bmcTrueSightApplicationType) { this.bmcTrueSightApplicationType = bmcTrueSightApplicationType; }

    public String getBmcTrueSightEventType() { return bmcTrueSightEventType; }

    public void setBmcTrueSightEventType(String bmcTrueSightEventType) { this.bmcTrueSightEventType = bmcTrueSightEventType; }

    public String getBmcTrueSightCellName() { return bmcTrueSightCellName; }

    public void setBmcTrueSightCellName(String bmcTrueSightCellName) { this.bmcTrueSightCellName = bmcTrueSightCellName; }

    public String getBmcTrueSightClass() { return bmcTrueSightClass; }

    public void setBmcTrueSightClass(String bmcTrueSightClass) { this.bmcTrueSightClass = bmcTrueSightClass; }

    public String getBmcTrueSightLoginServerUrl() { return bmcTrueSightLoginServerUrl; }

    /**
     * Binding matches the method name, so the key is bmc-true-sight-login-server-url under the
     * prefix; the differently named parameter plays no part.
     */
    public void setBmcTrueSightLoginServerUrl(String bmcTrueSightLoginUrl) { this.bmcTrueSightLoginServerUrl = bmcTrueSightLoginUrl; }

    public String getBmcTrueSightTenantName() { return bmcTrueSightTenantName; }

    public void setBmcTrueSightTenantName(String bmcTrueSightTenantName) { this.bmcTrueSightTenantName = bmcTrueSightTenantName; }

    /**
     * Hands out the same array the binder stored; editing it in place changes what this getter
     * returns to everyone.
     */
    public String[] getOpsGenieAlertActions() {
        return opsGenieAlertActions;
    }

    public void setOpsGenieAlertActions(String[] opsGenieAlertActions) {
        this.opsGenieAlertActions = opsGenieAlertActions;
    }

    public String getOpsGenieOwner() {
        return opsGenieOwner;
    }

    public void setOpsGenieOwner(String opsGenieOwner) {
        this.opsGenieOwner = opsGenieOwner;
    }

    public String getBmcTrueSightCreateEventSeverity() {return bmcTrueSightCreateEventSeverity; }

    public void setBmcTrueSightCreateEventSeverity (String bmcTrueSightCreateEventSeverity) { this.bmcTrueSightCreateEventSeverity = bmcTrueSightCreateEventSeverity; }

    public String getBmcTrueSightCloseEventSeverity() { return bmcTrueSightCloseEventSeverity; }

    public void setBmcTrueSightCloseEventSeverity (String bmcTrueSightCloseEventSeverity) { this.bmcTrueSightCloseEventSeverity = bmcTrueSightCloseEventSeverity; }

    public String getBmcTrueSightCloseEventStatus() { return bmcTrueSightCloseEventStatus; }

    public void setBmcTrueSightCloseEventStatus (String bmcTrueSightCloseEventStatus) { this.bmcTrueSightCloseEventStatus = bmcTrueSightCloseEventStatus; }

    public String getBmcTrueSightMcLocation() { return bmcTrueSightMcLocation; }

    public void setBmcTrueSightMcLocation(String bmcTrueSightMcLocation) { this.bmcTrueSightMcLocation = bmcTrueSightMcLocation; }

    public String getBmcTrueSightMcObject() { return bmcTrueSightMcObject; }

    public void setBmcTrueSightMcObject(String bmcTrueSightMcObject) { this.bmcTrueSightMcObject = bmcTrueSightMcObject; }

    public String getBmcTrueSightMcObjectClass() { return bmcTrueSightMcObjectClass; }

    public void setBmcTrueSightMcObjectClass(String bmcTrueSightMcObjectClass) { this.bmcTrueSightMcObjectClass = bmcTrueSightMcObjectClass; }

    public String getBmcTrueSightMcParameter() { return bmcTrueSightMcParameter; }

    public void setBmcTrueSightMcParameter(String bmcTrueSightMcParameter) { this.bmcTrueSightMcParameter = bmcTrueSightMcParameter; }

    public String getBmcTrueSightMcHost() { return bmcTrueSightMcHost; }

    public void setBmcTrueSightMcHost(String bmcTrueSightMcHost) { this.bmcTrueSightMcHost = bmcTrueSightMcHost; }

    public String getBmcTrueSightMcPriority() { return  bmcTrueSightMcPriority; }

    public void setBmcTrueSightMcPriority(String bmcTrueSightMcPriority) { this.bmcTrueSightMcPriority = bmcTrueSightMcPriority; }

    public String getBmcTrueSightMcParameterValue() { return bmcTrueSightMcParameterValue; }

    public void setBmcTrueSightMcParameterValue(String bmcTrueSightMcParameterValue) { this.bmcTrueSightMcParameterValue = bmcTrueSightMcParameterValue; }

    public String getCaUsername() { return caUsername; }

    public void setCaUsername(String caUsername) { this.caUsername = caUsername; }

    public String getCaPassword() { return caPassword; }

    public void setCaPassword(String caPassword) { this.caPassword = caPassword; }

    public String getCaWebhookUrl() { return caWebhookUrl; }

    public void setCaWebhookUrl(String caWebhookUrl) { this.caWebhookUrl = caWebhookUrl; }

    public String getCaMetId() { return caMetId; }

    /**
     * Binding ignores the parameter name and takes the key from the setter name, ca-met-id under
     * the prefix; setCaSubsystemId works the same way.
     */
    public void setCaMetId(String metId) { this.caMetId = metId; }

    public String getCaSubsystemId() { return caSubsystemId; }

    public void setCaSubsystemId(String subsystemId) { this.caSubsystemId = subsystemId; }

    public String getCaCustomField1() { return caCustomField1; }

    public void setCaCustomField1(String customField1) { this.caCustomField1 = customField1; }

    public String getCaCustomField2() { return caCustomField2; }

    public void setCaCustomField2(String customField2) { this.caCustomField2 = customField2; }

    public String getCaCustomField3() { return caCustomField3; }

    public void setCaCustomField3(String customField3) { this.caCustomField3 = customField3; }

    public String getCaCustomField4() { return caCustomField4; }

    public void setCaCustomField4(String customField4) { this.caCustomField4 = customField4; }

    public String getCaCustomField5() { return caCustomField5; }

    public void setCaCustomField5(String customField5) { this.caCustomField5 = customField5; }

    public String getCaTestAlertSeverity() { return caTestAlertSeverity; }

    public void setCaTestAlertSeverity(String caTestAlertSeverity) { this.caTestAlertSeverity = caTestAlertSeverity; }

    public String getCaAgentAlertTriggerSeverity() { return caAgentAlertTriggerSeverity; }

    public void setCaAgentAlertTriggerSeverity(String caAgentAlertTriggerSeverity) { this.caAgentAlertTriggerSeverity = caAgentAlertTriggerSeverity; }

    public String getCaAgentAlertClearSeverity() { return caAgentAlertClearSeverity; }

    public void setCaAgentAlertClearSeverity(String caAgentAlertClearSeverity) { this.caAgentAlertClearSeverity = caAgentAlertClearSeverity; }

    public boolean getBmcTrueSightTrustAllCerts() {
        return bmcTrueSightTrustAllCerts;
    }

    public void setBmcTrueSightTrustAllCerts(boolean bmcTrueSightTrustAllCerts) {
        this.bmcTrueSightTrustAllCerts = bmcTrueSightTrustAllCerts;
    }

    public String getWebexTeamsUrl() {
        return webexTeamsUrl;
    }

    public void setWebexTeamsUrl(String webexTeamsUrl) {
        this.webexTeamsUrl = webexTeamsUrl;
    }

    public String getBmcTrueSightCreateEventServerUrl() {
        return bmcTrueSightCreateEventServerUrl;
    }

    /**
     * The parameter name is not part of the key; binding reads
     * bmc-true-sight-create-event-server-url, derived from the method name.
     */
    public void setBmcTrueSightCreateEventServerUrl(String bmcTrueSightCreateEventUrl) {
        this.bmcTrueSightCreateEventServerUrl = bmcTrueSightCreateEventUrl;
    }

    public String getBmcTrueSightUpdateEventServerUrl() {
        return bmcTrueSightUpdateEventServerUrl;
    }

    /**
     * Key follows the method name, bmc-true-sight-update-event-server-url, regardless of the
     * shorter parameter name.
     */
    public void setBmcTrueSightUpdateEventServerUrl(String bmcTrueSightUpdateEventUrl) {
        this.bmcTrueSightUpdateEventServerUrl = bmcTrueSightUpdateEventUrl;
    }

    /**
     * Returns false when the key is absent, the same as an explicit false.
     */
    public boolean getParseDescriptionData() {
        return parseDescriptionData;
    }

    public void setParseDescriptionData(boolean parseDescriptionData) {
        this.parseDescriptionData = parseDescriptionData;
    }

    public String getSnmpV3SecurityName() { return snmpV3SecurityName; }

    public void setSnmpV3SecurityName(String snmpV3SecurityName) { this.snmpV3SecurityName = snmpV3SecurityName; }

    public String getSnmpV3AuthProtocol() {
        return snmpV3AuthProtocol;
    }

    public void setSnmpV3AuthProtocol(String snmpV3AuthProtocol) {
        this.snmpV3AuthProtocol = snmpV3AuthProtocol;
    }

    public String getSnmpV3AuthPassword() {
        return snmpV3AuthPassword;
    }

    public void setSnmpV3AuthPassword(String snmpV3AuthPassword) {
        this.snmpV3AuthPassword = snmpV3AuthPassword;
    }

    public String getSnmpV3PrivProtocol() {
        return snmpV3PrivProtocol;
    }

    public void setSnmpV3PrivProtocol(String snmpV3PrivProtocol) {
        this.snmpV3PrivProtocol = snmpV3PrivProtocol;
    }

    public String getSnmpV3PrivPassword() {
        return snmpV3PrivPassword;
    }

    public void setSnmpV3PrivPassword(String snmpV3PrivPassword) {
        this.snmpV3PrivPassword = snmpV3PrivPassword;
    }

    /**
     * Returns the live list of maps, so changing a map inside it changes the routing data every
     * other reader sees.
     */
    public List<Map<String, Object>> getSnmpMessageRoutingConfigurations() {return snmpMessageRoutingConfigurations; }

    /**
     * Stores the given list without copying, so the caller keeps a reference that can still alter
     * it.
     */
    public void setSnmpMessageRoutingConfigurations(List<Map<String, Object>> snmpMessageRoutingConfigurations) {
        this.snmpMessageRoutingConfigurations = snmpMessageRoutingConfigurations;
    }

    public boolean getSnmpUseRequestEndpointForSeverity() {
        return snmpUseRequestEndpointForSeverity;
    }

    public void setSnmpUseRequestEndpointForSeverity(boolean snmpUseRequestEndpointForSeverity) {
        this.snmpUseRequestEndpointForSeverity = snmpUseRequestEndpointForSeverity;
    }

    public String getSnmpEATriggerSeverity() {
        return snmpEATriggerSeverity;
    }

    public void setSnmpEATriggerSeverity(String snmpEATriggerSeverity) {
        this.snmpEATriggerSeverity = snmpEATriggerSeverity;
    }

    public String getSnmpEAClearSeverity() {
        return snmpEAClearSeverity;
    }

    public void setSnmpEAClearSeverity(String snmpEAClearSeverity) {
        this.snmpEAClearSeverity = snmpEAClearSeverity;
    }

    public String getSnmpTestTriggerSeverity() {
        return snmpTestTriggerSeverity;
    }

    public void setSnmpTestTriggerSeverity(String snmpTestTriggerSeverity) {
        this.snmpTestTriggerSeverity = snmpTestTriggerSeverity;
    }

    public String getSnmpTestClearSeverity() {
        return snmpTestClearSeverity;
    }

    public void setSnmpTestClearSeverity(String snmpTestClearSeverity) {
        this.snmpTestClearSeverity = snmpTestClearSeverity;
    }

    public String getMoogsoftAlertRulenameRegex() {
        return moogsoftAlertRulenameRegex;
    }

    public void setMoogsoftAlertRulenameRegex(String moogsoftAlertRulenameRegex) {
        this.moogsoftAlertRulenameRegex = moogsoftAlertRulenameRegex;
    }

    /**
     * Null when unset; callers that loop over it need a null check first.
     */
    public String[] getMoogsoftAlertRuleFields() {
        return moogsoftAlertRuleFields;
    }

    public void setMoogsoftAlertRuleFields(String[] moogsoftAlertRuleFields) {
        this.moogsoftAlertRuleFields = moogsoftAlertRuleFields;
    }

    public String getMoogsoftManager() {
        return moogsoftManager;
    }

    public void setMoogsoftManager(String moogsoftManager) {
        this.moogsoftManager = moogsoftManager;
    }

    public String getDynatraceUrl() { return dynatraceUrl; }

    public void setDynatraceUrl(String dynatraceUrl) { this.dynatraceUrl = dynatraceUrl; }

    public String getDynatraceToken() { return dynatraceToken; }

    public void setDynatraceToken(String dynatraceToken) { this.dynatraceToken = dynatraceToken; }

    public List<Map<String, Object>> getSnowConfigurationTemplate() {
        return snowConfigurationTemplate;
    }

    public void setSnowConfigurationTemplate(List<Map<String, Object>> snowConfigurationTemplate) {
        this.snowConfigurationTemplate = snowConfigurationTemplate;
    }

    public String getZendeskSupportUrl()  {
        return zendeskSupportUrl;
    }

    public void setZendeskSupportUrl(String zendeskSupportUrl) {
        this.zendeskSupportUrl = zendeskSupportUrl;
    }

    public String getZendeskUsername()  {
        return zendeskUsername;
    }

    public void setZendeskUsername(String zendeskUsername) {
        this.zendeskUsername = zendeskUsername;
    }

    public String getZendeskPassword()  {
        return zendeskPassword;
    }

    public void setZendeskPassword(String zendeskPassword) {
        this.zendeskPassword = zendeskPassword;
    }

    /**
     * Returns the stored list of maps or null; each map's values are Object and must be cast by
     * the caller.
     */
    public List<Map<String, Object>> getZendeskConfigurationTemplate() {
        return zendeskConfigurationTemplate;
    }

    public void setZendeskConfigurationTemplate(List<Map<String, Object>> zendeskConfigurationTemplate) {
        this.zendeskConfigurationTemplate = zendeskConfigurationTemplate;
    }

    public List<Map<String, Object>> getSnowEMConfigurationTemplate() {
        return snowEMConfigurationTemplate;
    }

    public void setSnowEMConfigurationTemplate(List<Map<String, Object>> snowEMConfigurationTemplate) {
        this.snowEMConfigurationTemplate = snowEMConfigurationTemplate;
    }

    public String getZendeskAPIToken() {
        return zendeskAPIToken;
    }

    public void setZendeskAPIToken(String zendeskAPIToken) {
        this.zendeskAPIToken = zendeskAPIToken;
    }

    public List<Map<String, Object>> getDynatraceConfigurationTemplate() { return dynatraceConfigurationTemplate; }

    public void setDynatraceConfigurationTemplate(List<Map<String, Object>> dynatraceConfigurationTemplate) {
        this.dynatraceConfigurationTemplate = dynatraceConfigurationTemplate;
    }

    public String getAlertsApiWebhookUrl() {
        return alertsApiWebhookUrl;
    }

    public void setAlertsApiWebhookUrl(String alertsApiWebhookUrl) {
        this.alertsApiWebhookUrl = alertsApiWebhookUrl;
    }

    public String getAlertsApiApiKey() {
        return alertsApiApiKey;
    }

    public void setAlertsApiApiKey(String alertsApiApiKey) {
        this.alertsApiApiKey = alertsApiApiKey;
    }

    public String getAlertsApiVersion() {
        return alertsApiVersion;
    }

    public void setAlertsApiVersion(String alertsApiVersion) {
        this.alertsApiVersion = alertsApiVersion;
    }

    public String getAlertsApiType() {
        return alertsApiType;
    }

    public void setAlertsApiType(String alertsApiType) {
        this.alertsApiType = alertsApiType;
    }

    /**
     * Null when the key is missing, not an empty array.
     */
    public String[] getAlertsApiSeverityLevels() {
        return alertsApiSeverityLevels;
    }

    public void setAlertsApiSeverityLevels(String[] alertsApiSeverityLevels) {
        this.alertsApiSeverityLevels = alertsApiSeverityLevels;
    }

    public String getAlertsApiTriggerSeverityDefault() {
        return alertsApiTriggerSeverityDefault;
    }

    public void setAlertsApiTriggerSeverityDefault(String alertsApiTriggerSeverityDefault) {
        this.alertsApiTriggerSeverityDefault = alertsApiTriggerSeverityDefault;
    }

    public String getAlertsApiClearSeverityDefault() {
        return alertsApiClearSeverityDefault;
    }

    public void setAlertsApiClearSeverityDefault(String alertsApiClearSeverityDefault) {
        this.alertsApiClearSeverityDefault = alertsApiClearSeverityDefault;
    }

    public boolean getAlertsApiSendSingleAlertForIncident() {
        return alertsApiSendSingleAlertForIncident;
    }

    public void setAlertsApiSendSingleAlertForIncident(boolean alertsApiSendSingleAlertForIncident) {
        this.alertsApiSendSingleAlertForIncident = alertsApiSendSingleAlertForIncident;
    }

    public String getSnmpDefaultValueForEmptyField() {
        return snmpDefaultValueForEmptyField;
    }

    public void setSnmpDefaultValueForEmptyField(String snmpDefaultValueForEmptyField) {
        this.snmpDefaultValueForEmptyField = snmpDefaultValueForEmptyField;
    }

    public String getCsvFileOutputDirectory() {
        return csvFileOutputDirectory;
    }

    /**
     * Returns 0 for an unset key; any reader that uses it as a bound must decide what 0 means.
     */
    public int getCsvFileMaxStoreSize() {
        return csvFileMaxStoreSize;
    }

    /**
     * Accepts any int, including negative values; nothing here enforces a minimum.
     */
    public void setCsvFileMaxStoreSize(int csvFileMaxStoreSize) {
        this.csvFileMaxStoreSize = csvFileMaxStoreSize;
    }

    public void setCsvFileOutputDirectory(String csvFileOutputDirectory) {
        this.csvFileOutputDirectory = csvFileOutputDirectory;
    }

    public int getCsvFileMaxNumberOfFilesOnDisk() {
        return csvFileMaxNumberOfFilesOnDisk;
    }

    /**
     * Like setCsvFileMaxStoreSize, this accepts 0 and negative counts without complaint.
     */
    public void setCsvFileMaxNumberOfFilesOnDisk(int csvFileMaxNumberOfFilesOnDisk) {
        this.csvFileMaxNumberOfFilesOnDisk = csvFileMaxNumberOfFilesOnDisk;
    }

    /**
     * Returns the bound list or null; elements come back in the index order given in the
     * configuration.
     */
    public List<SplunkInstance> getSplunkInstances() {
        return splunkInstances;
    }

    /**
     * Replaces the whole list reference; new entries are not merged with earlier ones.
     */
    public void setSplunkInstances(List<SplunkInstance> splunkInstances) {
        this.splunkInstances = splunkInstances;
    }
    /**
     * Null until set, and returned exactly as configured, with no trimming or substitution.
     */
    public String getCustomAPSubject() {
        return customAPSubject;
    }

    public void setCustomAPSubject(String customAPSubject) {
        this.customAPSubject = customAPSubject;
    }

    /**
     * Same plain pass-through as getCustomAPSubject: null when its key is absent.
     */
    public String getCustomAPText() {
        return customAPText;
    }

    public void setCustomAPText(String customAPText) {
        this.customAPText = customAPText;
    }
}
