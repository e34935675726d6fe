/*
 * Holds the inputs for one PKS cluster operation plus the session state that PksUtils adds during
 * it. The full constructor carries everything a create needs. The short one leaves plan, domain,
 * node count and timeout null for kubeconfig, list and delete calls. loginToPks fills in the SSL
 * context and the caller stores the token. Later requests in the same operation read both back, so
 * a login must come before any API call.
 */
package com.valvono.plugin.pks;

import com.valvono.events.model.Sensitive;
import com.valvono.workflow.plugin.model.Credential;

import javax.net.ssl.SSLContext;

public class PksClusterDetails {
    //Params for the create/delete cluster
    private String apiServer;
    private String clusterName;
    private String planName;
    private String domainName;
    /**
     * Kept as text; createCluster sends it as the worker count only when it is neither null nor
     * empty.
     */
    private String numNodes;
    /**
     * Minutes as text, for example "30" gives 1,800,000 ms; null or non-numeric text falls back to
     * the 45-minute default.
     */
    private String creationTimeout;
    @Sensitive
    private Credential creds;

    // Params for PKS login and cluster ops.
    private PksOauthToken token;
    /**
     * Null until a login runs; each login replaces this context, and the token above is replaced
     * alongside it.
     */
    private SSLContext sc;

    /**
     * Used for cluster creation, where plan, domain, node count and timeout are all read.
     */
    public PksClusterDetails(String apiServer, String clusterName, String planName, String domainName, String numNodes, String creationTimeout, Credential creds) {
        this.apiServer = apiServer;
        this.clusterName = clusterName;
        this.planName = planName;
        this.domainName = domainName;
        this.numNodes = numNodes;
        this.creationTimeout = creationTimeout;
        this.creds = creds;
    }

    // Create cluster object for create kube config/get cluster op.
    // Only few paramaters are used
    public PksClusterDetails(String apiServer, String clusterName, Credential creds) {
        this.apiServer = apiServer;
        this.clusterName = clusterName;
        this.creds = creds;
    }

    public String getApiServer() {
        return apiServer;
    }
    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public String getClusterName() {
        return clusterName;
    }
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getPlanName() {
        return planName;
    }
    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getDomainName() {
        return domainName;
    }
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getNumNodes() {
        return numNodes;
    }
    public void setNumNodes(String numNodes) {
        this.numNodes = numNodes;
    }

    public String getCreationTimeout() {
        return creationTimeout;
    }
    public void setCreationTimeout(String creationTimeout) {
        this.creationTimeout = creationTimeout;
    }

    public Credential getCredential() {
        return creds;
    }

    public PksOauthToken getToken() {
        return token;
    }
    public void setToken(PksOauthToken token) {
        this.token = token;
    }

    public SSLContext getSSLContext() {
        return sc;
    }
    public void setSSLContext(SSLContext sc) {
        this.sc = sc;
    }

}
