/*
 * Collects the outcome of one salt call: per-minion returns plus at most one call-level error
 * message. Client fills it through addReturn and setError, and callers read it through forEach,
 * which reports at most one error string before handing over every minion return.
 */
package com.valvono.plugin.saltstack.client;

import com.suse.salt.netapi.results.Return;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class SaltResult<T> {
    private List<MinionReturn<T>> returns;
    private Optional<String> error;

    public SaltResult() {
        returns = new ArrayList<MinionReturn<T>>();
        error = Optional.empty();
    }

    /**
     * Calls the error consumer at most once: the explicit error wins, else a generic message when
     * any minion return reports isError; every minion return is still passed on even after an
     * error was reported.
     */
    public void forEach(Consumer<String> error, Consumer<MinionReturn<T>> minions) {
        if (this.error.isPresent()) {
            error.accept(this.error.get());
        } else if (this.hasError()) {
            error.accept("One or more minions failed");
        }
        returns.forEach(minions);
    }

    public boolean isEmpty() {
        return !this.error.isPresent() && returns.isEmpty();
    }

    public boolean hasError() {
        return error.isPresent() || returns.stream().filter(r -> r.isError()).findFirst().isPresent();
    }

    public boolean hasSuccess() {
        return returns.stream().filter(r -> !r.isError()).findFirst().isPresent();
    }

    public void addReturn(MinionReturn<T> ret) {
        returns.add(ret);
    }

    public void addReturn(String minion, Return<T> ret) {
        returns.add(new MinionReturn<T>(minion, ret));
    }

    /**
     * Overwrites any earlier error, so only the last message set is kept.
     */
    public void setError(String err) {
        this.error = Optional.of(err);
    }

    @Override
    public String toString() {
        return String.format("Error: '%s'\nMinions:\n%s",
                error.orElse("none"),
                returns.stream()
                        .map(r -> r.toString())
                        .collect(Collectors.joining("\n")));
    }

    public List<MinionReturn<T>> getReturns() {
        return returns;
    }
}
