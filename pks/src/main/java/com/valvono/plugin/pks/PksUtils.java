/*
 * Drives a PKS installation over HTTPS through JAX-RS clients. Each public cluster operation first
 * logs in at the UAA token endpoint, and the SSL context and bearer token from that login are
 * stored in the PksClusterDetails it was given. It then calls the cluster API with that token,
 * building a fresh client for each request and closing it afterwards. createCluster keeps polling
 * the cluster status until the cluster is no longer in progress or the timeout runs out, and it
 * logs in again on 401 replies. Failures surface as PKSValvonoException carrying a
 * PksStepReturnCodes value.
 */
package com.valvono.plugin.pks;

import com.valvono.plugin.pks.createpksk8scluster.PksClusterStatus;
import com.valvono.plugin.pks.createpksk8scluster.PksCreateClusterRequest;
import com.valvono.plugin.pks.exception.PKSValvonoException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities class used for logging into PKS, cluster creation and cluster status retrieval.
 */
public class PksUtils {
    /**
     * The create and list-all paths are the same, and so are the delete and single-status paths;
     * only the HTTP method tells them apart (POST, GET, DELETE).
     */
    private static final String CREATE_PKS_CLUSTER = "/v1/clusters";
    private static final String DELETE_PKS_CLUSTER = "/v1/clusters/%s";
    private static final String GET_PKS_CLUSTER_STATUS = "/v1/clusters/%s";
    private static final String GET_PKS_CLUSTER_STATUS_ALL = "/v1/clusters";
    private static final String GET_PKS_KUBECONFIG = "/v1/clusters/%s/binds";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String TOKEN_BEARER = "Bearer ";
    private static final String  CONTENT_TYPE = "Content-Type";

    /**
     * Pause between status polls; a 30-minute timeout allows at most about 360 polls, fewer once
     * request time is counted.
     */
    private static final long STATUS_POLLING = 5000;
    /**
     * Re-logins allowed per status read after 401 replies; with 2, one read makes up to three
     * requests before RC_TIMEOUT_ERROR.
     */
    private static final int MAX_LOGIN_RETRIES = 2;
    /**
     * Already in milliseconds, unlike the minute values that getTimeoutInMillis converts.
     */
    private static final int DEFAULT_TIMEOUT = 2700000; // 45 mins
    /**
     * Allows 1 to 253 characters from lowercase letters, digits and the bracketed punctuation;
     * "prod-01" matches, while "Prod_01" fails on both the capital and the underscore.
     */
    private static final Pattern REGEX_CLUSTER_NAME = Pattern.compile("^[a-z0-9-\\.,]{1,253}$");

    /**
     * Login and cluster API are reached on the same host, on ports 8443 and 9021.
     */
    private static final String UAA_OAUTH2_LOGIN_ENDPOINT = "https://%s:8443/oauth/token";
    private static final String  API_SERVER_URL = "https://%s:%s";
    private static final String  API_SERVER_PORT = "9021";


    public static boolean isValidK8sName(String name){
        return REGEX_CLUSTER_NAME.matcher(name).matches();
    }

    /**
     * Passing nulls to init makes JSSE use its default key managers, trust managers and random
     * source.
     */
    public SSLContext createSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sc = SSLContext.getInstance("TLSv1.2");
        // This system property applies to the whole JVM, so it affects every HttpsURLConnection in
        // the process, not only these clients.
        System.setProperty("https.protocols", "TLSv1.2");
        sc.init(null, null, null);

        return sc;
    }

    /**
     * Side effect: a fresh SSL context is stored in clusterDetails before the request, and the API
     * clients created later in the same operation reuse it.
     */
    public PksOauthToken loginToPks(PksClusterDetails clusterDetails) throws PKSValvonoException, UnsupportedEncodingException, NoSuchAlgorithmException, KeyManagementException {
        PksOauthToken token = null;

        SSLContext sc = createSSLContext();
        clusterDetails.setSSLContext(sc);

        Client loginClient = ClientBuilder.newBuilder().sslContext(sc).build()
                .register(JacksonJsonProvider.class);
        WebTarget target = loginClient.target(String.format(UAA_OAUTH2_LOGIN_ENDPOINT, clusterDetails.getApiServer()));

        // Password-grant form for the pks_cli client with an empty secret; username and password
        // are URL-encoded as UTF-8 so characters such as & or = in them cannot split the form
        // fields.
        StringBuilder body = new StringBuilder("client_id=pks_cli");
        body.append("&client_secret=");
        body.append("&grant_type=password");
        body.append("&password=" + URLEncoder.encode(clusterDetails.getCredential().getPassword(), "UTF-8"));
        body.append("&response_type=token");
        body.append("&username=" + URLEncoder.encode(clusterDetails.getCredential().getUsername(), "UTF-8"));

        Response response;
        // ProcessingException is unchecked and escapes unwrapped, and the callers' multi-catch
        // does not catch it either; any other exception becomes RC_UNAUTHORIZED.
        try{
            response =
                    target.request("application/json")
                            .post(Entity.entity(body.toString(), MediaType.APPLICATION_FORM_URLENCODED_TYPE));
        } catch(ProcessingException e){
            //Rethrowing same exception
            throw e;
        } catch (Exception e){
            //Others one like connectionException
            throw new PKSValvonoException(PksStepReturnCodes.RC_UNAUTHORIZED, e);
        }

        // The body is read whatever the HTTP status, so an error reply must still map onto
        // PksOauthToken; a mapping failure becomes RC_GENERAL_ERROR, and the login client is
        // closed either way.
        try {
            String output = response.readEntity(String.class);
            ObjectMapper mapper = new ObjectMapper();
            token = mapper.readValue(output, PksOauthToken.class);

        } catch (Exception e) {
            throw new PKSValvonoException(PksStepReturnCodes.RC_GENERAL_ERROR, e);
        } finally {
            loginClient.close();
        }

        // A reply that parses but has no access token becomes RC_GENERAL_ERROR carrying the
        // server's error_description.
        if (StringUtils.isEmpty(token.getAccess_token())) {
            throw new PKSValvonoException(PksStepReturnCodes.RC_GENERAL_ERROR, token.getError_description());
        }

        return token;
    }

    /**
     * Returns the final status, which can still be in progress if the timeout ends first; callers
     * must check it rather than assume completion.
     */
    public PksClusterStatus createCluster(PksClusterDetails clusterDetails) throws PKSValvonoException {

        PksOauthToken token = null;
        // Callers see every login failure as RC_UNAUTHORIZED, even one that loginToPks already
        // coded RC_GENERAL_ERROR. The token must be stored here because getClusterStatus reads it
        // from clusterDetails while polling.
        try {
            token = loginToPks(clusterDetails);
            clusterDetails.setToken(token);
        } catch (KeyManagementException | UnsupportedEncodingException | NoSuchAlgorithmException | PKSValvonoException e) {

            throw new PKSValvonoException(PksStepReturnCodes.RC_UNAUTHORIZED, e);
        }

        // Reads the SSL context that loginToPks just stored, so this must come after the login.
        Client pksClient = ClientBuilder.newBuilder()
                .sslContext(clusterDetails.getSSLContext()).build().register(JacksonJsonProvider.class);
        String pksClientTarget = String.format(API_SERVER_URL, clusterDetails.getApiServer(), API_SERVER_PORT);

        WebTarget pksTarget = pksClient.target(pksClientTarget);
        ObjectMapper mapper = new ObjectMapper();

        // Creating a PKS cluster create request
        PksCreateClusterRequest request = new PksCreateClusterRequest();
        request.setName(clusterDetails.getClusterName());
        request.setPlan_name(clusterDetails.getPlanName());

        Map<String, Object> parameters = new HashMap<>();
        // Cluster name and domain joined with a dot: "demo" and "example.com" give
        // "demo.example.com".
        parameters.put("kubernetes_master_host", clusterDetails.getClusterName() + "." + clusterDetails.getDomainName());
        if (!StringUtils.isEmpty(clusterDetails.getNumNodes())) {
            parameters.put("kubernetes_worker_instances", clusterDetails.getNumNodes());
        }
        request.setParameters(parameters);

        String body = null;
        try {
            body = mapper.writeValueAsString(request);
        } catch (JsonProcessingException e) {
            throw new PKSValvonoException(PksStepReturnCodes.RC_GENERAL_ERROR, e);
        }

        PksClusterStatus pksClusterStatus = null;
        Response response =
                pksTarget.path(CREATE_PKS_CLUSTER).request("application/json")
                        .header(AUTHORIZATION_HEADER, TOKEN_BEARER + token.getAccess_token())
                        .post(Entity.entity(body, MediaType.APPLICATION_JSON));

        // The entity is read before the client closes; the reply is mapped to a status whatever
        // the HTTP code.
        String output = response.readEntity(String.class);
        pksClient.close();
        try {
            pksClusterStatus = mapper.readValue(output, PksClusterStatus.class);
        } catch (IOException e) {

            throw new PKSValvonoException(PksStepReturnCodes.RC_GENERAL_ERROR, e);
        }

        // Polling starts only when the first reply is already in progress; an interrupted wait is
        // reported as RC_TIMEOUT_ERROR.
        if (pksClusterStatus.isInProgress()) {
            try {
                pksClusterStatus = waitForClusterCreateComplete(clusterDetails);
            } catch (InterruptedException e) {
                throw new PKSValvonoException(PksStepReturnCodes.RC_TIMEOUT_ERROR, e);
            }
        }

        return pksClusterStatus;
    }

    /**
     * Posts an empty JSON body to the binds endpoint and returns the reply text unparsed, whatever
     * its HTTP status. Any request or read failure becomes RC_GENERAL_ERROR, and the client is
     * closed in every case.
     */
    public String getKubeConfig(PksClusterDetails clusterDetails ) throws PKSValvonoException, NoSuchAlgorithmException, KeyManagementException {
        PksOauthToken token = null;
        try {
            token = loginToPks(clusterDetails);
            clusterDetails.setToken(token);
        } catch (KeyManagementException | UnsupportedEncodingException | NoSuchAlgorithmException | PKSValvonoException e) {

            throw new PKSValvonoException(PksStepReturnCodes.RC_UNAUTHORIZED, e);
        }

        Client pksClient = ClientBuilder.newBuilder()
                .sslContext(clusterDetails.getSSLContext()).build().register(JacksonJsonProvider.class);
        String pksClientTarget = String.format(API_SERVER_URL, clusterDetails.getApiServer(), API_SERVER_PORT);

        WebTarget pksTarget = pksClient.target(pksClientTarget);

        String endpoint = String.format(GET_PKS_KUBECONFIG, clusterDetails.getClusterName());
        Response response;
        String kubeConfig = "";
        try {
            response = pksTarget.path(endpoint).request("application/json")
                    .header(AUTHORIZATION_HEADER, TOKEN_BEARER + clusterDetails.getToken().getAccess_token())
                    .post(Entity.entity("", "application/json"));
            kubeConfig = response.readEntity(String.class);

        } catch (Exception e) {
            throw new PKSValvonoException(PksStepReturnCodes.RC_GENERAL_ERROR, e);
        } finally {
            pksClient.close();
        }

        return kubeConfig;
    }

    /**
     * Returns the raw reply text without parsing it or checking its status.
     */
    public String listCluster(PksClusterDetails clusterDetails) throws PKSValvonoException {

        PksOauthToken token = null;
        try {
            token = loginToPks(clusterDetails);
            clusterDetails.setToken(token);
        } catch (KeyManagementException | UnsupportedEncodingException | NoSuchAlgorithmException | PKSValvonoException e) {

            throw new PKSValvonoException(PksStepReturnCodes.RC_UNAUTHORIZED, e);
        }

        Client pksClient = ClientBuilder.newBuilder()
                .sslContext(clusterDetails.getSSLContext()).build().register(JacksonJsonProvider.class);
        String pksClientTarget = String.format(API_SERVER_URL, clusterDetails.getApiServer(), API_SERVER_PORT);

        WebTarget pksTarget = pksClient.target(pksClientTarget);

        // A null or empty cluster name lists all clusters; otherwise only the named cluster is
        // fetched.
        String endpoint = StringUtils.isEmpty(clusterDetails.getClusterName()) ?
                GET_PKS_CLUSTER_STATUS_ALL : String.format(GET_PKS_CLUSTER_STATUS, clusterDetails.getClusterName());

        Response response = pksTarget.path(endpoint).request("application/json")
                .header(AUTHORIZATION_HEADER, TOKEN_BEARER + token.getAccess_token()).get();

        String output = response != null ? response.readEntity(String.class) : "";
        pksClient.close();
        return output;
    }

    /**
     * Returns the raw reply text, so the caller has to work out from the body whether the delete
     * was accepted.
     */
    public String deleteCluster(PksClusterDetails clusterDetails) throws PKSValvonoException {

        PksOauthToken token = null;
        try {
            token = loginToPks(clusterDetails);
            clusterDetails.setToken(token);
        } catch (KeyManagementException | UnsupportedEncodingException | NoSuchAlgorithmException | PKSValvonoException e) {

            throw new PKSValvonoException(PksStepReturnCodes.RC_UNAUTHORIZED, e);
        }

        Client pksClient = ClientBuilder.newBuilder()
                .sslContext(clusterDetails.getSSLContext()).build().register(JacksonJsonProvider.class);
        String pksClientTarget = String.format(API_SERVER_URL, clusterDetails.getApiServer(), API_SERVER_PORT);

        WebTarget pksTarget = pksClient.target(pksClientTarget);

        Response response = pksTarget.path(String.format(DELETE_PKS_CLUSTER, clusterDetails.getClusterName()))
                .request(MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE)
                .header(AUTHORIZATION_HEADER, TOKEN_BEARER + token.getAccess_token())
                .header(CONTENT_TYPE, "application/xml")
                .delete();

        String output = response != null ? response.readEntity(String.class) : "";
        pksClient.close();
        return output;
    }

    /**
     * One status read happens before the clock starts. Elapsed time is checked only after each
     * 5-second poll, so the last poll can end past the limit. For example, a timeout of "1"
     * (60,000 ms) allows roughly twelve polls. The last status is returned even if it is still in
     * progress.
     */
    private PksClusterStatus waitForClusterCreateComplete(PksClusterDetails clusterDetails) throws PKSValvonoException, InterruptedException {

        PksClusterStatus status = getClusterStatus(clusterDetails, MAX_LOGIN_RETRIES);
        long startTime = System.currentTimeMillis();
        // A value of "0" or a negative one gives a limit the loop never passes, so only the first
        // status read is returned.
        long timeoutMillis = getTimeoutInMillis(clusterDetails.getCreationTimeout());
        long currentRunningTimeMillis = 0L;

        while (status.isInProgress() && currentRunningTimeMillis < timeoutMillis) {
            Thread.sleep(STATUS_POLLING);
            status =  getClusterStatus(clusterDetails, MAX_LOGIN_RETRIES);
            currentRunningTimeMillis = System.currentTimeMillis() - startTime;
        }
        return status;
    }

    /**
     * Converts minutes to milliseconds, for example "30" gives 30 × 60 × 1000 = 1,800,000. Null,
     * "" or "abc" make parseLong throw NumberFormatException, so DEFAULT_TIMEOUT is used instead.
     */
    private long getTimeoutInMillis(String creationTimeout) {
        long timeoutMin;
        try {
            timeoutMin = Long.parseLong(creationTimeout);
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
        return timeoutMin * 60 * 1000;
    }


    /**
     * Each call builds and closes its own client. A 401 makes the typed get throw
     * NotAuthorizedException, which triggers a new login and a recursive call with one fewer
     * retry. Starting from 2, the third 401 in a row throws RC_TIMEOUT_ERROR.
     */
    private PksClusterStatus getClusterStatus(PksClusterDetails clusterDetails, int remainingRetries)
            throws PKSValvonoException {
        Client pksClient = ClientBuilder.newBuilder()
                .sslContext(clusterDetails.getSSLContext()).build().register(JacksonJsonProvider.class);
        String pksClientTarget = String.format(API_SERVER_URL, clusterDetails.getApiServer(), API_SERVER_PORT);

        WebTarget pksTarget = pksClient.target(pksClientTarget);

        String endpoint = String.format(GET_PKS_CLUSTER_STATUS, clusterDetails.getClusterName());
        PksClusterStatus pksClusterStatus = null;

        try {
            String response = pksTarget.path(endpoint).request(MediaType.APPLICATION_JSON)
                    .header(AUTHORIZATION_HEADER, TOKEN_BEARER + clusterDetails.getToken().getAccess_token())
                    .get(String.class);

            ObjectMapper mapper = new ObjectMapper();
            pksClusterStatus = mapper.readValue(response, PksClusterStatus.class);
        } catch (NotAuthorizedException e) {
            if (remainingRetries == 0) {
                throw new PKSValvonoException(PksStepReturnCodes.RC_TIMEOUT_ERROR, e);
            }

            PksOauthToken token;
            try {
                // The re-login replaces both the token and the SSL context in clusterDetails
                // before the retry reads them. A PKSValvonoException from login propagates
                // unchanged.
                token = loginToPks(clusterDetails);
                clusterDetails.setToken(token);
            } catch (KeyManagementException | UnsupportedEncodingException | NoSuchAlgorithmException e1) {
                throw new PKSValvonoException(PksStepReturnCodes.RC_UNAUTHORIZED, e1);
            }
            pksClusterStatus = getClusterStatus(clusterDetails, remainingRetries - 1);
        } catch (Exception e) {

            throw new PKSValvonoException(PksStepReturnCodes.RC_GENERAL_ERROR, e.getMessage());
        } finally {
            // During a retry, this call's client stays open until the recursive call returns.
            pksClient.close();
        }

        return pksClusterStatus;
    }
}
