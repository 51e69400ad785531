/*
 * Starts the Spring Boot application, either directly through main or, when deployed to a servlet
 * container, through configure, which registers this same class as the application's configuration
 * source.
 */
package com.solnotia;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

@SpringBootApplication
public class AlertIntegrationServiceApplication extends SpringBootServletInitializer {

    public static void main(String[] args) {
        SpringApplication.run(AlertIntegrationServiceApplication.class, args);
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(AlertIntegrationServiceApplication.class);
    }
}
