package com.valvono.plugin.jenkins;

import com.valvono.workflow.plugin.StepPluginValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A very quick and dirty validator for the Jenkins step.
 */
public class Validator extends StepPluginValidator implements Constants {
    private final static int MAX_INPUT_LENGTH_SERVER = 255;
    private final static int MAX_INPUT_LENGTH_JOB = 255;

    // labels
    private final static String I18N_MAX_CHAR_LIMIT = "overMaxCharLimit";
    private final static String I18N_REQUIRED = "isRequiredErrorMessage";
    private final static String LABEL_JENKINS_JOB = "lblJenkinsJob";
    private final static String LABEL_JENKINS_SERVER = "lblJenkinsServer";

    /**
     * Validates data mapped to this step's UI form.
     *
     * @param data the data to be checked.
     * @return a list of errors, if any. If no errors, a blank list is returned.
     */
    @Override
    public List<String> validate(Map<String, String> data) {
        List<String> errors = new ArrayList<>();

        String server = data.get(KEY_SERVER);
        if (StringUtils.isBlank(server)) {
            errors.add(getLabel(I18N_REQUIRED, getLabel(LABEL_JENKINS_SERVER)));
        } else if (server.length() > MAX_INPUT_LENGTH_SERVER) {
            errors.add(getLabel(I18N_MAX_CHAR_LIMIT, getLabel(LABEL_JENKINS_SERVER),
                    MAX_INPUT_LENGTH_SERVER));
        }

        String job = data.get(KEY_JOB);
        if (StringUtils.isBlank(job)) {
            errors.add(getLabel(I18N_REQUIRED, getLabel(LABEL_JENKINS_JOB)));
        } else if (job.length() > MAX_INPUT_LENGTH_JOB) {
            errors.add(getLabel(I18N_MAX_CHAR_LIMIT, getLabel(LABEL_JENKINS_JOB),
                    MAX_INPUT_LENGTH_JOB));
        }
        return errors;
    }

}
