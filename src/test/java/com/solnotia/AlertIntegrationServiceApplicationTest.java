/*
 * Boots the whole application on a random free port and checks over real HTTP that the status
 * endpoint answers with its fixed text and that the configuration page is served.
 */
package com.solnotia;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AlertIntegrationServiceApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswersStatusAndConfigPage() {
        // This is an exact match, so any change to the status text fails the check.
        assertThat(rest.getForObject("/tewebhook/status", String.class)).isEqualTo("Working");
        ResponseEntity<String> config = rest.getForEntity("/config", String.class);
        assertThat(config.getStatusCodeValue()).isEqualTo(200);
        assertThat(config.getBody()).contains("Alert Integration Service");
    }
}
