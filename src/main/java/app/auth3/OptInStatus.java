/*
 * Three consent states: opt-in, opt-out, and NO_TSS_OPT_IN_OUT_DECISION.
 */
package app.auth3;

public enum OptInStatus {
    OPT_IN,
    OPT_OUT,
    NO_TSS_OPT_IN_OUT_DECISION
}
