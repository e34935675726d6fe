/*
 * Holds clusters and tokens in memory. Tokens never expire despite the expires_in that is
 * returned, and a cluster's provisioning finishes at once on its next read instead of over
 * minutes.
 */
package stubs.pks;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import stubs.StandInHttp;
import stubs.StandInTls;

/**
 * Stand-in for a PKS server: its UAA (access tokens by password grant, HTTPS port 8443) and its
 * API (Kubernetes clusters, HTTPS port 9021 on the same host), on 127.0.0.1 with the certificate
 * of {@link StandInTls}. Clusters are kept in memory: a new one is "in progress" until its state is
 * next read, and is then "succeeded" with a master IP of its own.
 * <p>
 * Run: {@code java stubs.pks.PksStandIn KEYSTORE USER:PASSWORD...}
 */
public class PksStandIn {
    public static final int UAA_PORT = 8443;
    public static final int API_PORT = 9021;
    private static final String CLUSTERS = "/v1/clusters";

    private final Map<String, String> users;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> clusters = new LinkedHashMap<>();
    private final List<HttpsServer> servers = new ArrayList<>();
    private int nextMasterIp = 10;

    public PksStandIn(Map<String, String> users) {
        this.users = users;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            users.put(user[0], user[1]);
        }
        new PksStandIn(users).start(new File(args[0]));
        System.out.println("PKS stand-in: UAA on https://127.0.0.1:" + UAA_PORT + ", API on https://127.0.0.1:" + API_PORT);
    }

    /**
     * Listens on the two ports with the certificate of the keystore, which is made if missing.
     */
    public void start(File keystore) throws Exception {
        HttpsConfigurator tls = new HttpsConfigurator(StandInTls.serverContext(StandInTls.keystore(keystore)));
        servers.add(listen(tls, UAA_PORT, "/oauth/token", this::token));
        servers.add(listen(tls, API_PORT, CLUSTERS, this::api));
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
        servers.clear();
    }

    private static HttpsServer listen(HttpsConfigurator tls, int port, String path, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(tls);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    /**
     * POST /oauth/token with a form: grant_type=password, username and password.
     */
    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = StandInHttp.form(body(ex));
        // Only the form is checked. The client credentials that a real UAA requires along with a
        // password grant are not.
        if (!"POST".equals(ex.getRequestMethod()) || !"password".equals(form.get("grant_type"))) {
            send(ex, 400, error("unsupported_grant_type", "Only the password grant is supported"));
        } else if (form.get("password") == null || !form.get("password").equals(users.get(form.get("username")))) {
            send(ex, 401, error("unauthorized", "Bad credentials"));
        } else {
            String accessToken = UUID.randomUUID().toString();
            tokens.add(accessToken);
            send(ex, 200, object("access_token", accessToken, "token_type", "bearer", "expires_in", 43199));
        }
    }

    /**
     * /v1/clusters (GET, POST), /v1/clusters/NAME (GET, DELETE), /v1/clusters/NAME/binds (POST).
     */
    private synchronized void api(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, error("invalid_token", "Missing or unknown access token"));
            return;
        }
        String path = ex.getRequestURI().getPath().substring(CLUSTERS.length());
        String name = path.replaceFirst("^/([^/]+).*", "$1");
        String call = ex.getRequestMethod() + " " + path.replaceFirst("^/[^/]+", "/NAME");
        JSONObject cluster = clusters.get(name);
        if (call.equals("GET ") || call.equals("GET /")) {
            JSONArray all = new JSONArray();
            clusters.values().forEach(c -> all.add(read(c)));
            send(ex, 200, all);
        } else if (call.equals("POST ") || call.equals("POST /")) {
            create(ex);
        } else if (!call.equals("GET /NAME") && !call.equals("DELETE /NAME") && !call.equals("POST /NAME/binds")) {
            send(ex, 404, body("No such call: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()));
        } else if (cluster == null) {
            send(ex, 404, body("Cluster " + name + " not found"));
        } else if (call.equals("GET /NAME")) {
            send(ex, 200, read(cluster));
        } else if (call.equals("DELETE /NAME")) {
            // The cluster is removed at once with a 204, so the next read gives a 404, and no
            // delete in progress is ever shown.
            clusters.remove(name);
            send(ex, 204, null);
        } else {
            send(ex, 200, kubeConfig(cluster));
        }
    }

    private void create(HttpExchange ex) throws IOException {
        JSONObject request;
        try {
            request = (JSONObject) new JSONParser().parse(body(ex));
        } catch (ParseException | ClassCastException e) {
            send(ex, 400, body("The request is not a JSON object"));
            return;
        }
        String name = (String) request.get("name");
        JSONObject parameters = (JSONObject) request.getOrDefault("parameters", new JSONObject());
        if (name == null || name.isEmpty() || request.get("plan_name") == null) {
            send(ex, 400, body("A cluster needs a name and a plan_name"));
        } else if (clusters.containsKey(name)) {
            send(ex, 409, body("Cluster name " + name + " is already taken"));
        } else {
            JSONObject cluster = object("name", name, "plan_name", request.get("plan_name"),
                    "uuid", UUID.randomUUID().toString(), "last_action", "CREATE", "last_action_state", "in progress",
                    "last_action_description", "Instance provisioning in progress", "kubernetes_master_ips", list(),
                    "parameters", object("kubernetes_master_host", parameters.get("kubernetes_master_host"),
                            "kubernetes_master_port", 8443,
                            "kubernetes_worker_instances", parameters.get("kubernetes_worker_instances"),
                            "worker_haproxy_ip_addresses", list()));
            clusters.put(name, cluster);
            send(ex, 202, cluster);
        }
    }

    /**
     * A read of a cluster still in progress finds it provisioned, with a master IP.
     */
    private JSONObject read(JSONObject cluster) {
        // Any read, a list included, finishes provisioning. The master IP comes from a counter
        // shared by all clusters.
        if ("in progress".equals(cluster.get("last_action_state"))) {
            cluster.put("last_action_state", "succeeded");
            cluster.put("last_action_description", "Instance provisioning completed");
            ((JSONArray) cluster.get("kubernetes_master_ips")).add("192.0.2." + nextMasterIp++);
        }
        return cluster;
    }

    private JSONObject kubeConfig(JSONObject cluster) {
        Object name = cluster.get("name");
        Object user = cluster.get("uuid");
        JSONObject params = (JSONObject) cluster.get("parameters");
        String server = "https://" + params.get("kubernetes_master_host") + ":" + params.get("kubernetes_master_port");
        // Each bind makes a new random token that nothing checks, and the config carries no
        // certificate data, unlike a real bind.
        return object("apiVersion", "v1", "kind", "Config", "current-context", name,
                "clusters", list(object("name", name, "cluster", object("server", server))),
                "contexts", list(object("name", name, "context", object("cluster", name, "user", user))),
                "users", list(object("name", user, "user", object("token", UUID.randomUUID().toString()))));
    }

    private static JSONObject error(String error, String description) {
        return object("error", error, "error_description", description);
    }

    private static JSONObject body(String text) {
        return object("body", text);
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JSONArray list(Object... items) {
        JSONArray list = new JSONArray();
        Collections.addAll(list, items);
        return list;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        StandInHttp.send(ex, code, json == null ? null : "application/json", json == null ? "" : json.toString());
    }
}
