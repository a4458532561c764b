/*
 * Immutable user record nested in a Jwt under the "user" key, holding the user type, id,
 * organization id and role as plain strings.
 */
package com.zalsavel.android.auth.dto;

import androidx.annotation.Keep;

import json.SerializedName;

@Keep
public final class JwtUser {
    private final String type;
    private final String userId;
    private final String organizationId;
    private final String role;

    /**
     * The JSON keys differ from the field names: userType fills type, uuid fills userId, orgUuid
     * fills organizationId and userRole fills role.
     */
    public JwtUser(@SerializedName("userType") String type,
                   @SerializedName("uuid") String userId,
                   @SerializedName("orgUuid") String organizationId,
                   @SerializedName("userRole") String role) {
        this.type = type;
        this.userId = userId;
        this.organizationId = organizationId;
        this.role = role;
    }

    public final String getOrganizationId() { return this.organizationId; }

    public final String getRole() { return this.role; }

    public final String getType() { return this.type; }

    public final String getUserId() { return this.userId; }
}
