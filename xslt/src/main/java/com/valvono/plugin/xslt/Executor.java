/*
 * Reads the step's configured source, destination, stylesheet and parameters, passes each through
 * variable substitution, and packs them into an XsltTask. The task is then handed to the task
 * queue, so this step only prepares the work and the transformation itself runs in
 * XsltTask.execute. Any target is accepted.
 */
package com.valvono.plugin.xslt;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.workflow.plugin.StepPluginExecutor;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.valvono.workflow.plugin.model.WorkflowStepConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a file and transforms it using an XSLT. Typically used for JUNIT test results.
 */
public class Executor extends StepPluginExecutor implements Constants {

    /**
     * Uses the same "plugin.xslt" logger name as XsltTask, so step and task messages share one
     * category.
     */
    private static final Logger log = LoggerFactory.getLogger("plugin.xslt");

    @Override
    public void executeStep(long stepId, WorkflowStepConfig data,
                            ManagedObjectReferenceWithProperties workflow,
                            ManagedObjectReferenceWithProperties target,
                            ManagedObjectReferenceWithProperties request)
        throws ValvonoException {

        log.info("Executing XSLT Step");

        // A fresh task is built on each call, and every configured value goes through
        // variables.substitute before being stored on it.
        XsltTask task = new XsltTask();
        task.setSource(variables.substitute(data.getDataAsString(KEY_SOURCE)));
        task.setDestination(variables.substitute(data.getDataAsString(KEY_DESTINATION)));
        task.setStylesheet(variables.substitute(data.getDataAsString(KEY_STYLESHEET)));

        // Parameters are given one key=value pair per line
        Map<String, String> paramMap = new HashMap<String, String>();
        // Splitting on runs of CR/LF also drops blank lines between pairs, e.g. "a=1\r\n\r\nb=2"
        // gives ["a=1", "b=2"] and the map {a=1, b=2}.
        String[] params = variables.substitute(data.getDataAsString(KEY_PARAMETERS, "")).split("[\\r\\n]+");
        for (String param : params) {
            String[] splitParam = param.split("=");
            // Only lines that split into exactly two pieces are kept; "x=y=z" gives three pieces
            // and "flag" gives one, so both are logged and skipped.
            if (splitParam.length == 2) {
                paramMap.put(splitParam[0], splitParam[1]);
            } else {
                log.warn("{} is not a valid key=value parameter", param);
            }
        }
        task.setParameters(paramMap);

        // The method returns as soon as the task is queued; success or failure is reported later
        // through the task's own result.
        tasks.submitTask(task);
    }

    /**
     * Every target is accepted, whatever its type or configuration.
     */
    @Override
    public boolean isValidTarget(ManagedObjectReference target, WorkflowStepConfig data) {
        return true;
    }
}
