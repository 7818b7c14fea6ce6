/*
 * Checked exception for golangci-lint failures, carrying a message and optionally a cause, and
 * usable wherever a SolmeRioException is declared.
 */
package com.melnevo.index.findings.golangcilint;

import java.io.Serial;

import org.solmerio.engine.core.core.SolmeRioException;

/** Thrown if golangci-lint cannot be run or fails. */
public class GoLangCILintException extends SolmeRioException {

	@Serial
	private static final long serialVersionUID = 1L;

	public GoLangCILintException(String message) {
		super(message);
	}

	public GoLangCILintException(String message, Throwable cause) {
		super(message, cause);
	}
}
