package com.valvono.workflow.plugin.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import stubs.Host;

/**
 * Stand-in for the host's e-mail service: builds the message with javax.mail and, instead of
 * sending it, writes it as an .eml file into the outbox folder (setting stubs.outbox, default
 * target/outbox).
 */
public class Emails {
    private final Host host;

    public Emails(Host host) {
        this.host = host;
    }

    /**
     * Recipients are separated by ';'. Returns whether the message was written.
     */
    public boolean sendWithAttachment(String from, String to, String cc, String subject, String body, boolean html,
                                      MimeBodyPart[] attachments) {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            if (from != null) {
                message.setFrom(new InternetAddress(from));
            }
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
            if (cc != null && !cc.trim().isEmpty()) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc.replace(';', ',')));
            }
            message.setSubject(subject);
            MimeMultipart parts = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setContent(body == null ? "" : body, html ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
            parts.addBodyPart(text);
            for (MimeBodyPart attachment : attachments) {
                parts.addBodyPart(attachment);
            }
            message.setContent(parts);
            message.saveChanges();
            File outbox = new File(System.getProperty("stubs.outbox", "target/outbox"));
            outbox.mkdirs();
            File file = File.createTempFile("mail-", ".eml", outbox);
            try (OutputStream out = new FileOutputStream(file)) {
                message.writeTo(out);
            }
            host.emails.add(file);
            host.print("e-mail written", file.getPath());
            return true;
        } catch (MessagingException | IOException e) {
            host.print("e-mail not written", e.toString());
            return false;
        }
    }
}
