/*
 * Immutable view of decoded token claims: the issuer, audience, expiry, issue time, client id,
 * scopes, renewal flag and embedded user. The annotated constructor parameters tie each field to
 * its JSON key, so the JSON mapping can build the object without setters. Every getter returns its
 * field unchanged.
 */
package com.zalsavel.android.auth.dto;

import androidx.annotation.Keep;

import json.SerializedName;

import java.util.List;

@Keep
public final class Jwt {
    private final String issuer;
    private final String audience;
    /**
     * Boxed Long and Boolean fields stay null when their claim is absent from the JSON. The code
     * does not convert these two time values.
     */
    private final Long expires;
    private final Long issuedAt;
    private final String clientId;
    /**
     * Comes from the "scope" key. getScopes hands back this same list reference.
     */
    private final List<String> scopes;
    private final Boolean renewed;
    private final JwtUser user;

    public Jwt(@SerializedName("iss") String issuer,
               @SerializedName("aud") String audience,
               @SerializedName("exp") Long expires,
               @SerializedName("iat") Long issuedAt,
               @SerializedName("client_id") String clientId,
               @SerializedName("scope") List<String> scopes,
               @SerializedName("renewed") Boolean renewed,
               @SerializedName("user") JwtUser user) {
        this.issuer = issuer;
        this.audience = audience;
        this.expires = expires;
        this.issuedAt = issuedAt;
        this.clientId = clientId;
        this.scopes = scopes;
        this.renewed = renewed;
        this.user = user;
    }

    public final String getAudience() { return this.audience; }

    public final String getClientId() { return this.clientId; }

    public final Long getExpires() { return this.expires; }

    public final Long getIssuedAt() { return this.issuedAt; }

    public final String getIssuer() { return this.issuer; }

    public final Boolean getRenewed() { return this.renewed; }

    public final List<String> getScopes() { return this.scopes; }

    public final JwtUser getUser() { return this.user; }
}
