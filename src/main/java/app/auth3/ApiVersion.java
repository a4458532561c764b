/*
 * Lists the supported API versions, currently only V2.
 */
package app.auth3;

public enum ApiVersion {
    V2
}
