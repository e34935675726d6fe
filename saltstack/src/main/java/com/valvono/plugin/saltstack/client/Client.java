package com.valvono.plugin.saltstack.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.suse.salt.netapi.AuthModule;
import com.suse.salt.netapi.calls.LocalAsyncResult;
import com.suse.salt.netapi.calls.LocalCall;
import com.suse.salt.netapi.calls.RunnerCall;
import com.suse.salt.netapi.calls.modules.State;
import com.suse.salt.netapi.calls.runner.Jobs;
import com.suse.salt.netapi.client.SaltClient;
import com.suse.salt.netapi.client.impl.HttpAsyncClientImpl;
import com.suse.salt.netapi.datatypes.AuthMethod;
import com.suse.salt.netapi.datatypes.Token;
import com.suse.salt.netapi.datatypes.target.Compound;
import com.suse.salt.netapi.datatypes.target.Target;
import com.suse.salt.netapi.parser.JsonParser;
import com.suse.salt.netapi.results.Result;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one salt-api session. connect must succeed before applyState or runModule, because it sets
 * the HTTP client, the SaltClient and the login token they use. disconnect ends the session.
 */
public class Client {

    private static final Logger log = LoggerFactory.getLogger("wfplugins.saltstack.client");
    private static final long JOB_POLL_MILLIS = 1000;
    private CloseableHttpAsyncClient asyncHttpClient;
    private SaltClient client;
    private Token token;

    /**
     * Log out from the salt-api and close the HTTP client, logging any exception that is thrown.
     */
    public void disconnect() {
        try (CloseableHttpAsyncClient http = asyncHttpClient) {
            // join blocks until logout finishes. The HTTP client is closed whether or not logout
            // fails. Any failure in logout or close is caught below, so disconnect never throws to
            // its caller and only logs.
            client.logout().toCompletableFuture().join();
        } catch (Exception e) {
            log.warn("Exception while logging out", e);
        }
        log.trace("disconnected");
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed string before any connection is
     * attempted.
     */
    public void connect(String saltUri, String user, String password, String authMethod) throws Exception {
        connect(URI.create(saltUri), user, password, authMethod);
    }


    /**
     * Connect to the salt-api
     * If the auth module is not provided, it will be assumed "auto"
     *
     * @param saltUri    The salt-api URI
     * @param user       A login user
     * @param password   The password for that user
     * @param authMethod The auth module to use to check that user
     * @throws Exception Thrown by connect if a failure occurs. Suse netapi lib isn't clear on the specific exceptions.
     */
    public void connect(URI saltUri, String user, String password, String authMethod) throws Exception {
        // Connect
        log.info(String.format("Connecting to salt (uri='%s', user='%s', auth='%s')", saltUri, user, authMethod));

        AuthModule am;
        // Both null and "" select AUTO.
        if (StringUtils.isEmpty(authMethod)) {
            am = AuthModule.AUTO;
        } else {
            try {
                // The name must match an AuthModule constant exactly, including case. Any other
                // value is logged and rethrown as IllegalArgumentException.
                am = AuthModule.valueOf(authMethod);
            } catch (IllegalArgumentException e) {
                log.error("Auth method '{}' not found", authMethod);
                throw e;
            }
        }
        log.trace("Creating client");
        // In Apache HttpClient a timeout of zero means no limit. A connect, a wait for a pooled
        // connection, or a long salt call therefore blocks until the server answers.
        asyncHttpClient = HttpAsyncClients.custom()
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectionRequestTimeout(0)
                                .setConnectTimeout(0)
                                .setSocketTimeout(0)
                                .setCookieSpec(CookieSpecs.STANDARD)
                                .build())
                .build();

        // The async client must be started before SaltClient sends any request through it.
        asyncHttpClient.start();
        client = new SaltClient(saltUri, new HttpAsyncClientImpl(asyncHttpClient));
        // Login blocks on join, and a rejected login closes the HTTP client and throws out of
        // connect. The token it returns authenticates every later call.
        log.trace("Retrieving token");

        // Get login token
        try {
            this.token = client.login(user, password, am).toCompletableFuture().join();
        } catch (Exception e) {
            asyncHttpClient.close();
            throw e;
        }

        log.trace("Connected");
    }

    /**
     * Run a salt state. This is equivalent to "salt <target> state.apply <call> test=false"
     *
     * @param target A salt compound target expression
     * @param call   The state that is to be applied
     * @return A SaltResult object containing a list of states
     */
    public SaltResult<List<State.ApplyResult>> applyState(String target, String call) {
        return applyState(target, call, false);
    }

    /**
     * Run a salt state. This is equivalent to "salt <target> state.apply <call> test=t/f"
     *
     * @param target A salt compound target expression
     * @param call   The state that is to be applied
     * @param test   Should the state be "test"ed
     * @return A SaltResult object which contain MinionReturn objects of a set of ApplyResult objects
     */
    public SaltResult<List<State.ApplyResult>> applyState(String target, String call, boolean test) {
        // An empty pillar string parses to Optional.empty, so no pillar is sent.
        return applyState(target, call, test, "");
    }

    /**
     * Returns empty for null or "". Any other text must be a JSON object, and malformed JSON
     * throws JsonSyntaxException. Gson reads untyped numbers as Double, so {"port": 80} yields
     * 80.0.
     */
    public static Optional<Map<String, Object>> parsePillar(String pillarStr) throws JsonSyntaxException {
        if (StringUtils.isEmpty(pillarStr)) {
            log.debug("Returning empty pillar data");
            return Optional.empty();
        } else {
            Gson gson = new Gson();
            Map<String, Object> pillar = gson.fromJson(pillarStr, (new TypeToken<Map<String, Object>>() {
            }).getType());
            log.debug("Pillar parsed successfully");
            return Optional.of(pillar);
        }
    }

    /**
     * Run a salt state. This is equivalent to "salt <target> state.apply <call> test=t/f [pillarkwargs]"
     *
     * @param target A salt compound target expression
     * @param call   The state that is to be applied
     * @param test   Should the state be "test"ed
     * @param pillar The pillar data as a json object {"key":"val"}
     * @return A SaltResult object which contain MinionReturn objects of a set of ApplyResult objects
     */
    public SaltResult<List<State.ApplyResult>> applyState(String target, String call, boolean test, String pillar)
            throws JsonSyntaxException {
        // The pillar is parsed before anything is sent, so invalid JSON throws without contacting
        // salt.
        return applyState(target, call, test, parsePillar(pillar));
    }

    /**
     * Applies the state with an already parsed pillar. The call is synchronous and blocks until
     * the API returns the per-minion results.
     */
    public SaltResult<List<State.ApplyResult>> applyState(String target, String call, boolean test,
                                                          Optional<Map<String, Object>> pillar) {
        log.info("salt {} state.apply {} test={} pillar={}", target, call, test, pillar.isPresent());
        SaltResult<List<State.ApplyResult>> ret = new SaltResult<>();
        Target<String> compoundTarget = new Compound(target);
        List<String> mods = new ArrayList<>();
        // A null or empty call sends no state names to state.apply.
        if (!StringUtils.isEmpty(call)) {
            mods.add(call);
        }

        // Run
        Map<String, Result<Map<String, State.ApplyResult>>> results =
                State.apply(mods, pillar, Optional.empty(), Optional.of(test))
                        .callSync(client, compoundTarget, new AuthMethod(token))
                        .toCompletableFuture().join();

        // Parse Results
        results.forEach((minion, callResult) -> {
            log.debug(String.format("Minion '%s' got result '%s'", minion, callResult));
            // Each failing minion calls setError, which replaces the earlier message, so only the
            // last failure text is kept.
            callResult.consume((error) -> {
                        ret.setError(minion + " -> Error: " + error);
                    },
                    (succes) -> {
                        // Substate IDs (the map keys) are dropped. Only the ApplyResult values are
                        // kept, in the map's iteration order.
                        ArrayList<State.ApplyResult> subStateReturns = new ArrayList<>();
                        succes.forEach((subState, output) -> subStateReturns.add(output));
                        // These returns carry no return code, so isError is false for them. State
                        // failures show up only through setError.
                        ret.addReturn(new MinionReturn<>(minion, subStateReturns));
                    });
        });

        return ret;
    }

    /**
     * Run a salt module. This is equivalent to "salt <target> <module>"
     *
     * @param target     The salt compound target expression
     * @param moduleFunc The module function to be run
     * @return A SaltResult object which contain MinionReturn objects of an Object
     */
    public SaltResult<Object> runModule(String target, String moduleFunc) throws InterruptedException {
        return runModule(target, moduleFunc, null);
    }

    /**
     * Submits the module call asynchronously with empty arg and kwarg lists, then reads the
     * results back through the jobs runner once the minions are done.
     */
    public SaltResult<Object> runModule(String target, String moduleFunc, String args) throws InterruptedException {
        log.info(String.format("salt %s %s", target, moduleFunc));
        AuthMethod am = new AuthMethod(token);
        SaltResult<Object> res = new SaltResult<>();
        Target<String> compoundTarget = new Compound(target);
        LocalCall<Object> call = new LocalCall<>(
                moduleFunc,
                Optional.empty(),
                Optional.empty(),

                new TypeToken<Object>() {
                });
        // join waits only until the job is accepted and given a jid, not until the minions finish.
        LocalAsyncResult<Object> job = call.callAsync(client, compoundTarget, am).toCompletableFuture().join();
        log.debug("Job: " + job.getJid());
        log.debug("Minions: " + job.getMinions());

        // A null jid means salt created no job, so no job lookup is attempted.
        if (job.getJid() == null) {
            log.warn("Job failed to create");
            res.setError("Job failed to create");
        } else {
            listFinishedJob(job.getJid(), am)
                    .consume((error) -> {
                        log.debug("Salt error: " + error.toString());
                        res.setError(error.toString());
                    },
                            (success) -> {
                                log.debug("Got job info: " + success.toString());
                                // An empty minion list is reported as an error even though the
                                // lookup itself succeeded.
                                if (success.getMinions().isEmpty()) {
                                    log.warn("No minions returned");
                                    res.setError("No minions returned");
                                } else {
                                    log.debug("Minion list not empty");
                                    JsonObject entries = JsonParser.GSON.toJsonTree(success).getAsJsonObject()
                                            .getAsJsonObject("Result");
                                    success.getMinions()
                                            .forEach((minion) -> {
                                                // Entries read whole from the job info keep their retcode,
                                                // so a nonzero code makes isError true. A listed
                                                // minion with no return value becomes an
                                                // EmptyMinionReturn, which counts as an error.
                                                res.addReturn(
                                                        Optional.ofNullable(entries.get(minion))
                                                                .map((entry) -> JsonParser.GSON.fromJson(entry,
                                                                        MinionReturn.JobEntry.class))
                                                                .map((ret) -> new MinionReturn<>(minion, ret))
                                                                .orElse(
                                                                        new EmptyMinionReturn(minion)));
                                            });
                                }
                            });
        }
        return res;
    }

    /**
     * Reads the job info once the minions are done: while a listed minion has not returned and the
     * job is still active (jobs.active), waits and reads again. A job that is no longer active is
     * read once more after that check, so a return that came in between is not missed; a minion
     * that still has none (offline, or ended without a return) is not waited for.
     */
    private Result<Jobs.Info> listFinishedJob(String jid, AuthMethod am) throws InterruptedException {
        RunnerCall<Map<String, Object>> active = new RunnerCall<>("jobs.active", Optional.empty(),
                new TypeToken<Map<String, Object>>() {
                });
        while (true) {
            Result<Jobs.Info> info = Jobs.listJob(jid).callSync(client, am).toCompletableFuture().join();
            if (info.result().map((i) -> i.getMinions().stream()
                    .allMatch((minion) -> i.getResult(minion, Object.class).isPresent())).orElse(true)) {
                return info;
            }
            if (!active.callSync(client, am).toCompletableFuture().join().result()
                    .map((jobs) -> jobs.containsKey(jid)).orElse(false)) {
                return Jobs.listJob(jid).callSync(client, am).toCompletableFuture().join();
            }
            Thread.sleep(JOB_POLL_MILLIS);
        }
    }
}
