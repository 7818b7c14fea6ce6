package com.melnevo.index.findings.kubescore;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.yaml.snakeyaml.parser.ParserException;
import org.yaml.snakeyaml.scanner.ScannerException;

/**
 * Runs the KS Melnevo checks based on the {@link KubernetesManifestHandler} object.
 */
public class KubernetesMelnevoChecksRunner extends KubernetesChecksRunner {

	/**
	 * Constructor for runs whose problems are only logged.
	 */
	public KubernetesMelnevoChecksRunner() {
		super();
	}

	/**
	 * Constructor for the modular checks
	 */
	public KubernetesMelnevoChecksRunner(CommitDescriptor schedulingCommit) {
		super(schedulingCommit);
	}

	@Override
	protected List<IndexFinding> run(String fileContent, String uniformPath) {
		// Parse and check failures are reported in the parse log instead of being thrown, so one
		// broken manifest yields no findings but does not stop other files.
		KubernetesManifestHandler kubernetesManifestHandler = new KubernetesManifestHandler(fileContent, uniformPath);
		try {
			return new KubernetesChecks(kubernetesManifestHandler, uniformPath).execute();
		} catch (ScannerException | ParserException | IllegalArgumentException e) {
			addParseLogEntry(e.getMessage(), uniformPath);
			return new ArrayList<>();
		}
	}
}
