/*
 * Runs recorded step scenarios through StepRunner and checks the Host's failure flag, comments and
 * results for plan, apply, destroy and an unparsable configuration. It also drives tag injection,
 * HCL parsing and printing, and the validator directly. The scenarios share one working directory,
 * which is emptied before each test. The destroy test runs the apply scenario first so that there
 * is something to destroy.
 */
package com.valvono.plugin.terraform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmenex.plugins.hcl4j.HCL2String;
import com.melmenex.plugins.hcl4j.HCLObject;
import com.melmenex.plugins.hcl4j.HCLParser;
import com.melmenex.plugins.hcl4j.HCLParserException;
import com.melmenex.plugins.hcl4j.symbols.Symbol;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.StepRunner;

/**
 * The scenarios run the terraform stand-in of stubs/bin, put on the PATH by the module's pom.
 */
class TerraformStepsTest {
    /**
     * The scenarios write their files into subdirectories of this path, such as r77 and 6021.
     */
    private static final Path WORK = Path.of("/tmp/terraform-steps");
    /**
     * The owner tag line as it appears in the plan output for each tagged resource.
     */
    private static final String OWNER_TAG = "tags.vcmdr:PrimaryOwnerName = \"Ann O'Neil\"";

    @BeforeEach
    void removeWorkingDirectory() throws Exception {
        if (Files.exists(WORK)) {
            try (Stream<Path> files = Files.walk(WORK)) {
                // Reverse order puts deeper paths before their parents, so files go before the
                // directories that hold them; a non-empty directory would not be deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void planTagsOnlyAwsResourcesAndMasksSecrets() throws Exception {
        Host host = StepRunner.run("scenarios/plan.json");

        assertFalse(host.failed);
        assertTrue(host.comments.contains(
                "Running terraform plan -no-color -input=false -out configuration.plan -var region=x -var aws_secret=*******"));
        String output = host.results.get(0).getOutput();
        // The limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of occurrences even when the output ends with the tag. Two occurrences match the
        // two tagged resources out of the three planned.
        assertEquals(2, output.split(OWNER_TAG, -1).length - 1, output);
        assertTrue(output.contains("+ dns_a_record_set.www\nPlan: 3 to add, 0 to change, 0 to destroy."), output);
        assertTrue(Files.exists(WORK.resolve("r77/configuration.plan")));
    }

    @Test
    void planKeepsHeredocsAndExpressionsAsWritten() throws Exception {
        Host host = StepRunner.run("scenarios/plan-heredoc.json");

        assertFalse(host.failed);
        String output = host.results.get(0).getOutput();
        assertTrue(output.contains("+ aws_instance.web\n") && output.contains(OWNER_TAG), output);
        String cfg = Files.readString(WORK.resolve("6021/configuration.tf"));
        // Expressions and the heredoc must be printed back exactly as written, with two-space
        // indentation.
        assertTrue(cfg.contains("  count = length(var.names)\n  instance_type = var.big ? \"m5.large\" : \"t3.micro\"\n"
                + "  user_data = <<-EOF\n    #!/bin/bash\n    echo '{\"role\": \"web\"}' > /etc/role.json\n    EOF\n  tags {\n"), cfg);
    }

    @Test
    void applyCreatesTheResources() throws Exception {
        Host host = StepRunner.run("scenarios/apply.json");

        assertFalse(host.failed);
        assertTrue(host.results.get(0).getOutput().contains("Apply complete! Resources: 3 added"));
    }

    @Test
    void destroyRemovesWhatApplyCreated() throws Exception {
        StepRunner.run("scenarios/apply.json");
        Host host = StepRunner.run("scenarios/destroy.json");

        assertFalse(host.failed);
        // The list must match exactly, so destroy may emit no comment other than this one.
        assertEquals(List.of("Running terraform destroy -no-color -force -input=false -auto-approve -var region=x -var aws_secret=*******"),
                host.comments);
        assertTrue(host.results.get(0).getOutput().contains("Destroy complete! Resources: 3 destroyed."));
    }

    @Test
    void tagsAreInjectedOnceAndTheConfigurationParsesAgain() throws Exception {
        String cfg = "resource \"aws_instance\" \"web\" {\n  tags {\n    Name = \"web\"\n    \"vcmdr:Organization\" = \"Old\"\n  }\n}\n"
                + "resource \"azurerm_resource_group\" \"rg\" {\n  name = \"rg\"\n}\n"
                + "resource \"google_compute_instance\" \"vm\" {\n  labels = { team = \"web\" }\n}\n";
        // The quotes inside the organization value check that escaping survives printing and
        // parsing again.
        Tag[] tags = {new Tag(Constants.TAG_ORGANIZATION, "Web \"Team\""), new Tag(Constants.TAG_PRIMARY_OWNER_LOGIN, "ann")};
        HCLObject configuration = new HCLParser().parse(cfg);
        new InjectMetadata().injectTags(configuration, tags);
        // A second injection with the same tags must leave one entry per key, which the map
        // comparison below checks.
        new InjectMetadata().injectTags(configuration, tags);
        // Printing and parsing again shows that the injected tree prints as valid HCL.
        HCLObject again = new HCLParser().parse(new HCL2String().toHcl(configuration));
        List<Symbol> resources = new ArrayList<>(again.getRootBlocks());
        // The existing Name tag is kept, the old organization value is replaced, and keys keep
        // their quotes because names are stored as written.
        assertEquals(Map.of("Name", "web", "\"vcmdr:Organization\"", "Web \"Team\"",
                "\"vcmdr:PrimaryOwnerLogin\"", "ann"), tagsOf(resources.get(0)));
        // The resource without a tags block gets a new one holding just the injected tags.
        assertEquals(Map.of("\"vcmdr:Organization\"", "Web \"Team\"", "\"vcmdr:PrimaryOwnerLogin\"", "ann"), tagsOf(resources.get(1)));
        // The third resource only has a labels attribute and must get no tags block.
        assertTrue(resources.get(2).getChildren().stream().noneMatch(s -> "tags".equals(s.getName())));
    }

    private static Map<String, Object> tagsOf(Symbol resource) {
        // get() throws if there is no tags child, which fails the test.
        Symbol tags = resource.getChildren().stream().filter(s -> "tags".equals(s.getName())).findFirst().get();
        // toMap throws on a duplicate name, so a tag injected twice would also fail here.
        return tags.getChildren().stream().collect(Collectors.toMap(Symbol::getName, s -> s.getValue().value));
    }

    @Test
    void unreadableConfigurationEndsWithCode101() throws Exception {
        Host host = StepRunner.run("scenarios/plan-unreadable.json");

        assertTrue(host.failed);
        assertEquals("101", host.results.get(0).getCode());
        // When parsing fails, terraform is never run.
        assertTrue(host.comments.stream().noneMatch(c -> c.startsWith("Running terraform")));
        // An unterminated string literal must raise the parser exception.
        assertThrows(HCLParserException.class, () -> new HCLParser().parse("a = \"open\n"));
    }

    @Test
    void validatorNeedsHostAndConfiguration() {
        // A host made only of whitespace counts as missing, and the errors come in this order.
        assertEquals(List.of("Terraform host is required", "Configuration is required"),
                new CommonValidator().validate(Map.of(Constants.KEY_TERRAFORM_HOST, " ")));
    }
}
