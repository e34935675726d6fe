/*
 * Runs one terraform step on a remote host. execute creates the working directory, can rewrite the
 * HCL configuration to tag aws_ and azurerm_ resources, uploads it as configuration.tf, runs
 * terraform init and then the subclass command. Each stage yields a WorkflowCommandResult, and the
 * first failure ends the run and becomes the task result. init and the three service setters must
 * be called before execute, since almost every helper records comments or runs commands through
 * those services.
 */
package com.valvono.plugin.terraform;

import com.melmenex.plugins.hcl4j.HCL2String;
import com.melmenex.plugins.hcl4j.HCLObject;
import com.melmenex.plugins.hcl4j.HCLParser;
import com.melmenex.plugins.hcl4j.HCLParserException;
import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowCommandResult;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;
import com.valvono.workflow.plugin.services.Actions;
import com.valvono.workflow.plugin.services.Labels;
import com.valvono.workflow.plugin.services.Workflows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class that knows how to run a terraform command
 */
public abstract class AbstractTerraformTask implements StepPluginTask, Constants {

    protected static Logger log = LoggerFactory.getLogger(LOGGER_NAME);

    protected Workflows workflows;
    protected Actions actions;
    protected Labels labels;
    protected ManagedObjectReferenceWithProperties workflow;
    protected ManagedObjectReferenceWithProperties request;
    protected ManagedObjectReferenceWithProperties target;

    protected String configuration;
    protected String terraformBinary;
    protected String terraformHost;
    protected String workingDir;
    /**
     * May hold an expression until the executor substitutes it. An empty value makes getWorkingDir
     * use the workflow id instead.
     */
    protected String planId;
    /**
     * Whitespace-separated name=value pairs, turned into -var arguments only for commands that ask
     * for them.
     */
    protected String variables;
    protected boolean injectMetadata;
    /**
     * Passed to every remote command call.
     */
    protected int timeout;

    @Override
    public WorkflowTaskResult execute() {
        String dir = getWorkingDir();
        WorkflowCommandResult res = createWorkingDirectory(dir);
        if (!res.isSuccess()) {
            return toTaskResult(res);
        }

        // With no configuration text nothing is uploaded, and init and the command run against
        // whatever the directory already holds.
        if (StringUtils.isNotBlank(configuration)) {
            // Starts as the raw text, so the upload still works when metadata injection is off.
            String cfg = configuration;

            // build tagging
            //
            if (injectMetadata) {
                res = injectMetadata(configuration, getTags());
                if (!res.isSuccess()) {
                    return toTaskResult(res);
                }

                // use the updated value
                //
                cfg = res.getOutput();
            }

            // getBytes uses the platform default charset for the uploaded file.
            res = createFile(String.format("%s/configuration.tf", dir), cfg.getBytes());
            if (!res.isSuccess()) {
                return toTaskResult(res);
            }
        }

        // init never gets -var arguments. ERROR_INIT is used only if the remote call throws; a
        // failed result from the host is returned as it is.
        res = executeTerraformCommand(dir, "init -no-color -input=false", ERROR_INIT, false);
        if (!res.isSuccess()) {
            return toTaskResult(res);
        }

        // Reached only after a successful init, and runs in the same directory.
        res = executeCommand(dir);

        return toTaskResult(res);
    }

    /**
     * Adds a tag only for each non-blank request property, in the order email, name, login,
     * organization, so the list may be empty.
     */
    private Collection<Tag> getTags() {
        List<Tag> tags = new ArrayList<>();

        String tag = (String) request.getProperty("primaryOwnerEmail");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag(TAG_PRIMARY_OWNER_EMAIL, tag));
        }

        tag = (String) request.getProperty("primaryOwnerName");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag(TAG_PRIMARY_OWNER_NAME, tag));
        }

        tag = (String) request.getProperty("primaryOwnerLogin");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag(TAG_PRIMARY_OWNER_LOGIN, tag));
        }

        tag = (String) request.getProperty("organization");
        if (StringUtils.isNotBlank(tag)) {
            tags.add(new Tag(TAG_ORGANIZATION, tag));
        }

        return tags;
    }

    /**
     * Parses the text, edits the tree in place and serialises it back. A blank result fails with
     * ERROR_TAGS. A parse or IO error fails with ERROR_TAGS_PARSE, and the label text becomes the
     * output.
     */
    private WorkflowCommandResult injectMetadata(String cfg, Collection<Tag> tags) {
        recordComment("messageInjectTags", tags);

        try {
            HCLParser parser = new HCLParser();
            HCLObject configuration = parser.parse(cfg);

            new InjectMetadata().injectTags(configuration, tags.toArray(new Tag[tags.size()]));

            String hcl = new HCL2String().toHcl(configuration);

            int code = StringUtils.isNotBlank(hcl) ? 0 : ERROR_TAGS;
            return new WorkflowCommandResult(hcl, code);
        } catch (HCLParserException | IOException e) {
            log.debug("Error injecting tags " + tags, e);
            return new WorkflowCommandResult(logError("errorInjectTags", e.getMessage()), ERROR_TAGS_PARSE);
        }
    }

    /**
     * Simple task to run after workinging directory is created and configuration is uploaded
     *
     * @param dir
     * @return
     */
    protected abstract WorkflowCommandResult executeCommand(String dir);

    /**
     * The command output fills both text fields, and success and code are copied unchanged.
     */
    protected WorkflowTaskResult toTaskResult(WorkflowCommandResult res) {
        return new WorkflowTaskResult(res.getOutput(), res.getCode(), res.isSuccess(), res.getOutput(), "");
    }

    /**
     * Create a new file on the terraform host
     *
     * @param path
     * @param contents
     * @return
     */
    protected WorkflowCommandResult createFile(String path, byte[] contents) {
        recordComment("messageCreateFile", path);

        try {
            actions.createFile(terraformHost, contents, path, true, true);
            return new WorkflowCommandResult("", 0);
        } catch (ValvonoException e) {
            log.debug("Error creating file " + path, e);
            return new WorkflowCommandResult(logError("errorCreateFile", labels.getExceptionText(e)), ERROR_CREATE_FILE);
        }
    }

    /**
     * Runs a two-line script: a cd into the quoted directory, then the terraform call. code
     * applies only when the remote call throws. Example: variables "region=eu access_key=abc" with
     * addVariables true appends -var 'region=eu' -var 'access_key=abc', while the recorded comment
     * shows access_key=*******.
     */
    protected WorkflowCommandResult executeTerraformCommand(String dir, String command, int code, boolean addVariables) {
        List<String> commands = new ArrayList<>();
        commands.add("cd " + shellQuote(dir));

        String vars = "";
        // Mirrors vars for the recorded comment, with the values of names containing _key or
        // _secret masked.
        String printableVars = vars;
        if (addVariables && StringUtils.isNotBlank(variables)) {
            // split on line feeds, carriage returns and white space
            //
            for (String var : variables.trim().split("\\s+|\\n|\\r")) {
                vars += " -var " + shellQuote(var);
                printableVars += " -var " + sanitizeVariable(var);
            }
        }
        commands.add(String.format("%s %s%s", terraformBinary, command, vars));

        recordComment("messageTerraformCommand", command + printableVars);

        try {
            WorkflowCommandResult wcr = actions.executeRemoteSSHCommand(terraformHost, true, timeout, StringUtils.join(commands, "\n"), new String[]{});
            log.debug(wcr.toString());
            return wcr;
        } catch (ValvonoException e) {
            log.debug("Error running terraform " + command, e);
            return new WorkflowCommandResult(logError("errorTerraformCommand", command, labels.getExceptionText(e)), code);
        }
        finally {
            // Runs after every attempt, whether it succeeded or threw, and removes this fixed path
            // on the host.
            deleteFile("/tmp/vcommander_script.txt");
        }
    }

    /**
     * Wraps the text in single quotes and replaces each embedded quote with '"'"' (close,
     * double-quoted quote, reopen), so the shell sees one literal word. For example, it's becomes
     * 'it'"'"'s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Splits on every '=', so only the text up to a second '=' is kept: a=b=c prints as a=b. A
     * bare name prints as name=, and names containing _key or _secret print seven asterisks.
     */
    private String sanitizeVariable(String var) {
        String[] v = var.split("=");
        String value = "";
        if (v[0].contains("_key") || v[0].contains("_secret")) {
            value = "*******";
        }
        else if (v.length > 1) {
            value = v[1];
        }

        return String.format("%s=%s", v[0], value);
    }

    /**
     * Create a working directory
     *
     * @param dir
     * @return
     */
    protected WorkflowCommandResult createWorkingDirectory(String dir) {
        recordComment("messageCreateDir", dir);

        try {
            // mkdir -p creates missing parents and does not fail on an existing directory, so
            // reruns with the same plan id reuse it.
            return actions.executeRemoteSSHCommand(terraformHost, false, timeout, "/bin/mkdir", new String[]{"-p", dir});
        } catch (ValvonoException e) {
            log.debug("Error creating working directory", e);
            return new WorkflowCommandResult(logError("errorCreateDir", labels.getExceptionText(e)), ERROR_CREATE_WORKING_DIR);
        }
    }

    /**
     * Delete a file on the terraform host
     *
     * @param file path of the file to delete
     */
    protected void deleteFile(String file) {
        // Failures are only reported, as a flagged workflow comment and a warning; nothing reaches
        // the caller.
        log.debug("Deleting {}", file);

        try {
            actions.executeRemoteSSHCommand(terraformHost, false, timeout, "/bin/rm", new String[]{"-f", file});
        }
        catch (ValvonoException e) {
            String text = labels.getLabel("errorDelete", file, e.getMessage());
            workflows.recordComment(text, true);
            log.warn(text);
        }
    }

    /**
     * An empty plan id falls back to the workflow id with a "w" prefix, e.g.
     * /tmp/valvono-terraform/w42.
     */
    protected String getWorkingDir() {
        // isEmpty, not isBlank, is used, so a whitespace-only plan id becomes the directory name.
        String id = planId;

        // default
        //
        if (StringUtils.isEmpty(planId)) {
            id = "w" + workflow.getId();
        }

        return String.format("%s/%s", workingDir, id);
    }

    /**
     * Provide a comment on the request infrastructure
     *
     * @param key
     * @param args
     * @return
     */
    protected String recordComment(String key, Object... args) {
        // Each progress message goes to the workflow comments and the info log, and the text is
        // returned.
        String text = labels.getLabel(key, args);
        workflows.recordComment(text, false);
        log.info(text);
        return text;
    }

    /**
     * Log an error to the containers log
     *
     * @param key
     * @param args
     * @return
     */
    protected String logError(String key, Object... args) {
        // Only logs, unlike recordComment. Callers put the returned text into the failed result's
        // output.
        String text = labels.getLabel(key, args);
        log.error(text);
        return text;
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources() {
        // Only the step target is reported, mapped to true.
        Map<ManagedObjectReference, Boolean> lockables = new HashMap<ManagedObjectReference, Boolean>();
        lockables.put(target, true);
        return lockables;
    }

    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects() {
        Set<ManagedObjectReference> relatedResources = new HashSet<ManagedObjectReference>();
        relatedResources.add(target);
        return relatedResources;
    }

    /**
     * Timeout, binary, directory, plan id and metadata injection (on unless set) have defaults.
     * Configuration, variables and host do not.
     */
    public void init(ManagedObjectReferenceWithProperties target, ManagedObjectReferenceWithProperties workflow, ManagedObjectReferenceWithProperties request, WorkflowStepConfig data) {
        this.timeout = data.getDataAsInt(KEY_TIMEOUT, DEFAULT_TIMEOUT);
        this.configuration = data.getDataAsString(KEY_CONFIGURATION);
        this.variables = data.getDataAsString(KEY_VARS);
        this.terraformHost = data.getDataAsString(KEY_TERRAFORM_HOST);
        this.terraformBinary = data.getDataAsString(KEY_TERRAFORM_BINARY, DEFAULT_BINARY);
        this.workingDir = data.getDataAsString(KEY_DIRECTORY, DEFAULT_DIRECTORY);
        this.planId = data.getDataAsString(KEY_PLAN_ID, DEFAULT_PLAN_ID);
        this.injectMetadata = data.getDataAsBoolean(KEY_METADATA, true);
        this.workflow = workflow;
        this.target = target;
        this.request = request;
    }

    public void setWorkflows(Workflows workflows) {
        this.workflows = workflows;
    }

    public void setActions(Actions actions) {
        this.actions = actions;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }
}
