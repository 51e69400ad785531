/*
 * Polls an API on Spring schedules for alerts, enterprise agent cluster state, test metadata, test
 * metric data, activity log entries and platform status, and hands each stream to its own manager
 * object, which sends it on. It also transmits a heartbeat. Settings arrive through property-bound
 * fields. postInit builds the shared API client, resolves which account groups to monitor, then
 * constructs the managers, and sets the flag that lets the scheduled jobs do work only once all of
 * that has finished without an exception. Each job reads the current account group ids when it
 * runs. Many failures are logged and, subject to a cooldown, reported by email, and on shutdown
 * the enabled managers write their state files.
 */
package com.solnotia.apipoller;

import com.solnotia.util.APICallbackService;
import com.solnotia.util.Email;
import com.solnotia.util.misc.HelperClass;
import com.solnotia.util.network.Network;
import com.solnotia.util.network.TEAPI;
import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Configuration
@ComponentScan(basePackages = {"com.solnotia"})
@EnableEncryptableProperties  // annotation for jasypt encoding
@EnableScheduling
@EnableAsync
@Component
class TEAPIPoller {
    // Logger named after the runtime class; every job reports its failures here before any email
    // is attempted.
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // One callback service instance, passed to every manager built in postInit, so they all share
    // it.
    private final APICallbackService apiCallbackService = new APICallbackService();
    // Fixed intro text for every exception email; it embeds the JVM runtime name, evaluated once
    // when the instance is created.
    private final String emailOverview = "Alert Integration Service (API poller, process: "
            + ManagementFactory.getRuntimeMXBean().getName() + ") encountered an error during alert "
            + "notification processing. Please contact services@company.example for support and provide "
            + "the technical details shown below.";
    // The managers below stay null until postInit builds them, and some are built only when their
    // feature flag is on.
    private TestMetricDataManager testMetricDataManager;
    private TestMetadataManager testMetadataManager;
    private EnterpriseAgentClusterManager enterpriseAgentClusterManager;
    private ActivityLogManager activityLogManager;
    private AlertManager alertManager;
    // Test configurations captured in postInit and given to the alert manager for metadata
    // enrichment; stays null if fetching them fails.
    private Map<Integer, JSONObject> testConfigMap;

    // Master switch: when false, postInit only logs and every scheduled method returns without
    // doing anything.
    @Value("${teapipoller.general-parameters.runApiPoller:false}")
    boolean runApiPoller;

    @Value("${teapipoller.activityLogChecks.doQueryActivityLog:false}")
    boolean doQueryActivityLog;

    // Window as a duration string such as "15m"; it is passed unchanged to the activity log
    // manager.
    @Value("${teapipoller.activityLogChecks.activityLogDataWindow:15m}")
    String activityLogDataWindow;

    // Age limit in seconds for activity log entries, passed to the activity log manager.
    @Value("${teapipoller.activityLogChecks.maxActivityLogEntryAgeSeconds:600}")
    int maxActivityLogEntryAgeSeconds;

    // The same property also sets the fixed delay of the alert, account group and audit log jobs.
    @Value("${teapipoller.general-parameters.executionInterval:120000}")
    private long executionInterval;

    @Value("${spring.mail.enabled:false}")
    boolean sendmail;

    long lastEmailSentTime = -1;

    // minimum time (in seconds) between notification emails
    @Value("${serverMonitoring.emailNotificationCooldown:600}")
    int webhook_emailNotificationCooldown;

    // Ids of the monitored account groups, rebuilt by fetchAccountGroupNames; null until its first
    // successful id lookup. Managers receive the current array on each run.
    int[] accountGroupIds;

    // Ids of groups whose alert clear webhooks are suppressed; this same list object is handed to
    // the alert manager.
    List<Integer> suppressClearAGIds;

    // Names of monitored groups: starts as every group in the org, then is narrowed by the include
    // and exclude rules.
    private List<String> accountGroupStrs = new ArrayList<String>();
    // Names gathered from the suppression setting, later matched against resolved group names to
    // fill suppressClearAGIds.
    private List<String> suppressClearAGNames = new ArrayList<String>();

    @Value("${serverMonitoring.doLastReceivedWebhookMonitoring:false}")
    private boolean doLastReceivedWebhookMonitoring;

    // Cooldown in seconds between exception emails; compared against the email bean's last-sent
    // time, which is also in seconds.
    @Value("${serverMonitoring.emailNotificationCooldown:600}")
    private int webhookNotificationCooldown;

    // Whether email alerting is enabled (default: false)
    @Value("${spring.mail.enabled:false}")
    private boolean sendMail;

    // State file path for activity log processing, passed to the activity log manager.
    @Value("${teapipoller.activityLogChecks.activityStatusFilePath:data/activity_status_file.txt}")
    private String activityStatusFilePath;

    private HashMap<String, Long> activityLogObjectCache;

    // Enterprise Agent Cluster Monitoring
    @Value("${teapipoller.enterpriseAgentClustersChecks.doEnterpriseAgentsClustersCheck:false}")
    private boolean doEnterpriseAgentsClustersCheck;

    // State file for enterprise agent alerts, passed to the cluster manager with the thresholds
    // below.
    @Value("${teapipoller.enterpriseAgentClustersChecks.enterpriseAgentStatusFilePath:data/enterprise_agent_status_data.dat}")
    private String enterpriseAgentAlertFilePath;

    // Minutes a cluster may be offline, passed to the cluster manager.
    @Value("${teapipoller.enterpriseAgentClustersChecks.enterpriseAgentClusterOfflineMinutes:10}")
    private int enterpriseAgentClusterOfflineMinutes;

    // Utilization limit in percent, passed to the cluster manager.
    @Value("${teapipoller.enterpriseAgentClustersChecks.enterpriseAgentClusterMaxUtilLimitPct:80}")
    private int enterpriseAgentClusterMaxUtilLimitPct;

    // Check interval in seconds, passed to the cluster manager; the job's own schedule comes from
    // a separate millisecond property.
    @Value("${teapipoller.enterpriseAgentClustersChecks.enterpriseAgentCheckIntervalSeconds:600}")
    private int enterpriseAgentCheckIntervalSeconds;

    @Value("${teapipoller.enterpriseAgentClustersChecks.enterpriseAgentCheckTimestampFile:data/enterprise_agent_check_timestamp.dat}")
    private String enterpriseAgentCheckTimestampFile;

    // QueryAlertEndpoint
    @Value("${teapipoller.queryAlertEndpoint.doQueryAlertEndpoint:false}")
    private boolean doQueryAlertEndpoint;

    // State file the alert manager writes on shutdown via writeAlertFile.
    @Value("${teapipoller.queryAlertEndpoint.alertStatusFileName:data/alert_status.dat}")
    private String alertStatusFileName;

    // Enrichment needs both this flag and a non-null field list; otherwise postInit leaves
    // metadataFieldsForAlerts null.
    @Value("${teapipoller.queryAlertEndpoint.doMetadataEnrichment:false}")
    private boolean doMetadataEnrichment;

    // Defaults to null when the property is absent; Spring splits a comma-separated value into the
    // array.
    @Value("${teapipoller.queryAlertEndpoint.metadataFields:#{null}}")
    String[] metadataFieldsStrArr;
    // List copy of metadataFieldsStrArr built in postInit; stays null when enrichment is off.
    ArrayList<String> metadataFieldsForAlerts;

    // SendTestMetadata
    @Value("${teapipoller.sendTestMetadata.doSendTestMetadata:false}")
    private boolean doSendTestMetadata;

    // Interval in seconds for test metadata; the job itself is scheduled by a separate millisecond
    // property.
    @Value("${teapipoller.sendTestMetadata.testMetadataIntervalSeconds:3600}")
    private int testMetadataIntervalSeconds;

    // Timestamp file the metadata manager writes on shutdown.
    @Value("${teapipoller.sendTestMetadata.testMetadataTimestampFile:data/test_metadata_timestamp.txt}")
    private String testMetadataTimestampFile;

    // TestMetricData
    @Value("${teapipoller.testMetricData.doSendTestMetricData:false}")
    private boolean doSendTestMetricData;

    @Value("${teapipoller.testMetricData.getDetailedPathVisualizationData:false}")
    private boolean getDetailedPathVisualizationData;

    @Value("${teapipoller.testMetricData.getNormalPathVisualizationData:false}")
    private boolean getNormalPathVisualizationData;

    // Fetch window as a duration string such as "15m", passed to the metric data manager.
    @Value("${teapipoller.testMetricData.testMetricDataFetchWindow:15m}")
    private String testMetricDataFetchWindow;

    // The timestamp file and the round id file below are both saved by tearDown when metric data
    // is enabled.
    @Value("${teapipoller.testMetricData.testMetricDataTimestampFile:data/test_metric_data_timestamp.txt}")
    private String testMetricDataTimestampFile;

    @Value("${teapipoller.testMetricData.testMetricDataRoundIdFile:data/test_metric_data_roundids.txt}")
    private String testMetricDataRoundIdFile;

    // Whether path visualization data is fetched, passed to the metric data manager together with
    // the thread limit below.
    @Value("${teapipoller.testMetricData.doSendPathVisData:false}")
    private boolean doSendPathVisData;
    // Parameter to control the number of threads in the Thread pool which queries for path visualization data
    @Value("${teapipoller.testMetricData.maxNumAPIFetchThreads:5}")
    private int maxNumAPIFetchThreads;

    // How old (in seconds) can round ids in cache be (before draining on output metric data interval)
    @Value("${teapipoller.testMetricData.maxRoundIdAgeSeconds:3600}")
    private int maxRoundIdAgeSeconds;

    // Passed to the metric data manager as is.
    @Value("${teapipoller.testMetricData.getWebTransactionDetail:false}")
    private boolean getWebTransactionDetail;

    // Passed to the metric data manager, which decides what happens on the first run.
    @Value("${teapipoller.testMetricData.doTestMetricDataOnFirstRun:false}")
    private boolean doTestMetricDataOnFirstRun;

    // MetadataEnrichmentTestMetrics
    @Value("${teapipoller.testMetricData.doMetadataEnrichmentForTestMetrics:false}")
    private boolean doMetadataEnrichmentForTestMetrics;

    // Null unless configured; copied into metadataFieldsForTestMetrics only when enrichment for
    // metrics is enabled.
    @Value("${teapipoller.testMetricData.metadataFieldsForTestMetrics:#{null}}")
    String[] metadataFieldsForTestMetricsStrArr;
    // Stays null when metric enrichment is off, and the manager receives that null.
    ArrayList<String> metadataFieldsForTestMetrics;

    // Supplies the key/value pairs that heartbeat() turns into a JSON payload.
    @Autowired
    private Heartbeat heartbeat;

    @Value("${teapipoller.heartbeat.sendHeartbeat:false}")
    private boolean sendHeartbeat;

    // Heartbeat target; heartbeat() transmits to it whenever heartbeats are enabled, even when it
    // is left at null.
    @Value("${teapipoller.heartbeat.heartbeatUrl:#{null}}")
    private String heartbeatUrl;

    // Holds the include, exclude and suppress-clear name lists read by fetchAccountGroupNames.
    @Autowired
    private AccountGroupConfiguration accountGroupConfiguration;
    // Detect new account groups created in the org after initial integration is set up
    @Value("${teapipoller.general-parameters.detectNewAccountGroups:true}")
    private boolean detectNewAccountGroups;

    private HashMap<String, List<Integer>> testMetricRoundIdCache;

    // Downstream webhook server, given to APIPollerUtil and the cluster manager.
    @Value("${teapipoller.general-parameters.targetWebhookServerUrl:#{null}}")
    private String targetWebhookServerUrl;

    // Organization whose account groups are listed and resolved to ids.
    @Value("${teapipoller.general-parameters.organizationName:#{null}}")
    private String organizationName;

    // Maps group id to name; entries are added on each refresh and none are removed, so renamed or
    // dropped groups keep their old entries.
    private HashMap<Integer, String> accountGroupNames = new HashMap<Integer, String>();

    // Single API client built in postInit from the credential, proxy and timeout settings below,
    // then shared by every manager.
    private TEAPI teapi;

    @Value("${teapipoller.general-parameters.username:#{null}}")
    private String username;

    // Base URL of the API, passed last to the TEAPI constructor.
    @Value("${teapi.apiUrl:https://api.solnotia.com}")
    private String apiUrl;

    @Value("${teapipoller.general-parameters.apiVersion:v6}")
    private String apiVersion;

    // Credentials used by TEAPI for every API request.
    @Value("${teapipoller.general-parameters.basicAuthToken:#{null}}")
    private String basicAuthToken;

    // Whether we communicate via proxy or not
    @Value("${teapipoller.proxy.enabled:false}")
    private boolean proxyEnabled;

    // Proxy settings take effect only when proxyEnabled is true, and credentials only when
    // proxyRequiresAuth is true; all are handed to TEAPI.
    @Value("${teapipoller.proxy.address:'127.0.0.1'}")
    private String proxyAddress;

    @Value("${teapipoller.proxy.port:3128}")
    private int proxyPort;

    @Value("${teapipoller.proxy.requiresAuth:false}")
    private boolean proxyRequiresAuth;

    // http or https
    @Value("${teapipoller.proxy.type:http}")
    private String proxyType;

    @Value("${teapipoller.proxy.credentials.username:#{null}}")
    private String proxyUsername;

    @Value("${teapipoller.proxy.credentials.password:#{null}}")
    private String proxyPassword;

    // Backoff and retry count for API calls, both passed to TEAPI.
    @Value("${teapipoller.general-parameters.apiCallBackoffMs:5000}")
    private int apiCallBackoffMs;

    @Value("${teapipoller.general-parameters.apiMaxRetries:3}")
    private int apiMaxRetries;

    // Socket timeouts in milliseconds, both passed to TEAPI.
    @Value("${teapipoller.general-parameters.apiSocketConnectTimeoutMs:3000}")
    private int apiSocketConnectTimeoutMs;

    @Value("${teapipoller.general-parameters.apiSocketReadTimeoutMs:3000}")
    private int apiSocketReadTimeoutMs;

    // directory to hold all state data files (alert timestamps, test metrics, enterprise agent state data etc)
    @Value("${teapipoller.general-parameters.stateDataDirectory:data}")
    private String stateDataDirectory;

    // Whether to check the SolnoTia platform status page
    @Value("${teapipoller.status.doStatusCheck:false}")
    private boolean doSolnoTiaStatusCheck;

    // Status page URL polled by the status poller when the status check is enabled.
    @Value("${teapipoller.status.statusUrl:https://status.solnotia.com/api/v2/summary.json}")
    private String solnoTiaStatusUrl;

    // polling interval. Default 10 mins
    @Value("${teapipoller.status.intervalMs:600000}")
    private int solnoTiaStatusPollInterval;

    // Optional bean, so this field can stay null when no Email bean exists; its last-sent time
    // drives the email cooldown.
    @Autowired(required = false)
    private Email email;

    private Writer alertWriter;
    // Network helper wrapped by APIPollerUtil, which does the actual transmitting.
    private Network network;
    // Set only in postInit; heartbeat() checks it for null, because if post-initialization failed
    // early it never gets built.
    private APIPollerUtil apiPollerUtil;
    private HelperClass helperClass;
    private long lastMetadataRefreshSeconds;

    // Makes the first run of refreshEACacheData skip the refresh and only clear this flag.
    private boolean eaCheckFirstPass = true;

    // Shared by four jobs: the first of processAgentAlerts, processTestMetricData or
    // processAuditLogData to run clears it without updating its manager's groups, and
    // updateAccountGroups does nothing while it is still true.
    private boolean testAlertFirstPass = true;

    // Set as the last step of a successful postInit; until then every job except heartbeat does
    // nothing, and after an exception there it stays false.
    private boolean postInitReached = false;

    // Stops processTestMetricData from starting a new fetch while an earlier one is still running.
    private boolean metricDataFetchInProgress = false;

    // Built only when the status check is enabled, and used only when that flag is set.
    private SolnoTiaStatusPoller solnoTiaStatusPoller;

    // The suppression list must exist before fetchAccountGroupNames adds to it and before the
    // alert manager receives it.
    TEAPIPoller() {
        // Default Constructor
        suppressClearAGIds = new ArrayList<Integer>();
    }

    // Refreshes the enterprise agent cache on its own fixed delay. It is not @Async, so it runs on
    // the scheduler thread.
    @Scheduled(fixedDelayString = "${teapipoller.enterpriseAgentClustersChecks.agentCacheDataRefreshMs:300000}")
    public void refreshEACacheData() {
        if (this.runApiPoller) {
            try {
                // The first call only clears the flag, so the first cache refresh happens one
                // delay period later.
                if (!this.eaCheckFirstPass) {
                    // The cluster manager exists only after postInit, so the refresh waits for the
                    // ready flag.
                    if (this.postInitReached) {
                        this.enterpriseAgentClusterManager.updateEnterpriseAgentCacheData();
                    }
                } else {
                    this.eaCheckFirstPass = false;
                }
            } catch (Exception e) {
                this.logger.warn("Exception raised during EA cache refresh:", e);
            }
        }
    }

    // Updates the test configuration map periodically and pushes the new map into the alert
    // manager.
    @Async
    @Scheduled(fixedDelayString = "${teapipoller.sendTestMetadata.testMetadataIntervalMs:7200000}")
    public void refreshTestConfigurationMap() {
        if (this.runApiPoller) {
            try {
                if (this.postInitReached) {
                    this.testMetadataManager.updateTestConfigurationsMap();
                    // The alert manager exists only when alert querying is enabled; otherwise only
                    // the metadata manager's own map is updated.
                    if (this.alertManager != null) {
                        try {
                            // A failure while handing over the map is printed and does not affect
                            // the refresh that already ran.
                            this.alertManager.setTestConfigurationMap(this.testMetadataManager.getTestConfigurationsMap());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                this.logger.warn("Exception raised while refreshing test configuration map:", e);
            }
        }
    }

    // Refreshes the cluster manager's account groups, then runs the cluster check.
    @Async
    @Scheduled(fixedDelayString = "${teapipoller.enterpriseAgentClustersChecks.enterpriseAgentCheckIntervalMs:120000}")
    public void processAgentAlerts() {
        if (this.runApiPoller) {
            try {
                if (this.doEnterpriseAgentsClustersCheck && this.postInitReached) {
                    // Passes the latest ids from fetchAccountGroupNames so newly detected groups
                    // are checked; skipped on the first pass shared with the other jobs.
                    if (!this.testAlertFirstPass) {
                        this.enterpriseAgentClusterManager.updateAccountGroups(this.accountGroupIds);
                    } else if (this.testAlertFirstPass) {
                        this.testAlertFirstPass = false;
                    }
                    try {
                        // I/O and parse failures of the check are logged here; anything else
                        // reaches the outer catch.
                        this.enterpriseAgentClusterManager.doEnterpriseAgentsClustersCheck();
                    } catch (IOException | ParseException e) {
                        this.logger.warn("Could not perform EA cluster check:", e);
                    }
                }
            } catch (Exception e) {
                this.logger.warn("Exception raised during processing of enterprise agent alerts:", e);
            }
        }
    }

    // Polls the platform status page when the status check is enabled; failures are only logged,
    // never emailed.
    @Async
    @Scheduled(fixedDelayString = "${teapipoller.status.intervalMs:600000}")
    public void getSolnoTiaPlatformStatus() {
        if (this.runApiPoller) {
            try {
                if (this.postInitReached && doSolnoTiaStatusCheck) {
                    this.solnoTiaStatusPoller.getSolnoTiaStatus();
                }
            } catch (Exception e) {
                this.logger.warn("Exception raised while calling SolnoTia status page:", e);
            }
        }
    }

    // Fetches active alerts for the monitored groups and hands them to the alert manager on the
    // main execution interval.
    @Async
    @Scheduled(fixedDelayString = "${teapipoller.general-parameters.executionInterval:120000}")
    public void processTestAlerts() {
        if (this.runApiPoller) {
            try {
                if (this.doQueryAlertEndpoint && this.postInitReached) {
                    this.logger.info("Calling API and processing test alerts...");
                    try {
                        // The id array is read at call time, so a refresh by updateAccountGroups
                        // applies to the next run.
                        this.alertManager.buildAndSendAlertJSONPayloads(this.teapi.getActiveAlertsForAccountGroups(this.accountGroupIds));
                    } catch (Exception e) {
                        // Any failure in fetching or sending alerts ends up here and may trigger
                        // an exception email.
                        this.logger.warn("Exception raised from parseAlerts - continuing. Trace: ", e);
                        // catch email send exception
                        long timeNow = System.currentTimeMillis() / 1000;
                        // A last-sent time of -1 means no email has gone out yet, so the cooldown
                        // is skipped and the email goes out at once if mail is enabled.
                        if (this.email.getLastTimeSent() != -1) {
                            if (timeNow - this.email.getLastTimeSent() > this.webhookNotificationCooldown && this.sendMail) {
                                try {
                                    this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                                    // The timestamp is recorded only after a successful send, so a
                                    // failed send does not start the cooldown.
                                    this.email.setLastTimeSent(timeNow);
                                } catch (Exception exc) {
                                    this.logger.warn("Exception caught in email send", exc);
                                }
                            } else {
                                this.logger.info("Email sent within the last " + this.webhookNotificationCooldown
                                        + " seconds; will not send email.");
                            }
                        } else {
                            try {
                                if (this.sendMail) {
                                    this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                                    this.email.setLastTimeSent(timeNow);
                                }
                            } catch (Exception exc) {
                                this.logger.warn("Exception caught in email send", exc);
                            }
                        }
                    }
                    // Logged even when the alert step failed, because that failure was already
                    // caught above.
                    this.logger.info("Alert processing complete.");
                }
            } catch (Exception e) {
                this.logger.warn("Exception raised during processing of test alerts:", e);
            }
        }
    }

    @Async
    @Scheduled(fixedDelayString = "${teapipoller.general-parameters.executionInterval:120000}")
    public void updateAccountGroups() {
        if (this.runApiPoller) {
            try {
                // Waits until one of the other jobs has cleared the shared first-pass flag, so the
                // groups loaded by postInit are not fetched again right away.
                if (!this.testAlertFirstPass) {
                    if (this.detectNewAccountGroups && this.postInitReached) {
                        this.logger.info("Updating account groups.");
                        this.fetchAccountGroupNames();
                    }
                }
            } catch (Exception e) {
                // Failures here follow the same emailing rules as the alert job.
                this.logger.warn("Exception raised during attempt to update account group info:", e);
                // catch email send exception
                long timeNow = System.currentTimeMillis() / 1000;
                if (this.email.getLastTimeSent() != -1) {
                    if (timeNow - this.email.getLastTimeSent() > this.webhookNotificationCooldown && this.sendMail) {
                        try {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        } catch (Exception exc) {
                            this.logger.warn("Exception caught in email send", exc);
                        }
                    } else {
                        this.logger.info("Email sent within the last " + this.webhookNotificationCooldown
                                + " seconds; will not send email.");
                    }
                } else {
                    try {
                        if (this.sendMail) {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        }
                    } catch (Exception exc) {
                        this.logger.warn("Exception caught in email send", exc);
                    }
                }
            }
        }
    }

    // Builds and sends test metric payloads unless a previous fetch is still marked as running.
    @Async
    @Scheduled(fixedDelayString = "${teapipoller.testMetricData.testMetricDataIntervalMs:600000}")
    public void processTestMetricData() {
        if (this.runApiPoller) {
            try {
                // @Async hands each run to an executor, so the fixed delay does not wait for the
                // previous fetch to finish; the in-progress flag is what prevents overlapping
                // fetches.
                if (this.doSendTestMetricData && this.postInitReached && !this.metricDataFetchInProgress) {
                    this.logger.debug("Test metric data fetch starting...");
                    // Refreshes the manager's account groups, except on the shared first pass.
                    if (!this.testAlertFirstPass) {
                        this.testMetricDataManager.updateAccountGroups(this.accountGroupIds);
                    } else if (this.testAlertFirstPass) {
                        this.testAlertFirstPass = false;
                    }
                    try {
                        // Set just before the long fetch; the inner catch swallows its failures,
                        // so the flag reset below always runs after the fetch.
                        this.metricDataFetchInProgress = true;
                        this.testMetricDataManager.buildAndSendTestMetricJSONPayloads();
                    } catch (Exception e) {
                        this.logger.warn("Exception raised while sending test metric data to downstream(s)", e);
                    }
                    this.metricDataFetchInProgress = false;
                    this.logger.debug("Test metric data fetch complete.");
                } else if (metricDataFetchInProgress) {
                    this.logger.debug("Test metric data fetch still running; holding off on new execution.");
                }
            } catch (Exception e) {
                // Reached only by failures outside the fetch itself, such as updating the
                // manager's account groups.
                this.logger.warn("Exception raised during processing of test metric data:", e);
                // catch email send exception
                long timeNow = System.currentTimeMillis() / 1000;
                if (this.email.getLastTimeSent() != -1) {
                    if (timeNow - this.email.getLastTimeSent() > this.webhookNotificationCooldown && this.sendMail) {
                        try {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        } catch (Exception exc) {
                            this.logger.warn("Exception caught in email send", exc);
                        }
                    } else {
                        this.logger.info("Email sent within the last " + this.webhookNotificationCooldown
                                + " seconds; will not send email.");
                    }
                } else {
                    try {
                        if (this.sendMail) {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        }
                    } catch (Exception exc) {
                        this.logger.warn("Exception caught in email send", exc);
                    }
                }
            }
        }
    }


    @Async
    @Scheduled(fixedDelayString = "${teapipoller.general-parameters.executionInterval:120000}")
    public void processAuditLogData() {
        if (this.runApiPoller) {
            try {
                if (this.doQueryActivityLog && this.postInitReached) {
                    // Refreshes the manager's account groups, except on the shared first pass,
                    // which this job may be the one to clear.
                    if (!this.testAlertFirstPass) {
                        this.activityLogManager.updateAccountGroups(this.accountGroupIds);
                    } else {
                        this.testAlertFirstPass = false;
                    }
                    try {
                        this.activityLogManager.buildAndSendActivityLogWebhooks();
                    } catch (Exception e) {
                        // Send failures are logged only; emails are sent only for failures caught
                        // by the outer block.
                        this.logger.warn("Exception raised while sending audit log data to downstream(s)", e);
                    }
                }
            } catch (Exception e) {
                this.logger.warn("Exception raised during processing of audit log data:", e);
                // catch email send exception
                long timeNow = System.currentTimeMillis() / 1000;
                if (this.email.getLastTimeSent() != -1) {
                    if (timeNow - this.email.getLastTimeSent() > this.webhookNotificationCooldown && this.sendMail) {
                        try {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        } catch (Exception exc) {
                            this.logger.warn("Exception caught in email send", exc);
                        }
                    } else {
                        this.logger.info("Email sent within the last " + this.webhookNotificationCooldown
                                + " seconds; will not send email.");
                    }
                } else {
                    try {
                        if (this.sendMail) {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        }
                    } catch (Exception exc) {
                        this.logger.warn("Exception caught in email send", exc);
                    }
                }
            }
        }
    }

    @Async
    @Scheduled(fixedDelayString = "${teapipoller.sendTestMetadata.testMetadataIntervalMs:3600000}")
    public void processTestMetadata() {
        if (this.runApiPoller) {
            try {
                if (this.doSendTestMetadata && this.postInitReached) {
                    try {
                        this.testMetadataManager.buildAndSendTestMetadataJSONPayloads(this.accountGroupNames,
                                this.apiCallbackService, this.accountGroupIds);
                    } catch (Exception e) {
                        // Send failures are only logged here; the outer catch handles anything
                        // else.
                        this.logger.warn("Exception raised while sending test metadata to downstream(s)", e);
                    }
                }
            } catch (Exception e) {
                this.logger.warn("Exception raised during processing of test metadata:", e);
                // catch email send exception
                long timeNow = System.currentTimeMillis() / 1000;
                if (this.email.getLastTimeSent() != -1) {
                    if (timeNow - this.email.getLastTimeSent() > this.webhookNotificationCooldown && this.sendMail) {
                        try {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        } catch (Exception exc) {
                            this.logger.warn("Exception caught in email send", exc);
                        }
                    } else {
                        this.logger.info("Email sent within the last " + this.webhookNotificationCooldown
                                + " seconds; will not send email.");
                    }
                } else {
                    try {
                        if (this.sendMail) {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        }
                    } catch (Exception exc) {
                        this.logger.warn("Exception caught in email send", exc);
                    }
                }
            }
        }
    }


    // Rebuilds the monitored group list: all group names in the org, narrowed to the included
    // names, minus the excluded names. Then it resolves the remaining names to ids and fills the
    // suppression lists. When no include list is configured, nothing is included and the monitored
    // list ends up empty.
    private void fetchAccountGroupNames() {
        // get AccountGroupNames
        this.logger.info("Fetching account group names.");
        // The list is cleared, then refilled with every group in the organization, which serves as
        // the pool that include and exclude rules match against.
        accountGroupStrs.clear();
        // Stays null when no suppression setting exists, which later skips the suppression id
        // lookup.
        List<String> agsToSuppressClearsTmp = null;
        accountGroupStrs.addAll(this.teapi.getAllAccountGroupsByNameInOrg(this.organizationName));
        // include account groups to be monitored
        List<String> includedAgs = new ArrayList<String>();
        List<String> excludedAgs = new ArrayList<String>();
        if (this.accountGroupConfiguration.getInclude() != null) {
            for (String s : this.accountGroupConfiguration.getInclude()) {
                // traverse through the list of account group names
                if (!s.contains("*")) {
                    // simple case: no wildcards
                    if (accountGroupStrs.contains(s)) {
                        logger.info("Including account group "
                                + s + " in monitoring.");
                        // An exact name is included only if it exists in the org; an unknown name
                        // is silently ignored.
                        includedAgs.add(s);
                    }
                    continue;
                }
                // wildcard case: deal with regexes
                if (s.contains("*")) {
                    // Each "*" becomes "(.*)" and "$" is appended, so "Prod*" turns into
                    // "Prod(.*)$". Other regex characters in the configured name keep their regex
                    // meaning. The pattern must match the whole group name.
                    s = s + "$";
                    // Each configured pattern is tried against every org group, so one pattern can
                    // add many groups, and a group matched by two patterns is added twice.
                    for (String agName : accountGroupStrs) {
                        Pattern pattern = Pattern.compile(s.replace("*", "(.*)"));
                        Matcher matcher = pattern.matcher(agName);
                        if (matcher.matches()) {
                            // With matches() the whole name must match, so group(0) is the full
                            // group name.
                            String value = matcher.group(0);
                            logger.info("Including account group "
                                    + value + " for monitoring.");
                            includedAgs.add(value);
                        }
                    }
                }
            }
        }
        // exclude account groups not to be monitored
        if (this.accountGroupConfiguration.getExclude() != null) {
            // Exclusions are applied after all inclusions, so an excluded group stays out even if
            // an include rule matched it.
            List<String> accountGroupsToExclude =
                    this.accountGroupConfiguration.getExclude();
            for (String s : accountGroupsToExclude) {
                // An exact exclude name is used only if the group exists in the org; a name with
                // "*" that matches no group as written falls through to the wildcard step.
                if (accountGroupStrs.contains(s)) {
                    logger.info("Excluding account group "
                            + s + " from monitoring.");
                    excludedAgs.add(s);
                    continue;
                }
                if (s.contains("*")) {
                    // Same translation as for includes: "Test*" becomes "Test(.*)$", which matches
                    // "Test-Lab" but not "MyTest".
                    s = s + "$";
                    for (String agName : accountGroupStrs) {
                        Pattern pattern = Pattern.compile(s.replace("*", "(.*)"));
                        Matcher matcher = pattern.matcher(agName);
                        if (matcher.matches()) {
                            String value = matcher.group(0);
                            excludedAgs.add(value);
                            logger.info("Excluding account group "
                                    + value + " from monitoring.");
                        }
                    }
                }
            }
        }
        accountGroupStrs.clear();
        accountGroupStrs.addAll(includedAgs);
        // removeAll drops every occurrence, so groups added twice by overlapping include patterns
        // are still fully removed.
        accountGroupStrs.removeAll(excludedAgs);

        // check to see if "suppressAlertClearWebhooks" is set. If there is a
        // list of account groups for which we should not transmit alert clear
        // webhooks, populate suppressClearAGIds
        if (this.accountGroupConfiguration.getSuppressAlertClearWebhooks() !=
                null) {
            // Suppression lists are cleared and rebuilt only when the setting is present; without
            // it, earlier entries stay in suppressClearAGIds.
            agsToSuppressClearsTmp = this.accountGroupConfiguration.getSuppressAlertClearWebhooks();
            suppressClearAGIds.clear();
            suppressClearAGNames.clear();
            for (String s : agsToSuppressClearsTmp) {
                if (s.contains("*")) {
                    // Wildcard suppression patterns are matched only against the filtered
                    // monitored groups, not against the whole org.
                    for (String agName : accountGroupStrs) {
                        Pattern pattern = Pattern.compile(s.replace("*", "(.*)"));
                        Matcher matcher = pattern.matcher(agName);
                        // find() searches anywhere in the name and no "$" is added. group(0) is
                        // only the matched part: "Prod*" on "Prod-East" gives "Prod-East", but on
                        // "Old-Prod-East" it gives "Prod-East".
                        while (matcher.find()) {
                            String value = matcher.group(0);
                            suppressClearAGNames.add(value);
                            logger.info("Adding account group "
                                    + value +
                                    " to alert clear suppression list.");
                        }
                    }
                    continue;
                }
                // Plain names are added as written, without checking that such a group exists;
                // only names that later resolve to ids affect suppression.
                suppressClearAGNames.add(s);
                logger.info("Adding account group "
                        + s +
                        " to alert clear suppression list.");
            }
        }


        try {
            // Names are resolved to ids as a map, so duplicate names collapse to one entry and the
            // array below follows the map's iteration order.
            HashMap<String, Integer> acctGrpsNew = this.teapi.getAccountGroupIds(
                    accountGroupStrs, this.organizationName);
            // A new array replaces the old one only when this lookup succeeds; if it throws, the
            // previous ids stay in use, or null on the first run.
            this.accountGroupIds = new int[acctGrpsNew.size()];
            int i = 0;
            for (HashMap.Entry<String, Integer> hm : acctGrpsNew.entrySet()) {
                String agName = hm.getKey();
                int agId = hm.getValue();
                accountGroupNames.put(agId, agName);
                this.accountGroupIds[i] = agId; // need this for api calls
                if (agsToSuppressClearsTmp != null) {
                    // check against list for (to be) monitored account groups
                    if (suppressClearAGNames.contains(agName)) {
                        // A group's id enters the suppression list only when its resolved name
                        // matches a collected suppression name exactly.
                        this.suppressClearAGIds.add(agId);
                    }
                }
                i++;
            }
        } catch (Exception e) {
            logger.warn("Could not fetch account group ids:", e);
        }
        // During postInit the alert manager is not built yet, so it gets the suppression list
        // through its constructor; later refreshes update it here.
        if (this.alertManager != null) {
            this.alertManager.setSuppressClearAGIds(this.suppressClearAGIds);
        }
    }

    /**
     * Post-constructor initialization method. Uses @PostConstruct annotation
     * to ensure the container calls the method before any instance of the
     * class is put into service.
     */
    @PostConstruct
    public void postInit() {
        if (this.runApiPoller) {
            this.logger.info("API Poller is enabled.");
            try {
                // mkdir creates only the last directory level; if it fails, no log line is written
                // and the state files may fail to write later.
                File dir = new File(this.stateDataDirectory);
                if (!dir.exists()) {
                    if (dir.mkdir()) {
                        logger.info("Created state data directory " + this.stateDataDirectory + "/ ...");
                    }
                }
                // Both the flag and a configured field list are required; with either missing, the
                // alert manager receives a null list.
                if (this.doMetadataEnrichment && this.metadataFieldsStrArr != null) {
                    this.metadataFieldsForAlerts = new ArrayList<String>();
                    // load into ArrayList
                    this.metadataFieldsForAlerts.addAll(Arrays.asList(this.metadataFieldsStrArr));
                    this.logger.info("Test metadata enrichment enabled for alerts: " + this.metadataFieldsForAlerts);
                } else {
                    this.logger.info("Test metadata enrichment disabled for alerts.");
                }
                // Same rule for test metrics: flag plus configured fields, otherwise the metric
                // manager receives null.
                if (this.doMetadataEnrichmentForTestMetrics && this.metadataFieldsForTestMetricsStrArr != null) {
                    this.metadataFieldsForTestMetrics = new ArrayList<String>();
                    // load into ArrayList
                    this.metadataFieldsForTestMetrics.addAll(Arrays.asList(this.metadataFieldsForTestMetricsStrArr));
                    this.logger.info("Test metadata enrichment enabled for test metrics: " + this.metadataFieldsForTestMetrics);
                } else {
                    this.logger.info("Test metadata enrichment disabled for test metrics.");
                }
                this.network = new Network();
                // since credentials are used across classes, initialize TEAPI class
                this.teapi = new TEAPI(this.username, this.basicAuthToken,
                        this.apiVersion, this.proxyEnabled,
                        this.proxyRequiresAuth, this.proxyType,
                        this.apiCallBackoffMs,
                        this.apiSocketConnectTimeoutMs,
                        this.apiSocketReadTimeoutMs, this.apiMaxRetries,
                        this.proxyAddress, this.proxyPort,
                        this.proxyUsername, this.proxyPassword, this.apiUrl);
                // Must run after the client is built, since it calls the API, and before the
                // managers, which receive the resolved id array.
                this.fetchAccountGroupNames();

                // instantiate apiPollerUtil
                this.apiPollerUtil = new APIPollerUtil(this.network,
                        this.targetWebhookServerUrl);

                // The cluster and metadata managers are always built; the alert manager also needs
                // both of them.
                this.enterpriseAgentClusterManager = new EnterpriseAgentClusterManager(this.enterpriseAgentAlertFilePath,
                        this.enterpriseAgentClusterOfflineMinutes, this.enterpriseAgentClusterMaxUtilLimitPct,
                        this.enterpriseAgentCheckIntervalSeconds, this.targetWebhookServerUrl,
                        this.enterpriseAgentCheckTimestampFile, this.teapi, this.accountGroupIds);

                this.testMetadataManager = new TestMetadataManager(this.testMetadataTimestampFile, this.teapi,
                        this.apiPollerUtil, this.apiCallbackService, this.accountGroupIds);

                if (this.doQueryAlertEndpoint) {
                    try {
                        // A failure here leaves testConfigMap null, and the alert manager is still
                        // built with it.
                        this.testConfigMap = this.testMetadataManager.getTestConfigurationsMap();
                    } catch (Exception e) {
                        this.logger.warn("Could not retrieve test configuration map for alert metatdata enrichment:", e);
                    }
                    // Receives the suppression list object itself, so later additions made by
                    // fetchAccountGroupNames are seen without another call.
                    this.alertManager = new AlertManager(this.teapi, this.apiCallbackService,
                            this.metadataFieldsForAlerts, this.alertStatusFileName,
                            this.doMetadataEnrichment, this.metadataFieldsStrArr,
                            this.enterpriseAgentClusterManager, this.testConfigMap,
                            this.apiPollerUtil, this.suppressClearAGIds);
                }

                if (this.doSendTestMetricData) {
                    // Receives the accountGroupNames map itself, which fetchAccountGroupNames
                    // keeps adding to.
                    this.testMetricDataManager = new TestMetricDataManager(this.testMetricDataFetchWindow,
                            this.testMetricDataTimestampFile, this.testMetricDataRoundIdFile,
                            this.doSendPathVisData, this.maxNumAPIFetchThreads, this.maxRoundIdAgeSeconds,
                            this.teapi, this.metadataFieldsForTestMetrics, this.getWebTransactionDetail,
                            this.apiPollerUtil, this.doTestMetricDataOnFirstRun, this.accountGroupNames,
                            this.apiCallbackService, this.accountGroupIds, this.getDetailedPathVisualizationData,
                            this.getNormalPathVisualizationData);
                }

                if (this.doQueryActivityLog) {
                    this.activityLogManager = new ActivityLogManager(this.maxActivityLogEntryAgeSeconds,
                            this.activityLogDataWindow, this.accountGroupIds, this.activityStatusFilePath,
                            this.teapi, this.apiCallbackService, this.apiPollerUtil);
                }

                if (this.doSolnoTiaStatusCheck) {
                    this.solnoTiaStatusPoller = new SolnoTiaStatusPoller(this.solnoTiaStatusUrl, this.teapi, this.apiPollerUtil);
                }

                // Reached only if every step above completed; any exception leaves all ready-gated
                // jobs idle for the life of the process.
                this.postInitReached = true;

            } catch (Exception e) {
                // Startup failures follow the same cooldown rules as the scheduled jobs.
                this.logger.warn("Exception raised during post-initialization:", e);
                // catch email send exception
                long timeNow = System.currentTimeMillis() / 1000;
                if (this.email.getLastTimeSent() != -1) {
                    if (timeNow - this.email.getLastTimeSent() > this.webhookNotificationCooldown && this.sendMail) {
                        try {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        } catch (Exception exc) {
                            this.logger.warn("Exception caught in email send", exc);
                        }
                    } else {
                        this.logger.info("Email sent within the last " + this.webhookNotificationCooldown + " seconds; will not send email.");
                    }
                } else {
                    try {
                        if (this.sendMail) {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        }
                    } catch (Exception exc) {
                        this.logger.warn("Exception caught in email send", exc);
                    }
                }
            }
        } else {
            this.logger.info("API Poller is disabled.");
        }
    }

    // Sends the configured heartbeat payload on its own schedule. It is not @Async and is not
    // gated by postInitReached; instead it requires the transmit helper to exist.
    @Scheduled(fixedDelayString = "${teapipoller.heartbeat.heartbeatIntervalMs:300000}")
    public void heartbeat() {
        if (this.runApiPoller && this.sendHeartbeat && this.apiPollerUtil != null) {
            JSONObject heartbeatObj = new JSONObject();
            List<HeartbeatPayload> heartbeatPayloads =
                    this.heartbeat.getHeartbeatPayload();
            for (HeartbeatPayload heartbeatPayload : heartbeatPayloads) {
                // A value of "__timestamp" is replaced by the current epoch milliseconds, so each
                // heartbeat carries its send time.
                if (heartbeatPayload.getValue().equals("__timestamp")) {
                    // this is a timestamp
                    heartbeatObj.put(heartbeatPayload.getKey(), System.currentTimeMillis());
                    continue;
                }
                heartbeatObj.put(heartbeatPayload.getKey(),
                        heartbeatPayload.getValue());
            }
            try {
                // Only 200 counts as success; any other response code is just logged and no email
                // is sent for it.
                int responseCode = this.apiPollerUtil.transmit(heartbeatObj, this.heartbeatUrl);
                if (responseCode == 200) {
                    this.logger.info("Heartbeat sent to " + this.heartbeatUrl + " - success.");
                } else {
                    this.logger.info("Heartbeat sent to " + this.heartbeatUrl + " - error" +
                            " (response code: " + responseCode + ")");
                }
            } catch (IOException e) {
                // Only I/O failures of the transmit reach the email path.
                this.logger.warn("Unable to send heartbeat message to " + this.heartbeatUrl);
                // catch email send exception
                long timeNow = System.currentTimeMillis() / 1000;
                if (this.email.getLastTimeSent() != -1) {
                    if (timeNow - this.email.getLastTimeSent() > this.webhookNotificationCooldown && this.sendMail) {
                        try {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        } catch (Exception exc) {
                            this.logger.warn("Exception caught in email send", exc);
                        }
                    } else {
                        this.logger.info("Email sent within the last " + this.webhookNotificationCooldown
                                + " seconds; will not send email.");
                    }
                } else {
                    try {
                        if (this.sendMail) {
                            this.email.sendExceptionEmail(this.emailOverview, e, this.logger);
                            this.email.setLastTimeSent(timeNow);
                        }
                    } catch (Exception exc) {
                        this.logger.warn("Exception caught in email send", exc);
                    }
                }
            }
        }
    }

    /**
     * Cleanup routines on context shutdown
     */
    @PreDestroy
    public void tearDown() {
        if (this.runApiPoller) {
            if (this.doSendTestMetricData) {
                try {
                    // Both the timestamp state and the round id state are written for test metric
                    // data.
                    this.testMetricDataManager.saveTestMetricDataTimestampStateToFile();
                    this.testMetricDataManager.saveTestMetricDataRoundIdStateToFile();
                } catch (Exception e) {
                    this.logger.warn("Could not write test metric data state file: ", e);
                }
            }

            if (this.doQueryAlertEndpoint) {
                try {
                    this.alertManager.writeAlertFile();
                } catch (Exception e) {
                    this.logger.warn("Could not write alert data state file: ", e);
                }
            }

            if (this.doSendTestMetadata) {
                try {
                    // Writes the last recorded metadata push time, read back from the manager just
                    // before the write.
                    this.testMetadataManager.writeTestMetadataTimestampFile(
                            this.testMetadataManager.getLastTestMetadataPushTimestamp());
                } catch (Exception e) {
                    this.logger.warn("Could not write metadata timestamp file.");
                }
            }

        }
    }

}
