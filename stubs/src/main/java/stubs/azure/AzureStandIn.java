/*
 * One handler tries the token path first, then requires a Resource Manager token and an
 * api-version before it matches the VM, operation and AKS paths. Issued tokens are remembered with
 * their resource, so later calls can be checked. Run commands go to a cached thread pool as
 * futures kept by operation id, and the operation URLs poll those futures.
 */
package stubs.azure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import stubs.StandInHttp;
import stubs.StandInTls;

/**
 * Stand-in for Azure AD and Azure Resource Manager, over HTTPS on 127.0.0.3:443 with a StandInTls
 * certificate: the client-credentials token endpoint of the registered applications, a VM's lookup
 * by id, a VM's run command as a long-running operation (the VM is this machine: the script runs
 * with /bin/sh, for both command ids) and an AKS cluster's access profile with a kube config made
 * for it. Resource Manager calls need a token it issued. At start it writes into its folder the
 * hosts file (setting jdk.net.hosts.file) that maps the Azure host names to its address, and the
 * certificate (setting javax.net.ssl.trustStore).
 * <p>
 * Start: {@code AzureStandIn clientId=secret ...} (the registered applications), folder target.
 */
public class AzureStandIn {
    public static final String ADDRESS = "127.0.0.3";
    public static final String[] NAMES = {"login.microsoftonline.com", "login.windows.net", "management.azure.com"};
    private static final List<String> ARM_AUDIENCES = List.of("https://management.azure.com/",
            "https://management.core.windows.net/");
    private static final Pattern TOKEN = Pattern.compile("/([^/]+)/oauth2/token");
    private static final Pattern VM = Pattern.compile(
            "/subscriptions/([^/]+)/resourceGroups/([^/]+)/providers/Microsoft\\.Compute/virtualMachines/([^/]+)(/runCommand)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern OPERATION = Pattern.compile(
            "/subscriptions/([^/]+)/providers/Microsoft\\.Compute/operations/([^/]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern AKS = Pattern.compile("/subscriptions/([^/]+)/resourceGroups/([^/]+)/providers/"
            + "Microsoft\\.ContainerService/managedClusters/([^/]+)/accessProfiles/(clusterUser)",
            Pattern.CASE_INSENSITIVE);

    private final Map<String, String> apps;
    private final Map<String, String> tokenAudiences = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<List<Object>>> operations = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ExecutorService executor;

    /**
     * @param apps the registered applications: client id to client secret
     */
    public AzureStandIn(Map<String, String> apps) {
        this.apps = apps;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> apps = new HashMap<>();
        for (String app : args) {
            apps.put(app.substring(0, app.indexOf('=')), app.substring(app.indexOf('=') + 1));
        }
        File dir = new File("target");
        new AzureStandIn(apps).start(dir);
        System.out.println("Azure stand-in on https://" + ADDRESS + ":443, applications " + apps.keySet()
                + "; settings: -Djdk.net.hosts.file=" + new File(dir, "azure.hosts").getAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + new File(dir, "azure-stand-in.p12").getAbsolutePath());
    }

    /**
     * Writes the hosts file and the certificate into dir and starts listening.
     */
    public AzureStandIn start(File dir) throws Exception {
        File keystore = StandInTls.keystore(new File(dir, "azure-stand-in.p12"), NAMES);
        Files.writeString(new File(dir, "azure.hosts").toPath(), ADDRESS + " " + String.join(" ", NAMES) + "\n");
        server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext(keystore)));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = StandInHttp.form(exchange.getRequestURI().getRawQuery());
        Matcher m;
        int code;
        Object reply;
        Map<String, String> headers = new HashMap<>();
        try {
            // Only the client_credentials grant is served, unlike Azure AD, which also takes other
            // OAuth 2.0 grants. The access token is a random UUID, not the signed JWT that Azure
            // AD issues, so a client that decodes the token's claims gets nothing from it.
            if ((m = TOKEN.matcher(path)).matches() && method.equals("POST")) {
                Map<String, String> form = StandInHttp.form(body);
                String secret = apps.get(form.get("client_id"));
                if (!"client_credentials".equals(form.get("grant_type"))) {
                    code = 400;
                    reply = oauthError("unsupported_grant_type", "Only the client_credentials grant is supported.");
                } else if (secret == null) {
                    code = 400;
                    reply = oauthError("unauthorized_client", "Application '" + form.get("client_id")
                            + "' is not registered in tenant '" + m.group(1) + "'.");
                } else if (!secret.equals(form.get("client_secret"))) {
                    code = 401;
                    reply = oauthError("invalid_client", "Invalid client secret for application '"
                            + form.get("client_id") + "'.");
                } else {
                    String token = UUID.randomUUID().toString();
                    // Tokens are kept for the life of the process and never expire, although the
                    // reply says expires_in 3599; Azure AD tokens stop working once they expire.
                    tokenAudiences.put(token, String.valueOf(form.get("resource")));
                    code = 200;
                    reply = Map.of("token_type", "Bearer", "expires_in", 3599, "resource",
                            String.valueOf(form.get("resource")), "access_token", token);
                }
            } else if (!path.startsWith("/subscriptions/")) {
                code = 404;
                reply = armError("NotFound", "No such endpoint: " + method + " " + path);
            } else if (!ARM_AUDIENCES.contains(tokenAudiences.get(bearer(exchange)))) {
                code = 401;
                reply = armError("InvalidAuthenticationToken", "The access token is missing, unknown or not for "
                        + "Resource Manager.");
            } else if (query.get("api-version") == null) {
                code = 400;
                reply = armError("MissingApiVersionParameter", "The api-version query parameter is required.");
            } else if ((m = VM.matcher(path)).matches() && method.equals(m.group(4) == null ? "GET" : "POST")) {
                String id = "/subscriptions/" + m.group(1) + "/resourceGroups/" + m.group(2)
                        + "/providers/Microsoft.Compute/virtualMachines/" + m.group(3);
                if (m.group(4) == null) {
                    code = 200;
                    reply = Map.of("id", id, "name", m.group(3), "type", "Microsoft.Compute/virtualMachines",
                            "properties", Map.of("vmId", UUID.nameUUIDFromBytes(id.getBytes()).toString(),
                                    "provisioningState", "Succeeded", "storageProfile", Map.of(
                                            "osDisk", Map.of("createOption", "FromImage", "managedDisk", Map.of()),
                                            "dataDisks", List.of())));
                } else {
                    JSONObject input = (JSONObject) JSONValue.parse(body);
                    String commandId = input == null ? null : (String) input.get("commandId");
                    List<?> script = input == null ? null : (List<?>) input.get("script");
                    if (!"RunShellScript".equals(commandId) && !"RunPowerShellScript".equals(commandId)) {
                        code = 400;
                        reply = armError("InvalidParameter", "Unknown command id '" + commandId + "'.");
                    } else if (script == null || script.isEmpty()) {
                        code = 400;
                        reply = armError("InvalidParameter", "The script is missing.");
                    } else {
                        String operation = UUID.randomUUID().toString();
                        operations.put(operation, CompletableFuture.supplyAsync(() -> run(commandId, script), executor));
                        String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/subscriptions/"
                                + m.group(1) + "/providers/Microsoft.Compute/operations/" + operation
                                + "?api-version=" + query.get("api-version");
                        headers.put("Azure-AsyncOperation", url);
                        headers.put("Location", url + "&monitor=true");
                        headers.put("Retry-After", "1");
                        code = 202;
                        reply = null;
                    }
                }
            } else if ((m = OPERATION.matcher(path)).matches() && method.equals("GET")
                    && operations.containsKey(m.group(2))) {
                CompletableFuture<List<Object>> operation = operations.get(m.group(2));
                if (query.get("monitor") != null) {
                    // the Location URL: 202 until the operation's result is there
                    code = operation.isDone() ? 200 : 202;
                    reply = operation.isDone() ? Map.of("value", operation.join()) : null;
                } else {
                    code = 200;
                    reply = Map.of("name", m.group(2), "status", !operation.isDone() ? "InProgress"
                            : operation.isCompletedExceptionally() ? "Failed" : "Succeeded");
                }
            } else if ((m = AKS.matcher(path)).matches() && method.equals("GET")) {
                String user = m.group(4) + "_" + m.group(2) + "_" + m.group(3);
                // The kube config names a made-up cluster host that this server neither serves nor
                // writes into its hosts file, and its token is random. Unlike with the config
                // Azure returns, nothing answers at that server.
                String kubeConfig = "apiVersion: v1\nkind: Config\nclusters:\n- cluster:\n    server: https://"
                        + m.group(3) + "-" + m.group(2) + ".hcp.azmk8s.io:443\n  name: " + m.group(3) + "\n"
                        + "contexts:\n- context:\n    cluster: " + m.group(3) + "\n    user: " + user + "\n  name: "
                        + m.group(3) + "\ncurrent-context: " + m.group(3) + "\nusers:\n- name: " + user
                        + "\n  user:\n    token: " + UUID.randomUUID().toString().replace("-", "") + "\n";
                code = 200;
                reply = Map.of("id", path, "name", m.group(4),
                        "type", "Microsoft.ContainerService/ManagedClusters/AccessProfiles",
                        "properties", Map.of("kubeConfig",
                                Base64.getEncoder().encodeToString(kubeConfig.getBytes(StandardCharsets.UTF_8))));
            } else {
                code = 404;
                reply = armError("ResourceNotFound", "No resource or action at " + method + " " + path);
            }
        } catch (RuntimeException e) {
            code = 500;
            reply = armError("InternalServerError", e.toString());
        }
        System.out.println("[azure stand-in] " + method + " " + exchange.getRequestURI() + " -> " + code);
        headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        StandInHttp.send(exchange, code, "application/json; charset=utf-8",
                reply == null ? "" : JSONValue.toJSONString(reply));
    }

    /**
     * Runs the script on this machine and gives the instance view statuses of the run command
     * result: RunShellScript one provisioning status with both outputs, RunPowerShellScript one
     * status per output.
     */
    private static List<Object> run(String commandId, List<?> script) {
        try {
            // Both command ids run the script lines with /bin/sh on this machine, unlike Azure,
            // which runs RunPowerShellScript with PowerShell on a Windows VM; here sh interprets a
            // PowerShell script too.
            Process process = new ProcessBuilder("/bin/sh", "-c", String.join("\n", (List<String>) script)).start();
            process.getOutputStream().close();
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            String out = read(process.getInputStream());
            int exit = process.waitFor();
            String state = exit == 0 ? "succeeded" : "failed";
            String level = exit == 0 ? "Info" : "Error";
            if (commandId.equals("RunShellScript")) {
                return List.of(status("ProvisioningState/" + state + (exit == 0 ? "" : "/" + exit), level,
                        "Enable " + state + ": \n[stdout]\n" + out + "\n[stderr]\n" + err.join()));
            }
            return List.of(status("ComponentStatus/StdOut/succeeded", "Info", out),
                    status("ComponentStatus/StdErr/" + state, level, err.join()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> status(String code, String level, String message) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("code", code);
        status.put("level", level);
        status.put("displayStatus", code.contains("succeeded") ? "Provisioning succeeded" : "Provisioning failed");
        status.put("message", message);
        status.put("time", Instant.now().toString());
        return status;
    }

    private static String read(InputStream in) {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static Map<String, Object> oauthError(String error, String description) {
        return Map.of("error", error, "error_description", description);
    }

    private static Map<String, Object> armError(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }
}
