/*
 * Builds run as local shell commands and advance only when polled: a queued build is started on
 * the second poll of its queue item, so a job whose queue item is never polled never runs, unlike
 * the real server, which starts it once an executor is free.
 */
package stubs.jenkins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StandInHttp;

/**
 * Stand-in for a Jenkins server (it runs jobs on other machines; not rebuilt here): answers the
 * calls a Jenkins REST client makes to start a job and follow it, on 127.0.0.1. It is given at start
 * its user and its jobs, each as a path ("folder/job", folders nested by '/') with the shell command
 * that the job's builds run on this machine, the build's parameters in its environment; exit code 0
 * is SUCCESS, any other FAILURE. Every call needs the user's basic auth, a POST also the crumb that
 * /crumbIssuer hands out. A queued build gets its number on the second poll of its queue item, and
 * shows its result from the second poll of the build on, once its command has ended.
 *
 * <pre>
 * java -cp stubs/target/classes stubs.jenkins.JenkinsServer PORT USER:PASSWORD PATH=COMMAND...
 * </pre>
 */
public class JenkinsServer implements AutoCloseable {
    private static final Pattern JOB_CALL = Pattern.compile("((?:/job/[^/]+)+)/(build|buildWithParameters|(\\d+)/api/json)/?");
    private static final Pattern QUEUE_ITEM = Pattern.compile("/queue/item/(\\d+)/api/json/?");

    private final HttpServer server;
    private final String authorization;
    private final String crumb = UUID.randomUUID().toString();
    private final Map<String, String> jobs;
    private final Map<String, Integer> lastNumber = new HashMap<>();
    private final List<Build> queue = new ArrayList<>();

    /** One queued build: its queue item, then, once it has a number, the build. */
    private static class Build {
        final int queueId;
        final String job;
        final Map<String, String> params;
        final long queuedAt = System.currentTimeMillis();
        int queuePolls;
        int buildPolls;
        Integer number;
        long startedAt;
        Process process;

        Build(int queueId, String job, Map<String, String> params) {
            this.queueId = queueId;
            this.job = job;
            this.params = params;
        }
    }

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one.
     */
    public JenkinsServer(int port, String user, String password, Map<String, String> jobs) throws IOException {
        this.jobs = jobs;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            StandInHttp.send(ex, 401, "text/plain", "Invalid password/token");
        } else if (path.equals("/crumbIssuer/api/xml")) {
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID.stand-in=" + crumb + "; Path=/");
            // Always answers in the plain "field:crumb" text that the real server gives only for
            // an xpath concat query, whatever the query. The crumb is one per server and is not
            // tied to the session cookie set here.
            StandInHttp.send(ex, 200, "text/plain", "Jenkins-Crumb:" + crumb);
        } else if (post && !crumb.equals(ex.getRequestHeaders().getFirst("Jenkins-Crumb"))) {
            StandInHttp.send(ex, 403, "text/plain", "No valid crumb was included in the request");
        } else {
            Matcher job = JOB_CALL.matcher(path);
            Matcher item = QUEUE_ITEM.matcher(path);
            String name = job.matches() ? job.group(1).replace("/job/", "/").substring(1) : null;
            if (name != null && jobs.containsKey(name) && post && job.group(3) == null) {
                // Parameters are read only from the form body, so query parameters, which the real
                // server also accepts, are ignored. Build and buildWithParameters are handled
                // alike.
                Build build = new Build(queue.size() + 1, name, StandInHttp.form(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
                queue.add(build);
                ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                        + "/queue/item/" + build.queueId + "/");
                StandInHttp.send(ex, 201, "text/plain", "");
            } else if (name != null && !post && job.group(3) != null && find(name, Integer.parseInt(job.group(3))) != null) {
                StandInHttp.send(ex, 200, "application/json", buildJson(find(name, Integer.parseInt(job.group(3)))));
            } else if (item.matches() && !post && Integer.parseInt(item.group(1)) <= queue.size()) {
                StandInHttp.send(ex, 200, "application/json", queueJson(queue.get(Integer.parseInt(item.group(1)) - 1)));
            } else {
                StandInHttp.send(ex, 404, "text/plain", "Not found: " + ex.getRequestMethod() + " " + path);
            }
        }
    }

    private Build find(String job, int number) {
        for (Build build : queue) {
            if (build.job.equals(job) && build.number != null && build.number == number) {
                return build;
            }
        }
        return null;
    }

    private String queueJson(Build build) throws IOException {
        if (++build.queuePolls >= 2 && build.number == null) {
            build.number = lastNumber.merge(build.job, 1, Integer::sum);
            build.startedAt = System.currentTimeMillis();
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", jobs.get(build.job)).inheritIO();
            pb.environment().putAll(build.params);
            build.process = pb.start();
        }
        StringBuilder params = new StringBuilder();
        build.params.forEach((k, v) -> params.append('\n').append(k).append('=').append(v));
        String url = "http://127.0.0.1:" + getPort() + "/" + jobUrl(build.job);
        return "{\"blocked\":false,\"buildable\":" + (build.number == null) + ",\"id\":" + build.queueId
                + ",\"inQueueSince\":" + build.queuedAt + ",\"params\":" + quote(params.toString())
                + ",\"stuck\":false,\"task\":{\"name\":" + quote(build.job) + ",\"url\":" + quote(url)
                + "},\"url\":\"queue/item/" + build.queueId + "/\",\"why\":"
                + (build.number == null ? "\"Waiting for next available executor\"" : "null")
                + ",\"buildableStartMilliseconds\":" + build.queuedAt + ",\"cancelled\":false,\"executable\":"
                + (build.number == null ? "null" : "{\"number\":" + build.number + ",\"url\":" + quote(url + build.number + "/") + "}")
                + ",\"timestamp\":" + build.queuedAt + "}";
    }

    private String buildJson(Build build) {
        // Duration is counted up to the poll that reads it, not to the end of the command, so it
        // keeps growing from one poll to the next.
        boolean done = ++build.buildPolls >= 2 && !build.process.isAlive();
        String result = !done ? "null" : build.process.exitValue() == 0 ? "\"SUCCESS\"" : "\"FAILURE\"";
        return "{\"artifacts\":[],\"actions\":[],\"building\":" + !done + ",\"description\":null,\"displayName\":\"#"
                + build.number + "\",\"duration\":" + (done ? System.currentTimeMillis() - build.startedAt : 0)
                + ",\"estimatedDuration\":-1,\"fullDisplayName\":" + quote(build.job + " #" + build.number)
                + ",\"id\":\"" + build.number + "\",\"keepLog\":false,\"number\":" + build.number + ",\"queueId\":"
                + build.queueId + ",\"result\":" + result + ",\"timestamp\":" + build.startedAt + ",\"url\":"
                + quote("http://127.0.0.1:" + getPort() + "/" + jobUrl(build.job) + build.number + "/")
                + ",\"changeSets\":[],\"builtOn\":\"\",\"culprits\":[]}";
    }

    private static String jobUrl(String job) {
        return "job/" + job.replace("/", "/job/") + "/";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> jobs = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] job = args[i].split("=", 2);
            jobs.put(job[0], job[1]);
        }
        String[] user = args[1].split(":", 2);
        JenkinsServer server = new JenkinsServer(Integer.parseInt(args[0]), user[0], user[1], jobs);
        System.out.println("Jenkins stand-in on http://127.0.0.1:" + server.getPort() + "/ with jobs " + jobs.keySet());
    }
}
