/*
 * Tests the emailattachment step and its Validator. The written helper copies a scenario into
 * target with the emailattachment/ path prefix removed, runs it through StepRunner, and parses the
 * first recorded message file into a MimeMessage, so each call runs the step once. The tests check
 * recipients, body and attachment parts, a send without an attachment, and the error lists
 * Validator returns.
 */
package com.valvono.plugin.emailattachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;

class EmailAttachmentStepTest {

    /** Runs a scenario from this module's folder (its paths are relative to the top folder). */
    private static MimeMessage written(String name) throws Exception {
        // createDirectories makes target if it is missing and returns it, so the copy is placed
        // inside it.
        Path scenario = Files.createDirectories(Path.of("target")).resolve(name);
        // Stripping the module prefix makes the scenario's top-folder paths resolve from this
        // module's folder.
        Files.writeString(scenario, Files.readString(Path.of("scenarios", name)).replace("emailattachment/", ""));
        // Only the first message file recorded by the run is parsed; an empty Session is enough to
        // read it.
        try (InputStream in = Files.newInputStream(StepRunner.run(scenario.toString()).emails.get(0).toPath())) {
            return new MimeMessage(Session.getInstance(new Properties()), in);
        }
    }

    @Test
    void writesMessageWithRecipientsBodyAndAttachment() throws Exception {
        MimeMessage message = written("mail-file.json");
        // The two to addresses are expected as two separate TO recipients.
        assertEquals("ops@example.com, dev@example.com", InternetAddress.toString(message.getRecipients(RecipientType.TO)));
        assertEquals("lead@example.com", InternetAddress.toString(message.getRecipients(RecipientType.CC)));
        MimeMultipart parts = (MimeMultipart) message.getContent();
        assertEquals("Disk usage report attached.", parts.getBodyPart(0).getContent());
        BodyPart file = parts.getBodyPart(1);
        assertEquals("disk-usage.csv", file.getFileName());
        assertTrue(file.isMimeType("text/csv"));
        assertEquals(Files.readString(Path.of("scenarios/disk-usage.csv")), new String(file.getInputStream().readAllBytes()));

        BodyPart content = ((MimeMultipart) written("mail-content.json").getContent()).getBodyPart(1);
        // In content mode, part 1 carries the attachment text itself rather than a file.
        assertEquals("Release 2.4 fixes the login timeout.", content.getContent());
    }

    @Test
    void sendsWithoutAttachmentToAVariableRecipient() throws Exception {
        MimeMessage message = written("mail-body.json");
        assertEquals("ann@example.com", InternetAddress.toString(message.getRecipients(RecipientType.TO)));
        // A single part shows that only the body went out, with no attachment added.
        assertEquals(1, ((MimeMultipart) message.getContent()).getCount());
    }

    @Test
    void validatorReportsMissingAndMalformedFields() {
        Validator validator = new Validator();
        // A missing to and a missing attachment type are both reported; of the cc list, only the
        // malformed address is named.
        assertEquals(List.of("To is required", "lead.example.com is not a valid e-mail address",
                "Attachment content type is required"), validator.validate(Map.of("cc", "lead@example.com;lead.example.com",
                "subject", "s", "attachment", "x")));
        // Here the missing subject is reported but no missing attachment, so the attachment is
        // optional.
        assertEquals(List.of("ops.example.com is not a valid e-mail address", "Subject is required"),
                validator.validate(Map.of("to", "ops@example.com;ops.example.com")));
        // An empty attachmentType counts as missing whenever an attachment is given.
        assertEquals(List.of("Attachment content type is required"), validator.validate(Map.of("to", "ops@example.com",
                "subject", "s", "attachment", "x", "attachmentType", "")));
        // An empty attachment needs no content type, so no error is expected.
        assertEquals(List.of(), validator.validate(Map.of("to", "ops@example.com", "subject", "s", "attachment", "")));
    }
}
