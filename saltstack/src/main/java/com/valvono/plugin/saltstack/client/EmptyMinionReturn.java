package com.valvono.plugin.saltstack.client;

/**
 * A return with a null value: the minion did not return, so it counts as an error. toString is
 * overridden because the inherited one dereferences the value.
 */
public class EmptyMinionReturn extends MinionReturn<Object> {
    public EmptyMinionReturn() {
        super("", (Void) null);
    }

    public EmptyMinionReturn(String minionName) {
        super(minionName, (Void) null);
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public String toString() {
        return this.getMinion() + " -> null";
    }
}
