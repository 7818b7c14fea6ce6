package com.melnevo.index.findings.kubescore;

import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.resource.TokenElementIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * This class is responsible for rendering the Kubernetes manifests from various
 * sources like Kustomize or Helm. It handles the necessary steps to prepare the
 * manifests for analysis.
 */
public abstract class KubernetesManifestBuilder {

	/** The token element index containing the content of the files. */
	protected final TokenElementIndex contentIndex;

	/** The commit descriptor for which the manifests are being built. */
	protected final CommitDescriptor schedulingCommit;

	/** A list of parse log entries to track issues during the build process. */
	protected final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	/**
	 * Factory function to create and manage temporary directories for the manifest
	 * rendering process.
	 */
	protected final FunctionWithException<String, TemporaryDirectory, IOException> temporaryDirectoryFactory;

	/**
	 * Subclasses get the content index, the commit used for parse log entries and a factory for
	 * temporary rendering directories.
	 */
	protected KubernetesManifestBuilder(TokenElementIndex contentIndex, CommitDescriptor schedulingCommit,
			FunctionWithException<String, TemporaryDirectory, IOException> temporaryDirectoryFactory) {
		this.contentIndex = contentIndex;
		this.schedulingCommit = schedulingCommit;
		this.temporaryDirectoryFactory = temporaryDirectoryFactory;
	}

	/**
	 * Builds the Kubernetes manifests.
	 *
	 * @throws SolmeRioException if an error occurs during the build process.
	 */
	public abstract String build() throws SolmeRioException;

	/**
	 * Records a build error as parse log entry if the build produced no output,
	 * otherwise only logs it as warning.
	 */
	protected void logManifestBuildError(Logger logger, String stdout, String error, String uniformPath) {
		// Errors become parse log entries only when the build produced no output. If output
		// exists, the error is treated as non-fatal and only logged.
		if (stdout.isEmpty()) {
			parseLogEntries.add(KubernetesUtils.createParseLogEntry(error, uniformPath, schedulingCommit));
		} else {
			// Log out errors which did not prohibit the build from succeeding
			logger.warn(error);
		}
	}

	/** @return A list of parse log entries. */
	public List<ParseLogEntry> getParseLogEntries() {
		// Returns the live list and not a copy, so callers see entries added by later builds.
		return parseLogEntries;
	}

}
