/*
 * Answers salt-api requests from the users, minions, states and functions of a JSON config read
 * once in the constructor. handle routes each request, and call serves each chunk of a / request.
 * local_async jobs are kept in jobs with their end times in ends, which running reads for
 * jobs.list_job and jobs.active.
 */
package stubs.salt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import stubs.StandInHttp;

/**
 * Stand-in for a Salt master's REST interface (salt-api) over HTTP on 127.0.0.1, with the users,
 * minions, states and module functions of a JSON file given at start: /login (username, password
 * and eauth checked; gives a token, also as the session_id cookie), /logout, and on / for a live
 * token (X-Auth-Token or the cookie) the local state.apply call, the local_async call of a module
 * function and the runners jobs.list_job and jobs.active. Targets are compound expressions (globs
 * with * and ?, L@ lists, E@ patterns, joined by and, or, not) matched against the minion ids; offline
 * minions are targeted but never return. A function named in "seconds" runs that long on the online
 * minions: until then its job is active and jobs.list_job shows no returns. State texts render
 * {{ pillar.KEY }} from the call's pillar, and state and function values {{ grains.id }}; an unknown
 * state gives that minion an error string, an unknown function a return with retcode 254.
 *
 * <pre>
 * {"users": [{"username": u, "password": p, "eauth": "auto"}, ...],
 *  "minions": [id, ...], "offline": [id, ...],
 *  "states": {name: [{"id": s, "function": "pkg.installed", "name": s, "comment": s, "changes": {..},
 *                     "result": true}, ...]},
 *  "functions": {"module.function": value, ...}, "seconds": {"module.function": n, ...}}
 * </pre>
 * Run: SaltApiServer PORT FILE (port 0: a free one).
 */
public class SaltApiServer {
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*(pillar|grains)\\.(\\w+)\\s*}}");
    private static final Pattern SESSION = Pattern.compile("session_id=(\\w+)");
    private static final DateTimeFormatter JID = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSSSSS");
    private static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyy, MMM dd HH:mm:ss.SSSSSS",
            Locale.US);

    private final HttpServer server;
    private final JSONObject config;
    private final List<String> minions = new ArrayList<>();
    /** token: user */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    /** jid: when its minions are done, in milliseconds */
    private final Map<String, Long> ends = new ConcurrentHashMap<>();

    /**
     * Starts serving on 127.0.0.1:port (0: a free port).
     */
    public SaltApiServer(int port, String file) throws Exception {
        try (Reader in = new FileReader(file)) {
            config = (JSONObject) new JSONParser().parse(in);
        }
        minions.addAll((JSONArray) config.get("minions"));
        minions.addAll((JSONArray) config.getOrDefault("offline", new JSONArray()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many tokens are live. */
    public int sessions() {
        return sessions.size();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SaltApiServer salt = new SaltApiServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("salt-api stand-in on http://127.0.0.1:" + salt.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Bodies are read as JSON only, while salt-api also accepts form-encoded and YAML
            // bodies.
            Object body = text.isBlank() ? null : new JSONParser().parse(text);
            String path = ex.getRequestURI().getPath();
            String token = token(ex);
            if (path.equals("/login")) {
                login(ex, (JSONObject) body);
            } else if (path.equals("/logout")) {
                sessions.remove(String.valueOf(token));
                send(ex, 200, Map.of("return", "Your token has been cleared"));
            } else if (!path.equals("/")) {
                send(ex, 404, "Not found: " + path);
            } else if (token == null || !sessions.containsKey(token)) {
                send(ex, 401, "No permission: log in first");
            } else {
                List<Object> results = new ArrayList<>();
                for (Object chunk : (JSONArray) body) {
                    results.add(call(sessions.get(token), (JSONObject) chunk));
                }
                send(ex, 200, Map.of("return", results));
            }
        } catch (Exception e) {
            send(ex, 500, e.toString());
        }
    }

    private static String token(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
        return token != null ? token : m.find() ? m.group(1) : null;
    }

    private void login(HttpExchange ex, JSONObject body) throws IOException {
        for (Object o : (JSONArray) config.get("users")) {
            JSONObject user = (JSONObject) o;
            if (user.get("username").equals(body.get("username")) && user.get("password").equals(body.get("password"))
                    && user.get("eauth").equals(body.get("eauth"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, (String) user.get("username"));
                double now = System.currentTimeMillis() / 1000.0;
                ex.getResponseHeaders().add("Set-Cookie", "session_id=" + token + "; Path=/");
                send(ex, 200, Map.of("return", List.of(Map.of("token", token, "start", now, "expire", now + 43200,
                        "user", user.get("username"), "eauth", user.get("eauth")))));
                return;
            }
        }
        send(ex, 401, "Could not authenticate using provided credentials");
    }

    private Object call(String user, JSONObject chunk) {
        String client = (String) chunk.get("client");
        String fun = (String) chunk.get("fun");
        JSONObject kwarg = (JSONObject) chunk.getOrDefault("kwarg", new JSONObject());
        if (client.equals("runner") && fun.equals("jobs.list_job")) {
            Map<String, Object> job = jobs.getOrDefault((String) kwarg.get("jid"), Map.of("Result", Map.of(),
                    "Minions", List.of(), "Error", "Cannot contact returner or no job with this jid"));
            if (running(job)) {
                job = new LinkedHashMap<>(job);
                job.put("Result", Map.of());
            }
            return job;
        }
        if (client.equals("runner") && fun.equals("jobs.active")) {
            Map<String, Object> active = new LinkedHashMap<>();
            jobs.values().stream().filter(this::running).forEach(job -> active.put((String) job.get("jid"),
                    Map.of("Function", job.get("Function"), "Target", job.get("Target"), "User", job.get("User"),
                            "Running", ((Map<?, ?>) job.get("Result")).keySet().stream().map(id -> Map.of(id, 4242))
                                    .collect(Collectors.toList()), "Returned", List.of())));
            return active;
        }
        // Only compound targeting is accepted here, and a missing tgt_type is refused. Salt also
        // takes glob, list, pcre, grain and other types, and uses glob when none is given.
        if (!"compound".equals(chunk.get("tgt_type"))) {
            throw new IllegalArgumentException("Unsupported target type " + chunk.get("tgt_type"));
        }
        List<String> targeted = new ArrayList<>();
        for (String id : minions) {
            if (matches(id, (String) chunk.get("tgt"))) {
                targeted.add(id);
            }
        }
        List<?> online = (JSONArray) config.get("minions");
        Map<String, Object> results = new LinkedHashMap<>();
        if (client.equals("local") && fun.equals("state.apply")) {
            targeted.stream().filter(online::contains).forEach(id -> results.put(id, apply(id, kwarg)));
            return results;
        }
        if (!client.equals("local_async")) {
            throw new IllegalArgumentException("Unsupported call " + client + " " + fun);
        }
        if (targeted.isEmpty()) {
            return Map.of();
        }
        Map<?, ?> functions = (JSONObject) config.get("functions");
        for (String id : targeted) {
            if (online.contains(id)) {
                boolean known = functions.containsKey(fun);
                results.put(id, Map.of("return", known ? render(functions.get(fun), id, Map.of())
                        : "'" + fun + "' is not available.", "retcode", known ? 0 : 254, "success", known));
            }
        }
        Map<String, Object> job = new LinkedHashMap<>(Map.of("Function", fun, "Arguments",
                chunk.getOrDefault("arg", List.of()), "Target", chunk.get("tgt"), "Target-type", "compound",
                "User", user, "StartTime", LocalDateTime.now().format(START), "Minions", targeted));
        job.put("Result", results);
        String jid = newJob(job);
        Number seconds = (Number) ((JSONObject) config.getOrDefault("seconds", new JSONObject())).getOrDefault(fun, 0);
        ends.put(jid, System.currentTimeMillis() + seconds.longValue() * 1000);
        return Map.of("jid", jid, "minions", targeted);
    }

    /** Whether an online minion still runs the job. */
    private boolean running(Map<String, Object> job) {
        return System.currentTimeMillis() < ends.getOrDefault(String.valueOf(job.get("jid")), 0L)
                && !((Map<?, ?>) job.get("Result")).isEmpty();
    }

    private synchronized String newJob(Map<String, Object> job) {
        BigInteger jid = new BigInteger(LocalDateTime.now().format(JID));
        while (jobs.containsKey(jid.toString())) {
            jid = jid.add(BigInteger.ONE);
        }
        job.put("jid", jid.toString());
        jobs.put(jid.toString(), job);
        return jid.toString();
    }

    /**
     * The state results of one minion by state key, in order, or the error string of the first
     * unknown state.
     */
    private Object apply(String id, JSONObject kwarg) {
        List<?> mods = (List<?>) kwarg.getOrDefault("mods", List.of());
        Map<?, ?> pillar = (Map<?, ?>) kwarg.getOrDefault("pillar", Map.of());
        Map<String, Object> results = new LinkedHashMap<>();
        if (mods.isEmpty()) {
            return "No Top file or master_tops data matches found.";
        }
        for (Object mod : mods) {
            JSONArray state = (JSONArray) ((JSONObject) config.get("states")).get(mod);
            if (state == null) {
                return "No matching sls found for '" + mod + "' in env 'base'";
            }
            for (Object o : state) {
                JSONObject s = (JSONObject) o;
                String[] function = ((String) s.get("function")).split("\\.", 2);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("__id__", s.get("id"));
                result.put("__sls__", mod);
                result.put("__run_num__", results.size());
                result.put("name", render(s.get("name"), id, pillar));
                result.put("result", s.getOrDefault("result", true));
                result.put("comment", render(s.get("comment"), id, pillar));
                result.put("changes", render(s.getOrDefault("changes", Map.of()), id, pillar));
                results.put(function[0] + "_|-" + s.get("id") + "_|-" + result.get("name") + "_|-" + function[1],
                        result);
            }
        }
        return results;
    }

    private static Object render(Object value, String id, Map<?, ?> pillar) {
        if (value instanceof String) {
            Matcher m = VARIABLE.matcher((String) value);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                Object v = m.group(1).equals("pillar") ? pillar.get(m.group(2)) : m.group(2).equals("id") ? id : null;
                m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
            }
            return m.appendTail(out).toString();
        }
        if (value instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> out.put(k, render(v, id, pillar)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<?>) value).forEach(v -> out.add(render(v, id, pillar)));
            return out;
        }
        return value;
    }

    /**
     * Whether a minion id matches a compound expression: terms (glob, L@id,id, E@regex) joined by
     * and, or and not, with and before or.
     */
    static boolean matches(String id, String expression) {
        boolean any = false;
        boolean all = true;
        boolean not = false;
        for (String word : expression.trim().split("\\s+")) {
            if (word.equals("or")) {
                any |= all;
                all = true;
            } else if (word.equals("not")) {
                not = !not;
            } else if (!word.equals("and")) {
                all &= not != term(id, word);
                not = false;
            }
        }
        return any || all;
    }

    private static boolean term(String id, String word) {
        if (word.startsWith("L@")) {
            return List.of(word.substring(2).split(",")).contains(id);
        }
        if (word.startsWith("E@")) {
            return Pattern.compile(word.substring(2)).matcher(id).lookingAt();
        }
        StringBuilder glob = new StringBuilder();
        // Only * and ? are special here, while Salt globs also take [...] character classes, which
        // this code matches literally.
        for (char c : word.toCharArray()) {
            glob.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return id.matches(glob.toString());
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        StandInHttp.send(ex, status, body instanceof String ? "text/plain" : "application/json",
                body instanceof String ? (String) body : JSONValue.toJSONString(body));
    }
}
