/*
 * Keeps the file's users and accounts and the session tokens in memory, and a token stays valid
 * until its logoff, with none of the idle timeout that ends real vault sessions.
 */
package stubs.cyberark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import stubs.StandInHttp;
import stubs.StandInTls;

/**
 * Stand-in for the CyberArk vault's REST interface (/PasswordVault/API over HTTPS, on 127.0.0.1):
 * logon by method (auth/{method}/Logon), account search by keywords and safe (GET Accounts), password
 * retrieval (Accounts/{id}/Password/Retrieve, refused without a reason where the account requires
 * one) and logoff (Auth/Logoff), over the users and accounts of a JSON file given at start. Every
 * call but logon needs the token of a live session in its Authorization header.
 *
 * <pre>
 * {"users": [{"method": "CyberArk", "username": u, "password": p}, ...],
 *  "accounts": [{"safeName": s, "name": n, "userName": u, "address": a, "password": p,
 *                "reasonRequired": true|false}, ...]}
 * </pre>
 * Run: VaultServer PORT FILE [KEYSTORE] (keystore default target/stand-in.p12, made if missing).
 */
public class VaultServer {
    private static final Pattern LOGON = Pattern.compile("/auth/([^/]+)/logon");
    private static final Pattern RETRIEVE = Pattern.compile("/accounts/([^/]+)/password/retrieve");

    private final HttpsServer server;
    private final JSONArray users;
    private final JSONArray accounts;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    /**
     * Starts serving on 127.0.0.1:port (0: a free port).
     */
    public VaultServer(int port, String file, File keystore) throws Exception {
        JSONObject config;
        try (Reader in = new FileReader(file)) {
            config = (JSONObject) new JSONParser().parse(in);
        }
        users = (JSONArray) config.get("users");
        accounts = (JSONArray) config.get("accounts");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext(StandInTls.keystore(keystore))));
        server.createContext("/PasswordVault/API/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many sessions are logged on. */
    public int sessions() {
        return sessions.size();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        VaultServer vault = new VaultServer(Integer.parseInt(args[0]), args[1],
                new File(args.length > 2 ? args[2] : "target/stand-in.p12"));
        System.out.println("Vault stand-in on https://127.0.0.1:" + vault.port() + "/PasswordVault/API");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/PasswordVault/API".length()).toLowerCase();
        String method = ex.getRequestMethod();
        String token = ex.getRequestHeaders().getFirst("Authorization");
        Object body = JSONValue.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Matcher logon = LOGON.matcher(path);
        Matcher retrieve = RETRIEVE.matcher(path);
        if (method.equals("POST") && logon.matches()) {
            Map<?, ?> creds = body instanceof Map ? (Map<?, ?>) body : Map.of();
            for (Object o : users) {
                Map<?, ?> user = (Map<?, ?>) o;
                if (logon.group(1).equalsIgnoreCase((String) user.get("method"))
                        && user.get("username").equals(creds.get("username"))
                        && user.get("password").equals(creds.get("password"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.add(session);
                    reply(ex, 200, session);
                    return;
                }
            }
            error(ex, 401, "LogonFailed", "Authentication failure for User [" + creds.get("username") + "].");
        } else if (token == null || !sessions.contains(token)) {
            error(ex, 401, "SessionExpired", "Your session has expired. Please log on again.");
        } else if (method.equals("POST") && path.equals("/auth/logoff")) {
            sessions.remove(token);
            reply(ex, 200, null);
        } else if (method.equals("GET") && path.equals("/accounts")) {
            Map<String, String> query = StandInHttp.form(ex.getRequestURI().getRawQuery());
            // With no filter the safe is empty, so no account is listed, whereas the real vault
            // then searches every safe the user may see.
            String safe = query.getOrDefault("filter", "").replaceFirst("(?i)^safeName eq ", "");
            JSONArray found = new JSONArray();
            for (Object o : accounts) {
                JSONObject account = (JSONObject) o;
                if (account.get("safeName").equals(safe) && matches(account, query.getOrDefault("search", ""))) {
                    JSONObject shown = new JSONObject(account);
                    shown.remove("password");
                    // Ids are the account's position in the file plus one, not ids of the vault's
                    // own form.
                    shown.put("id", String.valueOf(accounts.indexOf(o) + 1));
                    found.add(shown);
                }
            }
            JSONObject result = new JSONObject();
            result.put("value", found);
            result.put("count", found.size());
            reply(ex, 200, result);
        } else if (method.equals("POST") && retrieve.matches()) {
            int index = retrieve.group(1).matches("\\d{1,9}") ? Integer.parseInt(retrieve.group(1)) - 1 : -1;
            if (index < 0 || index >= accounts.size()) {
                error(ex, 404, "AccountNotFound", "Account " + retrieve.group(1) + " was not found.");
                return;
            }
            JSONObject account = (JSONObject) accounts.get(index);
            Object reason = body instanceof Map ? ((Map<?, ?>) body).get("reason") : null;
            if (Boolean.TRUE.equals(account.get("reasonRequired")) && (reason == null || reason.toString().isBlank())) {
                error(ex, 403, "ReasonRequired", "A reason is required to retrieve the password of this account.");
                return;
            }
            reply(ex, 200, account.get("password"));
        } else {
            error(ex, 404, "NoSuchCall", "No such call: " + method + " " + path);
        }
    }

    /** Whether every keyword of the search is in the account's name or user name. */
    private static boolean matches(JSONObject account, String search) {
        // Keywords are matched only as substrings of the name and user name, not of the address or
        // other properties the real search also covers.
        String text = (account.get("name") + " " + account.get("userName")).toLowerCase();
        for (String word : search.toLowerCase().split(" ")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JSONObject error = new JSONObject();
        // Error codes are this stub's own names, not the coded error ids the real vault returns.
        error.put("ErrorCode", code);
        error.put("ErrorMessage", message);
        reply(ex, status, error);
    }

    private static void reply(HttpExchange ex, int status, Object value) throws IOException {
        StandInHttp.send(ex, status, "application/json", JSONValue.toJSONString(value));
    }
}
