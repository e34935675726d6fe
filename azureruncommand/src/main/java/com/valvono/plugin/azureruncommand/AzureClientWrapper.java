/*
 * Builds an authenticated Azure management client and uses it to run one script on a virtual
 * machine through Azure Run Command. Every constructor ends in the
 * credentials-plus-optional-subscription constructor, which picks the named subscription or falls
 * back to the account's default one, so the azure field is set once, at construction. runCommand
 * then folds the statuses Azure returns into one AzureResultWrapper.
 */
package com.valvono.plugin.azureruncommand;

import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.compute.RunCommandInput;
import com.microsoft.azure.management.compute.VirtualMachine;
import com.microsoft.rest.LogLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Wrapper class to simplify accessing the Azure API in the plugin
 */
public class AzureClientWrapper {

    Azure azure;

    public AzureClientWrapper(ApplicationTokenCredentials creds) throws IOException {
        this(creds, Optional.empty());
    }

    /**
     * An empty Optional selects the default subscription, while a present one selects exactly that
     * subscription id.
     */
    public AzureClientWrapper(ApplicationTokenCredentials creds, Optional<String> subscriptionId) throws IOException {
        if (subscriptionId.isPresent()) {
            azure = Azure.configure()
                    .withLogLevel(LogLevel.BASIC)
                    .authenticate(creds)
                    .withSubscription(subscriptionId.get());
        } else {
            azure = Azure.configure()
                    .withLogLevel(LogLevel.BASIC)
                    .authenticate(creds)
                    .withDefaultSubscription();
        }
    }
    /**
     * Left is the credentials and right the optional subscription, which is the shape
     * RunCommandExecutor builds from stored server credentials.
     */
    public AzureClientWrapper(Pair<ApplicationTokenCredentials, Optional<String>> credentials) throws IOException {
        this(credentials.getLeft(), credentials.getRight());
    }

    public AzureClientWrapper(String clientId, String domain, String secret) throws IOException {
        this(new ApplicationTokenCredentials(clientId, domain, secret, AzureEnvironment.AZURE));
    }

    public AzureClientWrapper(String clientId, String domain, String secret, String subscriptionId) throws IOException {
        this(new ApplicationTokenCredentials(clientId, domain, secret, AzureEnvironment.AZURE), Optional.of(subscriptionId));
    }

    public AzureResultWrapper runCommand(String vmId, String command, String commandId) {

        // Run Command takes a list of script lines, and the whole command string goes in as a
        // single entry.
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(command);

        // Each returned status is added in order with append(InstanceViewStatus); the
        // wrapper-to-wrapper append is the combiner, which only merges partial results when the
        // stream runs in parallel.
        return azure.virtualMachines()
                       .getById(vmId)
                       .runCommand(new RunCommandInput().withScript(commandList).withCommandId(commandId))
                       .value()
                       .stream()
                       .collect(AzureResultWrapper::new, AzureResultWrapper::append, AzureResultWrapper::append);
    }

}
