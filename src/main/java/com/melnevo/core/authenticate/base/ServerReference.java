package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.core.authenticate.EAuthenticationTool;

import org.solmerio.lib.commons.string.StringUtils;

/** Refers to a configured server of an authentication tool. */
public record ServerReference(EAuthenticationTool authenticationTool, String serverName) {

	/**
	 * Returns the servers of the text, one {@code TOOL:server name} a line (lines without a colon are skipped);
	 * throws {@link IllegalArgumentException} for an unknown tool.
	 */
	public static List<ServerReference> parseLines(String text) {
		List<ServerReference> servers = new ArrayList<>();
		for (String line : StringUtils.splitLinesAsList(text)) {
			String[] toolAndServer = line.trim().split(":", 2);
			if (toolAndServer.length == 2) {
				servers.add(new ServerReference(EAuthenticationTool.valueOf(toolAndServer[0].trim().toUpperCase()),
						toolAndServer[1].trim()));
			}
		}
		return servers;
	}
}
