package com.solnotia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/**
 * Sends the service's exception and notification mails through Spring's JavaMailSender, which is
 * set up from spring.mail.*. Nothing is sent unless spring.mail.enabled is true. Callers keep the
 * cooldown between mails with getLastTimeSent and setLastTimeSent.
 */
@Component
public class Email {

    @Value("${spring.mail.enabled:false}")
    private boolean enabled;

    @Value("${spring.mail.to:#{null}}")
    private String to;

    @Value("${spring.mail.from:#{null}}")
    private String from;

    @Autowired(required = false)
    private JavaMailSender mailSender;

    // epoch seconds of the last mail; -1 until the first one
    private long lastTimeSent = -1;

    public long getLastTimeSent() {
        return lastTimeSent;
    }

    public void setLastTimeSent(long lastTimeSent) {
        this.lastTimeSent = lastTimeSent;
    }

    public void sendExceptionEmail(String overview, Exception e, Logger logger) {
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        send("Alert Integration Service error", overview + "\n\n" + stackTrace, logger);
    }

    public void sendNotificationEmail(String message, Logger logger) {
        send("Alert Integration Service notification", message, logger);
    }

    private void send(String subject, String text, Logger logger) {
        if (!enabled || mailSender == null) {
            logger.info("Mail is not enabled; not sending \"" + subject + "\".");
            return;
        }
        try {
            SimpleMailMessage message = new SimpleMailMessage();
            message.setFrom(from);
            message.setTo(to);
            message.setSubject(subject);
            message.setText(text);
            mailSender.send(message);
            logger.info("Sent \"" + subject + "\" mail to " + to + ".");
        } catch (Exception ex) {
            logger.warn("Could not send \"" + subject + "\" mail:", ex);
        }
    }
}
