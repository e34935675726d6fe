package com.valvono.plugin.saltstack.client;

import com.suse.salt.netapi.results.Return;

import java.util.Optional;

/**
 * One minion's value plus an optional return code. An absent code counts as 0, meaning success.
 */
public class MinionReturn<T> {
    private String minion;
    private T value;
    private Optional<Integer> retCode;

    public MinionReturn(String minion, T value) {
        this.minion = minion;
        this.value = value;
        this.retCode = Optional.empty();
    }

    public MinionReturn(String minion, T value, int returnCode) {
        this.minion = minion;
        this.value = value;
        this.retCode = Optional.of(returnCode);
    }

    /**
     * Copies the code from a job entry, where it may itself be absent; a plain salt Return has none.
     */
    public MinionReturn(String minion, Return<T> ret) {
        this.minion = minion;
        this.value = ret.getResult();
        this.retCode = ret instanceof JobEntry ? Optional.ofNullable(((JobEntry) ret).retcode) : Optional.empty();
    }

    /**
     * A minion's raw entry in the job info of the jobs runner: the return value and its retcode.
     */
    public static class JobEntry extends Return<Object> {
        private Integer retcode;
    }

    /**
     * True only when a code is present and nonzero.
     */
    public boolean isError() {
        return (retCode.orElse(0) != 0);
    }

    @Override
    public String toString() {
        if (retCode.orElse(0) == 0) {
            return String.format("%s -> '%s'", minion, value.toString());
        } else {
            return String.format("%s -> [%d] '%s'", minion, retCode.get(), this.value.toString());
        }
    }

    public String getMinion() {
        return minion;
    }

    public T getValue() {
        return value;
    }


}
