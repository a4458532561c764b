/*
 * Immutable bundle of a reader's name, Device, Level2 value, enabled flag and StateMachine, which
 * are set once in the constructor and read through getters.
 */
package app.payment;

import card.reader.Device;
import card.reader.Level2;
import card.reader.StateMachine;

public final class ReaderConfig {

    private final String name;
    private final Device listener;
    private final Level2 limits;
    private final boolean enabled;
    private final StateMachine settings;

    /**
     * No argument is checked, so any getter returns null if the caller passed null for that value.
     */
    public ReaderConfig(String name, Device listener, Level2 limits, boolean enabled, StateMachine settings) {
        this.name = name;
        this.listener = listener;
        this.limits = limits;
        this.enabled = enabled;
        this.settings = settings;
    }

    public final Level2 getLimits() {
        return this.limits;
    }

    public final Device getListener() {
        return this.listener;
    }

    public final StateMachine getSettings() {
        return this.settings;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
