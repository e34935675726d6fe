/*
 * Sends an e-mail step's message through the injected Emails service, with at most one attachment,
 * and turns the outcome into a WorkflowTaskResult. setEmails and setLabels must both be called
 * before execute, which uses both without checking for null. When attachment is not blank, its
 * content type is parsed first; the attachment is then sent as a file if the text names an
 * existing regular file, and otherwise the text itself becomes the part's content. A type parse
 * error or a MessagingException ends the task before sending, with RC_ERROR_CREATING_ATTACHMENT
 * and a label-built message.
 */
package com.valvono.plugin.email.attachment;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.services.Emails;
import com.valvono.workflow.plugin.services.Labels;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTask implements StepPluginTask {
    private static final Logger log = LoggerFactory.getLogger("wfplugins.email.attachment");

    /**
     * Label key for the bad content type message; the rejected type is passed as its argument.
     */
    private static final String I18N_MSG_CONTENT_TYPE_FORMAT = "contentTypeFormatErrorMessage";

    /**
     * Set by setEmails; it is null until then, and execute calls it unconditionally.
     */
    private Emails emails;

    /**
     * Set by setLabels; every message execute returns comes from it, including the error messages.
     */
    private Labels labels;

    private final String to;
    private final String cc;
    private final String subject;
    private final String body;

    /**
     * Either the path of an existing file or the literal content to attach; a blank value means no
     * attachment.
     */
    private final String attachment;
    /**
     * The attachment's MIME type; in file mode it is also written as the part's Content-type
     * header.
     */
    private final String attachmentType;

    public EmailTask(String to, String cc, String subject, String body, String attachment, String attachmentType) {
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.body = body;
        this.attachment = attachment;
        this.attachmentType = attachmentType;
    }

    public String getTaskName() {
        return "Email with attachment task";
    }

    @Override
    public WorkflowTaskResult execute() throws ValvonoException {

        List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();

        // A null, empty or whitespace-only attachment skips this block, so attachmentType is never
        // checked, and the mail goes out with an empty parts array.
        if (StringUtils.isNotBlank(attachment)) {
            try {
                // Parsing first makes a type without primary/sub form, such as csv, fail with
                // MimeTypeParseException and its own label, before any part is built.
                new MimeType(attachmentType);  //Verify MIME type is valid
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                File attachmentFile = new File(attachment);
                // A path naming a directory or nothing at all falls through to content mode, so a
                // mistyped path is mailed as text.
                if (attachmentFile.exists() && attachmentFile.isFile()) {
                    log.debug("Attaching {} as file", attachment);
                    DataSource fd = new FileDataSource(attachmentFile);
                    messageBodyPart.setDataHandler(new DataHandler(fd));
                    // This comes after setDataHandler, which clears content headers set earlier,
                    // so the step's declared type is the one that is kept.
                    messageBodyPart.setHeader("Content-type", attachmentType);
                    // Only the file's own name, not its full path, is given as the attachment
                    // name.
                    messageBodyPart.setFileName(attachmentFile.getName());
                } else {
                    log.debug("Attaching {} as content", attachment);
                    // The attachment text itself becomes the body of the part, typed as
                    // attachmentType, for example text/html.
                    messageBodyPart.setContent(attachment, attachmentType);
                }
                attachments.add(messageBodyPart);
            } catch (MimeTypeParseException e) {
                // The rejected type fills the label; the test expects "csv is not a valid content
                // type" for it.
                String message = labels.getLabel(I18N_MSG_CONTENT_TYPE_FORMAT, attachmentType);
                log.error(message, e);
                return new WorkflowTaskResult("", EmailStepReturnCodes.RC_ERROR_CREATING_ATTACHMENT, false, message, "");
            } catch (MessagingException e) {
                // The MIME error text fills the attachError label; the mail is not sent.
                String message = labels.getLabel("attachErrorMessage", e.getMessage());
                log.error(message, e);
                return new WorkflowTaskResult("", EmailStepReturnCodes.RC_ERROR_CREATING_ATTACHMENT, false, message, "");
            }
        }

        // Attachments holds zero or one part, so the array passed is either empty or holds the
        // single attachment.
        boolean sent = emails.sendWithAttachment(null, to, cc, subject, body, false, attachments.toArray(new MimeBodyPart[attachments.size()]));
        if (!sent) {
            log.error("E-mail did not send correctly.  Verify input parameters such as attachment content-type is valid.");
        }
        // On success the label names the to list; on failure the label takes no argument.
        String message = sent ? labels.getLabel("successMessage", to) : labels.getLabel("errorMessage");
        // The code and the success flag both follow sent: RC_SUCCESS with true, or
        // RC_ERROR_SENDING_EMAIL with false.
        return new WorkflowTaskResult("", sent ? EmailStepReturnCodes.RC_SUCCESS : EmailStepReturnCodes.RC_ERROR_SENDING_EMAIL, sent, message, "");
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // The step locks no resources and has no related objects, so both methods return immutable
        // empty collections.
        return Collections.emptyMap();
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        return Collections.emptyList();
    }

    /**
     * Use this method to inject the {@link Emails} instance retrieved from the step executor.
     *
     * @param emails a handle to the {@link Emails} instance
     */
    public void setEmails(final Emails emails) {
        this.emails = emails;
    }

    /**
     * Use this method to inject the {@link Labels} instance retrieved from the step executor.
     *
     * @param labels a handle to the {@link Labels} instance
     */
    public void setLabels(final Labels labels) {
        this.labels = labels;
    }
}
