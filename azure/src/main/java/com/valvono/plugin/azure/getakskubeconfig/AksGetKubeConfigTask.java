/*
 * Fetches an AKS cluster's user kube config with two REST calls and returns it as the task result.
 * execute runs loginToArm first, which posts a client-credentials form and stores the access token
 * in the token field. It then runs getKubeConfig, which needs that token, builds the
 * access-profile URL and base64-decodes the returned kube config. The URL is built from the
 * subscription, the resource group parsed from the deployment record's remoteId, and the cluster
 * name. Failures become an unsuccessful result carrying a numeric code from ReturnCodes.
 */
package com.valvono.plugin.azure.getakskubeconfig;

import com.valvono.events.model.ValvonoException;
import com.valvono.events.model.ManagedObjectReference;
import com.valvono.plugin.azure.ReturnCodes;
import com.valvono.workflow.plugin.StepPluginTask;
import com.valvono.workflow.plugin.model.ManagedObjectReferenceWithProperties;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AksGetKubeConfigTask implements StepPluginTask, ReturnCodes  {

	private static final Logger log = LoggerFactory.getLogger("wfplugins.aks.getkubeconfig");
	private static final String ARM_MANAGEMENT_ENDPOINT = "https://management.azure.com";
	private static final String ARM_OAUTH2_LOGIN_ENDPOINT = "https://login.windows.net/tenant.example/oauth2/token?api-version=1.0";
	private static final String ARM_GET_AKS_KUBECONFIG="https://management.azure.com/subscriptions/%s/resourceGroups/%s/providers/Microsoft.ContainerService/managedClusters/%s/accessProfiles/clusterUser?api-version=2017-08-31";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String TOKEN_BEARER = "Bearer ";
	public static final String REMOTE_ID = "remoteId";
	public static final String RESOURCE_GROUPS = "/resourceGroups/";


	private final ManagedObjectReferenceWithProperties deploymentRecord;
	private final Map<String, Object> config;
	private final String successString;
	private String clusterName;
	/**
	 * Set by loginToArm and read by getKubeConfig, so it is null until a login has succeeded.
	 */
	private AzureOauthToken token;

	public AksGetKubeConfigTask(final ManagedObjectReferenceWithProperties deploymentRecord, final Map<String, Object> config, final String successString, final String clusterName) {
		this.deploymentRecord = deploymentRecord;
		this.config = config;
		this.clusterName = clusterName;
		this.successString = successString;
	}
	
	@Override
	public String getTaskName() {
		return "Get AKS kube config Task";
	}

	@Override
	public WorkflowTaskResult execute() {
        log.info("Start Get AKS kube config Task");
        log.debug("Attempting to authenticate directly to Azure REST client for Client ID {}", config.get("authInfo.app_id"));

        String logMessage = "";
		int returnCode = 0;

		try {

			loginToArm();
			String kubeConfig = getKubeConfig();
			log.info(successString);
			return new WorkflowTaskResult(kubeConfig, "0", true, successString, "");
		}
		catch (ValvonoException e) {
			if (e.getCause() != null) {
				logMessage = e.getCause().getMessage();
			} else {
				logMessage = e.getMessage();
			}
			// ValvonoException comes only from loginToArm, so it is mapped to the OAuth code.
			returnCode = ReturnCodes.AZURE_OAUTH;
		}
		catch (IOException e) {
			// Jackson parse and mapping failures are IOExceptions, so a malformed reply from
			// either call, including the login reply, ends up here with BUILD_KUBECONFIG.
			logMessage = e.getMessage();
			returnCode = ReturnCodes.BUILD_KUBECONFIG;
		}
		catch(Exception e)
		{
			// Runtime failures, such as one from the GET request, are reported by toString so the
			// exception class name is kept.
			logMessage = e.toString();
			returnCode = ReturnCodes.GENERAL_ERROR;
		}
		log.error(logMessage);
		// Failures return an empty payload and the code as a string; for example, an OAuth failure
		// gives "1".
		return new WorkflowTaskResult("", String.valueOf(returnCode), false, logMessage, "");

	}

	/**
	 * Authenticate the azure api client. A new access token will be fetched.
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 * @throws ValvonoException
	 */
	private void loginToArm() throws JsonParseException, JsonMappingException, IOException, ValvonoException {
		log.debug("Attempting to authenticate directly to Azure REST client for Client ID {}", config.get("authInfo.app_id"));
		Client loginClient = ClientBuilder.newClient().register(JacksonJsonProvider.class);

		WebTarget target = loginClient.target(ARM_OAUTH2_LOGIN_ENDPOINT);

		// The form requests a token for the management endpoint. The client ID and secret are
		// URL-encoded so characters such as & or = cannot split the form fields.
		StringBuilder body = new StringBuilder("grant_type=client_credentials");
		body.append("&resource=" + ARM_MANAGEMENT_ENDPOINT + "/");
		body.append("&client_id=" + URLEncoder.encode(String.valueOf(config.get("authInfo.app_id")), "UTF-8"));
		body.append("&client_secret=" + URLEncoder.encode(String.valueOf(config.get("authInfo.password")), "UTF-8"));

		Response response;

		try {
			response = target.request("application/json").post(Entity.entity(body.toString(),
					MediaType.APPLICATION_FORM_URLENCODED_TYPE));
		}
		catch(Exception e)
		{
			// The client must be closed here because the throw skips the close that follows
			// readEntity.
			loginClient.close();
			throw new ValvonoException(e, "Unable to authenticate with Azure");
		}

		String output = response.readEntity(String.class);
		loginClient.close();

		ObjectMapper mapper = new ObjectMapper();
		token = mapper.readValue(output, AzureOauthToken.class);

		// A reply without an access token counts as a failed login, and its error description
		// becomes the message that execute reports with AZURE_OAUTH.
		if (StringUtils.isEmpty(token.getAccess_token())) {
			throw new ValvonoException(token.getError_description());
		}

		log.debug("Successfully created oAuth2 token");
	}

	/**
	 * Fetch Kubeconf details from Azure
	 *
	 * @return Kubeconfig as a string
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	private String getKubeConfig() throws JsonParseException, JsonMappingException, IOException {

		Client armClient = ClientBuilder.newClient().register(JacksonJsonProvider.class);

		String subscription = (String) this.config.get("authInfo.username");
		String endpoint = String.format(ARM_GET_AKS_KUBECONFIG, subscription, getResourceGroup(), clusterName);
		K8sKubeConfigResponse kubeConfigResponse = null;

		long apiCallStartTimestamp = System.currentTimeMillis();
		try
		{
			// The bearer token from loginToArm authorises the GET, and the body is read as a raw
			// string before mapping.
			String response = armClient.target(endpoint).request("application/json").header(AUTHORIZATION_HEADER, TOKEN_BEARER + token.getAccess_token()).get(String.class);
			ObjectMapper mapper = new ObjectMapper();
			kubeConfigResponse = mapper.readValue(response, K8sKubeConfigResponse.class);
		}
		finally {
			// Closing in finally releases the client even when the GET or the mapping throws, and
			// the elapsed time is logged either way.
			armClient.close();
			log.trace("REST call to fetch AKS kube config took {}ms", System.currentTimeMillis() - apiCallStartTimestamp);
		}


		// The access profile holds the kube config base64-encoded; it is decoded and turned into a
		// String with the platform default charset.
		byte[] decodedBytes = Base64.getDecoder().decode(kubeConfigResponse.getProperties().getKubeConfig());

		return new String(decodedBytes);
	}

	/**
	 * Extract resource group name from deployment remote id.
	 *
	 * @return the deployment record resource group
	 */
	private String getResourceGroup() {
		String remoteId = (String) this.deploymentRecord.getProperty(REMOTE_ID);

		// Takes the text between the first /resourceGroups/ and the next slash. For remoteId
		// /subscriptions/s1/resourceGroups/rg1/providers/x, the start index lands just past the
		// marker. The inner substring is rg1/providers/x, whose first slash is at offset 3, so the
		// result is rg1.
		return remoteId.substring(remoteId.indexOf(RESOURCE_GROUPS) + RESOURCE_GROUPS.length(),
				remoteId.indexOf(RESOURCE_GROUPS) + RESOURCE_GROUPS.length() + remoteId.substring(remoteId.indexOf(RESOURCE_GROUPS) + RESOURCE_GROUPS.length()).indexOf("/"));
	}

	@Override
	public Map<ManagedObjectReference, Boolean> getLockableResources() {
		Map<ManagedObjectReference, Boolean> lockables = new HashMap<>();
		// The deployment record is the only entry in the lock map, and its value is true.
		lockables.put(deploymentRecord, true);
		return lockables;
	}

	@Override
	public Collection<? extends ManagedObjectReference> getRelatedObjects() {
		return Arrays.asList(deploymentRecord);
	}
}
