package com.valvono.plugin.pks;

import com.valvono.events.model.ManagedObjectReference;
import com.valvono.events.model.Sensitive;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.Credential;
import com.valvono.workflow.plugin.services.Labels;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Base for PKS step tasks. The cluster name, API server and credentials are fixed at construction.
 * Labels and PksUtils are injected later through setters, so they stay null until those are
 * called.
 */
public abstract class BasePksTask implements StepPluginTask{

    protected static final String PKS_API_CREATION_ERROR_WITH_DETAILS = "pksApiCreationErrorWithDetails";
    protected static final String CREATE_PKS_K8S_CLUSTER = "CREATE_PKS_K8S_CLUSTER";
    protected static final String PKS_API_CONNECTION_ERROR = "pksApiConnectionError";
    protected static final String CONTEXT_CREATION_ERROR = "contextCreationError";
    protected static final String LIST_PKS_K8S_CLUSTER = "LIST_PKS_K8S_CLUSTERS";

    private static final String BODY_JSON = "body";

    // set in the constructor
    private final String clusterName;
    private final String pksApiServer;
    // the PKS username and password
    @Sensitive
    private final Credential creds;

    /**
     * Outcome fields start as empty strings, except errorCode, which starts as null.
     */
    protected String logMessage = "";
    protected String errorCode = null;
    protected String comment = "";
    protected String output = "";

    // set after constructor via setter
    private Labels labels;
    private PksUtils pksUtils;

    public BasePksTask(String clusterName, String pksApiServer, Credential creds) {
        this.clusterName = clusterName;
        this.pksApiServer = pksApiServer;
        this.creds = creds;
    }

    public void setLabels(Labels labels) {
        this.labels = labels;
    }

    public Labels getLabels() {
        return labels;
    }

    /**
     * Returns the "body" field of a JSON error reply as text. The input comes back unchanged when
     * it is not a JSON object, when it has no body or a null body, or when it parses to JSON null.
     */
    protected String parseJsonErrorBody(String output) {
        try {
            JSONObject error = (JSONObject) (new JSONParser()).parse(output);
            if (error != null) {
                if (!error.containsKey(BODY_JSON) || error.get(BODY_JSON) == null) {
                    return output;
                } else {
                    return error.get(BODY_JSON).toString();
                }
            }
        } catch (ParseException | ClassCastException e) {
            return output;
        }
        return output;
    }

    @Override
    public Map<ManagedObjectReference, Boolean> getLockableResources()
    {
        // A new empty map is returned on each call, so this task locks no resources.
        return new HashMap<ManagedObjectReference, Boolean>();
    }

    /**
     * Return a collection of objects that the Task definition wants to add to the "related objects" list of the
     * Task Request.
     */
    @Override
    public Collection<? extends ManagedObjectReference> getRelatedObjects()
    {
        // This task adds no related objects to the request.
        return Arrays.asList();
    }

    // Getter and Setters of the class
    public void setPksUtils(PksUtils  pksUtils) {
        this.pksUtils = pksUtils;
    }

    public PksUtils getPksUtils() {
        return pksUtils;
    }

    public Credential getCredentials() {
        return creds;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getPksApiServer() {
        return pksApiServer;
    }
}
