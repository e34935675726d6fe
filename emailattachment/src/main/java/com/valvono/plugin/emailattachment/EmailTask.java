/*
 * Sends an e-mail step's message through the Emails service, which setEmails must supply before
 * execute is called. A non-blank attachment becomes one MIME part: a file part if the text names
 * an existing regular file, and otherwise the text itself, used as content of type attachmentType.
 * The content type is not parsed in advance. A MessagingException while building the part ends the
 * task with code 1 and no mail is sent, while a send that fails gives code 2. The result messages
 * are fixed English text.
 */
package com.valvono.plugin.emailattachment;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.services.Emails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTask implements StepPluginTask {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.email.attachment");
    /**
     * Null until setEmails is called; execute uses it without a check.
     */
    private Emails emails;
    private final String to;
    private final String cc;
    private final String subject;
    private final String body;
    private final String attachment;
    private final String attachmentType;

    public EmailTask(String to, String cc, String subject, String body, String attachment, String attachmentType) {
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.body = body;
        this.attachment = attachment;
        this.attachmentType = attachmentType;
    }

    @Override
    public String getTaskName() {
        return "Email with attachment task";
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {
        List<MimeBodyPart> attachments = new ArrayList<>();
        // A null, empty or whitespace-only attachment skips this block, and the mail is sent with
        // no attachment part.
        if (StringUtils.isNotBlank(attachment)) {
            try {
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                File attachmentFile = new File(attachment);
                // A path naming a directory or nothing at all falls through to content mode, so
                // the path text itself is mailed.
                if (attachmentFile.exists() && attachmentFile.isFile()) {
                    log.debug("Attaching {} as file", attachment);
                    DataSource fd = new FileDataSource(attachmentFile);
                    messageBodyPart.setDataHandler(new DataHandler(fd));
                    // This comes after setDataHandler, which clears content headers set earlier,
                    // so the step's type is the one that is kept.
                    messageBodyPart.setHeader("Content-type", attachmentType);
                    // Only the file's own name, not the full path, is given as the attachment
                    // name.
                    messageBodyPart.setFileName(attachmentFile.getName());
                } else {
                    log.debug("Attaching {} as content", attachment);
                    messageBodyPart.setContent(attachment, attachmentType);
                }

                attachments.add(messageBodyPart);
            } catch (MessagingException e) {
                String message = "Unable to attach content to email";
                log.error(message, e);
                // The cause is appended, giving "Unable to attach content to email due to: " plus
                // the exception text.
                return new WorkflowTaskResult("", "1", false, message + " due to: " + e.getMessage(), "");
            }
        }

        // The array is either empty or holds the single attachment part.
        boolean sent = emails.sendWithAttachment(null, to, cc, subject, body, false, attachments.toArray(new MimeBodyPart[attachments.size()]));
        String message = sent ? "Email successfully sent to " + to : "Email not sent, see logs";
        // Code 0 means sent and code 2 means the send failed; code 1 is used only for the
        // attachment error above.
        return new WorkflowTaskResult("", sent ? "0" : "2", sent, message, "");
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        return Collections.emptyMap();
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        return Collections.emptyList();
    }

    public void setEmails(Emails emails) {
        this.emails = emails;
    }
}
