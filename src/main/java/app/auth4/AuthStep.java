/*
 * Names two authentication stages, LOGIN and VERIFY, as enum constants.
 */
package app.auth4;

public enum AuthStep { LOGIN, VERIFY }
