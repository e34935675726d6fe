/*
 * Tests the email-attachment step end to end and its Validator. The run helper copies a scenario
 * into target, removing the email-attachment/ path prefix, and runs it through StepRunner. The
 * written helper then parses the first message file the Host recorded back into a MimeMessage. The
 * tests check recipients, body and attachment parts for file and content attachments, a code 1
 * result with no mail for a bad content type, and the error lists Validator returns.
 */
package com.valvono.plugin.email.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvono.workflow.plugin.StepPluginTask.WorkflowTaskResult;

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
    private static Host run(String name) throws Exception {
        // createDirectories makes target if it is missing and returns it, so the copy is placed
        // inside it.
        Path scenario = Files.createDirectories(Path.of("target")).resolve(name);
        // Scenario paths start at the top folder; stripping the module prefix makes them resolve
        // from this module's folder, where the tests run.
        Files.writeString(scenario, Files.readString(Path.of("scenarios", name)).replace("email-attachment/", ""));
        return StepRunner.run(scenario.toString());
    }

    private static MimeMessage written(Host host) throws Exception {
        try (InputStream in = Files.newInputStream(host.emails.get(0).toPath())) {
            // An empty Properties session is enough to parse a stored message; nothing is sent.
            return new MimeMessage(Session.getInstance(new Properties()), in);
        }
    }

    @Test
    void writesMessageWithRecipientsBodyAndAttachment() throws Exception {
        MimeMessage message = written(run("mail-file.json"));
        // The two addresses in the to field are expected as two separate TO recipients.
        assertEquals("ops@example.com, owner@example.com", InternetAddress.toString(message.getRecipients(RecipientType.TO)));
        assertEquals("lead@example.com", InternetAddress.toString(message.getRecipients(RecipientType.CC)));
        MimeMultipart parts = (MimeMultipart) message.getContent();
        // Part 0 is the plain body and part 1 is the attachment.
        assertEquals("Disk usage report attached.", parts.getBodyPart(0).getContent());
        BodyPart file = parts.getBodyPart(1);
        assertEquals("disk-usage.csv", file.getFileName());
        assertTrue(file.isMimeType("text/csv"));
        // The decoded attachment bytes must match the source file exactly.
        assertEquals(Files.readString(Path.of("scenarios/disk-usage.csv")), new String(file.getInputStream().readAllBytes()));

        // In the content scenario, the attachment text is expected as an HTML part, not a file.
        BodyPart content = ((MimeMultipart) written(run("mail-content.json")).getContent()).getBodyPart(1);
        assertTrue(content.isMimeType("text/html"));
        assertEquals("<h1>Release 2.4</h1><p>Fixes the login timeout.</p>", content.getContent());
    }

    @Test
    void invalidContentTypeEndsWithCodeOne() throws Exception {
        Host host = run("bad-type.json");
        WorkflowTaskResult result = host.results.get(0);
        assertEquals("1", result.getCode());
        assertEquals("csv is not a valid content type", result.getMessage());
        // No recorded message file means the task stopped before sending.
        assertTrue(host.emails.isEmpty());
    }

    @Test
    void validatorReportsMissingAndMalformedFieldsButSkipsVariables() {
        Validator validator = new Validator();
        // The cc field is split at the semicolon; only the malformed address is reported, and
        // errors follow field order.
        assertEquals(List.of("To is required", "lead.example.com is not a valid e-mail address",
                "Attachment content type is required"), validator.validate(Map.of("cc", "lead@example.com;lead.example.com",
                "subject", "s", "body", "b", "attachment", "x")));
        assertEquals(List.of("ops.example.com is not a valid e-mail address", "Subject is required", "Body is required",
                "Attachment is required"), validator.validate(Map.of("to", "ops.example.com", "attachment_type", "text/csv")));
        // A field holding a #{...} variable gets no address check, even when it also holds the
        // invalid x.
        assertEquals(List.of(), validator.validate(Map.of("to", "#{request.owner.email}", "cc", "x;#{approver}",
                "subject", "s", "body", "b")));
    }
}
