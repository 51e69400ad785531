/*
 * Maps /config, for any HTTP method, to the view name "config", which Spring's view resolution
 * turns into the returned page.
 */
package com.solnotia.webhookserver.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ConfigController {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @RequestMapping("/config")
    public String config() {
        return "config";
    }
}
