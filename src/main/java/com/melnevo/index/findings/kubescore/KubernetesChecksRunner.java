package com.melnevo.index.findings.kubescore;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;

import com.melnevo.index.parse_log.ParseLogEntry;

/**
 * Runs checks on a (rendered) Kubernetes manifest and collects the problems that prevented checking as parse log
 * entries.
 */
public abstract class KubernetesChecksRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit the parse log entries are reported for (none if they are not reported). */
	private final @Nullable CommitDescriptor schedulingCommit;

	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	/** Constructor for runners whose problems are not reported in the parse log. */
	protected KubernetesChecksRunner() {
		this(null);
	}

	protected KubernetesChecksRunner(@Nullable CommitDescriptor schedulingCommit) {
		this.schedulingCommit = schedulingCommit;
	}

	/** Checks the manifest with the content and returns the findings. Must not throw for invalid manifests. */
	protected abstract List<IndexFinding> run(String fileContent, String uniformPath);

	/** Records a problem that prevented checking the file. */
	protected void addParseLogEntry(@Nullable String message, String uniformPath) {
		String text = message == null ? "Could not check the Kubernetes manifest." : message;
		if (schedulingCommit == null) {
			LOGGER.warn("{}: {}", uniformPath, text);
			return;
		}
		parseLogEntries.add(KubernetesUtils.createParseLogEntry(text, uniformPath, schedulingCommit));
	}

	/** Returns the recorded problems. */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}
}
