/*
 * Maps a mode name such as "bearer" or "NTLM"-style ids to a client authentication mode constant,
 * matching case-insensitively.
 */
package com.melnevo.core.rest.client.authenticaton;

import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;

public enum ERestClientAuthenticationMode {
    NONE,
    BASIC,
    BEARER,
    DIGEST,
    BASIC_NTLM,
    JWT;

    public static ERestClientAuthenticationMode fromId(String authenticationModeId) {
        ERestClientAuthenticationMode authenticationMode = EnumUtils.valueOfIgnoreCase(ERestClientAuthenticationMode.class, authenticationModeId);
        // A null lookup result means no constant matched, so any unknown id fails here with an
        // IllegalArgumentException naming the bad id.
        return Optional.ofNullable(authenticationMode).orElseThrow(() -> new IllegalArgumentException("Invalid ID for authentication mode: " + authenticationModeId));
    }
}
