package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;

/** Refers to a configured server of an authentication tool. */
public record ServerReference(EAuthenticationTool authenticationTool, String serverName) {
}
